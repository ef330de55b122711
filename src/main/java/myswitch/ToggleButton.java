package myswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A switch drawn as a rounded track with a round knob: green with the knob on the right when on,
 * grey with the knob on the left when off, faded when disabled. A tap flips it and reports the new
 * state to the OnToggleChanged listener; setToggleOn and setToggleOff do not report.
 */
public class ToggleButton extends View {

	private static final int ON_COLOR = Color.parseColor("#4ebb7f");
	private static final int OFF_COLOR = Color.parseColor("#dadbda");
	private static final int KNOB_COLOR = Color.WHITE;
	private static final int DISABLED_ALPHA = 100;

	private boolean toggleOn = false;
	private OnToggleChanged listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public interface OnToggleChanged {
		void onToggle(boolean on);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A disabled switch ignores taps.
				if (!isEnabled()) {
					return;
				}
				toggleOn = !toggleOn;
				invalidate();
				if (listener != null) {
					listener.onToggle(toggleOn);
				}
			}
		});
	}

	public void setToggleOn() {
		toggleOn = true;
		invalidate();
	}

	public void setToggleOff() {
		toggleOn = false;
		invalidate();
	}

	public boolean getToggleState() {
		return toggleOn;
	}

	public void setOnToggleChanged(OnToggleChanged listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int alpha = isEnabled() ? 255 : DISABLED_ALPHA;
		float height = getHeight();
		float radius = height / 2;
		rect.set(0, 0, getWidth(), height);
		paint.setColor(toggleOn ? ON_COLOR : OFF_COLOR);
		paint.setAlpha(alpha);
		canvas.drawRoundRect(rect, radius, radius, paint);

		float knobRadius = radius - height / 10;
		float knobX = toggleOn ? getWidth() - radius : radius;
		paint.setColor(KNOB_COLOR);
		paint.setAlpha(alpha);
		canvas.drawCircle(knobX, radius, knobRadius, paint);
	}
}
