/*
 * Draws a hue/saturation colour wheel above a horizontal brightness slider and turns touches on
 * either one into an HSV colour. The colorHSV array is the shared state: onSizeChanged loads it
 * from the "lastcolor" preferences and lays out the geometry, onTouchEvent updates it, reports
 * changes to the listener and writes them back, and onDraw paints the wheel bitmap, the slider
 * gradient and both markers from it. onSizeChanged must run before the first onDraw, because it
 * creates the wheel bitmap and sets the slider bounds.
 */
package com.qh.bluetoothbox.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {
	// 箭头相关
	private Path arrowPointerPath;
	/**
	 * Sizes below are in dp and become pixels in init; with density 2, sliderHeight 20 becomes 40
	 * px.
	 */
	private int paramArrowPointerSize = 4;
	private int sliderHeight = 20;
	private int bianchang = 10;
	private int gaodu = 25;
	/**
	 * Slider layout in pixels, all set in onSizeChanged; event_x is the x of the brightness
	 * marker.
	 */
	private float left, buttom, right, colorTop, colorButtom, event_x;
	// 颜色滑块
	private Point selectColorSliderDotPoint;
	// 圆盘(Hue + Saturation)Color Wheel
	private int colorWheelRadius;
	private Paint colorWheelPaint;
	private Bitmap colorWheelBitmap;
	private int color;
	private boolean isLight;

	// Points
	private int centerX;
	// Colors
	private float[] colorHSV = new float[] { 0.0f, 1.0f, 1.0f };
	private Paint colorPointerPaint, valueSliderPaint, valuePointerArrowPaint;
	private RectF colorPointerCoords, innerWheelRect;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private RoundnessWheelColorChangerListener mRoundnessWheelColorChangerListener;

	private Context context;

	public ColorPicker(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	/**
	 * Multiplies each dp size by the screen density, then builds the paints, path and rects once
	 * so that drawing allocates only the slider gradient.
	 */
	private void init() {
		// 按屏幕密度调整尺寸
		sliderHeight = (int) (sliderHeight * getContext().getResources()
				.getDisplayMetrics().density);
		paramArrowPointerSize = (int) (paramArrowPointerSize * getContext()
				.getResources().getDisplayMetrics().density);
		bianchang = (int) (bianchang * getContext().getResources()
				.getDisplayMetrics().density);
		float qiubian = 2 * getContext().getResources().getDisplayMetrics().density;
		gaodu = (int) (gaodu * getContext().getResources()
				.getDisplayMetrics().density);
		// Color picker pointer
		colorPointerPaint = new Paint();
		colorPointerPaint.setStyle(Paint.Style.STROKE);
		colorPointerPaint.setStrokeWidth(qiubian);
		colorPointerPaint.setARGB(128, 0, 0, 0);
		//滑块
		valuePointerArrowPaint = new Paint();
		valuePointerArrowPaint.setAntiAlias(true);
		valuePointerArrowPaint.setStyle(Paint.Style.FILL);
		// Wheel
		colorWheelPaint = new Paint();
		colorWheelPaint.setAntiAlias(true);
		colorWheelPaint.setDither(true);
		// Value slider
		valueSliderPaint = new Paint();
		valueSliderPaint.setAntiAlias(true);
		valueSliderPaint.setDither(true);
		arrowPointerPath = new Path();
		innerWheelRect = new RectF();
		colorPointerCoords = new RectF();
		// The preferences and editor are kept for the whole view, so each commit in onTouchEvent
		// reuses the same editor.
		sharedPreferences = context.getSharedPreferences("lastcolor",
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		selectColorSliderDotPoint = new Point();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		int min = Math.min(width, height);
		// Makes the view a square of the smaller side plus half the slider height; a 1080x1920
		// spec with a 40 px slider gives 1080x1100.
		setMeasuredDimension(min, min + sliderHeight / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The wheel bitmap sits 10 px below the top, which is why the touch and marker maths add
		// 10 to the centre's y.
		canvas.drawBitmap(colorWheelBitmap, centerX - colorWheelRadius, 10,
				null);

		// The slider runs from grey to the current hue and saturation at full brightness, so it is
		// rebuilt whenever the hue changes.
		LinearGradient lg = new LinearGradient(left, colorTop, right,
				colorButtom, new int[] { Color.GRAY,
						Color.HSVToColor(new float[] { colorHSV[0],
								colorHSV[1], 1 }) }, null, Shader.TileMode.CLAMP);
		valueSliderPaint.setShader(lg);
		canvas.drawRect(innerWheelRect, valueSliderPaint);
		if (!isLight) {
			// Hue was stored as atan2 plus 180 degrees, so negating cos and sin maps it back to
			// the touched direction; the radius is scaled by saturation.
			float colorAngle = (float) Math.toRadians(colorHSV[0]);
			int colorRHSV2R = (int) (-Math.cos(colorAngle) * colorHSV[1] * colorWheelRadius) + centerX;
			int colorRHSV2I = (int) (-Math.sin(colorAngle) * colorHSV[1] * colorWheelRadius) + colorWheelRadius + 10;
			// The marker is 7.5% of the wheel radius across; a radius of 400 gives 30 px, and
			// subtracting half of it centres the oval on the colour's point.
			final float colorPointerRadius = 0.075f * colorWheelRadius;
			int colorPointerX = (int) (colorRHSV2R - colorPointerRadius / 2);
			int colorPointerY = (int) (colorRHSV2I - colorPointerRadius / 2);
			colorPointerCoords.set(colorPointerX, colorPointerY, colorPointerX
					+ colorPointerRadius, colorPointerY + colorPointerRadius);
		}
		// Color wheel pointer
		canvas.drawOval(colorPointerCoords, colorPointerPaint);
		// Value slider pointer：小圆圈
		valuePointerArrowPaint.setColor(Color.HSVToColor(colorHSV));
		// The dot has a fixed 25 px radius that is not scaled by density and is filled with the
		// full current colour, brightness included.
		canvas.drawCircle(selectColorSliderDotPoint.x, selectColorSliderDotPoint.y, 25, valuePointerArrowPaint);

	}

	// 画滑块的箭头
	private void drawPointerArrow(Canvas arrowCanvas) {
		arrowPointerPath.reset();
		arrowPointerPath.moveTo(event_x, colorWheelRadius * 2 + sliderHeight/2
				+ 10);
		arrowPointerPath.lineTo(event_x - bianchang, colorWheelRadius * 2
				+ sliderHeight/2 + gaodu + 10);
		arrowPointerPath.lineTo(event_x + bianchang, colorWheelRadius * 2
				+ sliderHeight/2 + gaodu + 10);
		arrowPointerPath.lineTo(event_x, colorWheelRadius * 2 + sliderHeight/2
				+ 10);
		valuePointerArrowPaint.setColor(Color.HSVToColor(colorHSV));
		arrowCanvas.drawPath(arrowPointerPath, valuePointerArrowPaint);
		valuePointerArrowPaint.setStyle(Paint.Style.STROKE);

		valuePointerArrowPaint.setStrokeJoin(Paint.Join.ROUND);
		arrowCanvas.drawPath(arrowPointerPath, valuePointerArrowPaint);
	}

	// 设置当前颜色
	private void initColor() {
		//先查看是否有上次的颜色，没有就用设定的
		SharedPreferences lastColorPrefs = context.getSharedPreferences("lastcolor",
				Context.MODE_PRIVATE);
		// Defaults of hue 0, saturation 1 and value 1 apply when no colour has been saved yet.
		colorHSV[0] = lastColorPrefs.getFloat("colorHSV0", 0.0f);
		colorHSV[1] = lastColorPrefs.getFloat("colorHSV1", 1.0f);
		colorHSV[2] = lastColorPrefs.getFloat("colorHSV2", 1.0f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		centerX = w / 2;
		// The wheel radius is 40% of the width; with w = 1000 the radius is 400, left 100, right
		// 900 and buttom 800.
		colorWheelRadius = (int) (w * 0.8 / 2);
		left = getWidth() / 2 - colorWheelRadius;
		right = getWidth() / 2 + colorWheelRadius;
		buttom = colorWheelRadius * 2;

		// The saved colour must be loaded before event_x is derived from its brightness: a value
		// of 0.5 places the marker at 0.5 * 800 + 100 = 500.
		initColor();
		event_x = colorHSV[2] * (right - left) + left;
		
		// With a 40 px slider and buttom 800, the band spans y 840 to 880, the same span
		// innerWheelRect gets next.
		colorTop = buttom + sliderHeight / 2 + 20;
		colorButtom = buttom + sliderHeight * 1.5f + 20;
		// The dot starts at the stored brightness, like the marker, vertically centered in the
		// slider band.
		selectColorSliderDotPoint.set((int)event_x ,(int)colorTop+sliderHeight/2);
		innerWheelRect.set(left, colorWheelRadius * 2 + sliderHeight / 2 + 20,
				right, colorWheelRadius * 2 + sliderHeight * 1.5f + 20);

		// Color wheel
		colorWheelBitmap = createColorWheelBitmap(colorWheelRadius * 2,
				colorWheelRadius * 2);

	}

	/**
	 * 创建圆盘的颜色环
	 * 
	 * @param width
	 *            宽
	 * @param height
	 *            高
	 * @return 色环位图
	 */
	private Bitmap createColorWheelBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		// 13 entries with 30 degree steps; starting at hue 180 makes angle 0 (the positive x axis,
		// where the sweep begins) hue 180, matching the atan2 + 180 mapping in onTouchEvent.
		int colorCount = 12;
		int colorAngleStep = 360 / colorCount;
		int colors[] = new int[colorCount + 1];
		float hsv[] = new float[] { 0.0f, 1.0f, 1.0f };
		for (int i = 0; i < colors.length; i++) {
			hsv[0] = (i * colorAngleStep + 180) % 360;
			colors[i] = Color.HSVToColor(hsv);
		}
		// Repeating the first colour at the end closes the sweep without a seam at angle 0.
		colors[colorCount] = colors[0];

		SweepGradient sweepGradient = new SweepGradient(width / 2, height / 2,
				colors, null);
		// Opaque white in the centre fading to transparent at the rim, drawn over the sweep,
		// lowers saturation toward the middle.
		RadialGradient radialGradient = new RadialGradient(width / 2,
				height / 2, colorWheelRadius, 0xFFFFFFFF, 0x00FFFFFF,
				Shader.TileMode.CLAMP);
		ComposeShader composeShader = new ComposeShader(sweepGradient,
				radialGradient, PorterDuff.Mode.SRC_OVER);

		colorWheelPaint.setShader(composeShader);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawCircle(width / 2, width / 2, colorWheelRadius,
				colorWheelPaint);

		return bitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			// Touches left or right of the wheel's horizontal span are consumed but ignored, which
			// also keeps slider values within 0 to 1.
			if (x < left || x > right) {
				return true;
			}

			int colorR = x - centerX;
			// The wheel bitmap is drawn 10 px down, so its centre is at colorWheelRadius + 10.
			int colorI = y - colorWheelRadius - 10;
			double r = Math.sqrt(colorR * colorR + colorI * colorI);
			

			// The wheel is tested first, so the slider band only reacts where a touch falls
			// outside the circle.
			if (r <= colorWheelRadius) {
				colorHSV[0] = (float) (Math.toDegrees((Math.atan2(colorI,
						colorR))) + 180f);
				isLight = false;
				colorHSV[1] = Math
						.max(0f, Math.min(1f, (float) (r / colorWheelRadius)));
				// Picking on the wheel resets brightness to full and moves the slider marker and
				// dot to the right end to match.
				colorHSV[2] = 1f;
				
				event_x = right;
				//小圆圈
				selectColorSliderDotPoint.x =  (int) (right);

				// The listener gets only real changes, and the colour is saved only when a
				// listener is set and the colour differs from the last one reported.
				if (mRoundnessWheelColorChangerListener != null) {
					int tempColor = Color.HSVToColor(colorHSV);
					if (tempColor == color) {
						return true;
					} else {

						color = tempColor;
						mRoundnessWheelColorChangerListener
								.onWheelColorChangle(color, 0f, true);

						editor.putFloat("colorHSV0", colorHSV[0]);
						editor.putFloat("colorHSV1", colorHSV[1]);
						editor.putFloat("colorHSV2", colorHSV[2]);
						editor.commit();
					}
				}
				invalidate();
			} else if (y < colorButtom + 10 && y > colorTop) {
				isLight = false;
				event_x = x;
				//小圆圈
				selectColorSliderDotPoint.x =  x;
				// Brightness is the fraction of the slider width; with left 100 and right 900, x =
				// 500 gives 0.5.
				colorHSV[2] = ((x - left) / (right - left));

				if (mRoundnessWheelColorChangerListener != null) {
					int tempColor = Color.HSVToColor(colorHSV);
					if (tempColor == color) {
						return true;
					} else {
						color = tempColor;
						mRoundnessWheelColorChangerListener
								.onWheelColorChangle(color, colorHSV[2], false);

						editor.putFloat("colorHSV0", colorHSV[0]);
						editor.putFloat("colorHSV1", colorHSV[1]);
						editor.putFloat("colorHSV2", colorHSV[2]);
						editor.commit();
					}
				}
				invalidate();
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public int getColor() {
		Log.v("test", "colorHSV:"+colorHSV[0]+"     "+colorHSV[1]+"     "+colorHSV[2]);
		return Color.HSVToColor(colorHSV);
	}

	public void setColor(int color) {
		// The slider marker goes to the right end, as after a wheel pick.
		event_x = right;
		Color.colorToHSV(color, colorHSV);
		invalidate();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The HSV array is stored next to the parent state so onRestoreInstanceState can split
		// them apart again.
		bundle.putFloatArray("color", colorHSV);
		bundle.putParcelable("super", super.onSaveInstanceState());

		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			colorHSV = bundle.getFloatArray("color");
			super.onRestoreInstanceState(bundle.getParcelable("super"));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	public void setOnRoundnessWheelColorChangerListener(
			RoundnessWheelColorChangerListener roundnessWheelColorChangerListener) {
		mRoundnessWheelColorChangerListener = roundnessWheelColorChangerListener;
	}

	public interface RoundnessWheelColorChangerListener {
		public void onWheelColorChangle(int newColor, float light,
				boolean isWheelColor);
	}


}
