/*
 * Draws a round menu of eight icons with text labels spaced evenly around a wheel, and reports
 * taps on them by position through a listener. onMeasure makes the view square. onSizeChanged
 * derives the center and two radii from the width. onDraw lays the icons out at 45-degree steps
 * clockwise from the top and records each icon's width. onTouchEvent reuses those widths to build
 * hit boxes around the same points. The public enable/disable methods swap the icon resource array
 * and redraw, while the positions sent to the listener stay the same.
 */
package com.qh.bluetoothbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qh.bluetoothbox.R;

/**
 *主页轮子View
 *
 */
public class RingView extends View {
	/**
	 * Half-side of the square the center bitmap is stretched into, set to 20% of the width, e.g.
	 * 216 for a 1080-pixel view.
	 */
	private int WheelRadius;

	private Paint crlPaint;
	private Paint backPaint;
	private Paint textPaint;

	private float outindexWidth;
	private float indexWidth;
	private int centerX;
	private int centerY;
	private float dotCenterX;
	private float dotCenterY;
	/**
	 * Radius of the circle the icon centers sit on, set to 35% of the width, e.g. 378 for a
	 * 1080-pixel view.
	 */
	private float whiteWheelRadious;

	private BitmapOnClickListener mBitChangeListener;

	/**
	 * Icon resources by position: index i is drawn at i*45 degrees clockwise from the top, and the
	 * enable/disable methods replace this array.
	 */
	private int[] muenimg = new int[] { R.drawable.lanya, R.drawable.tfmusic,
			R.drawable.light, R.drawable.yinpin, R.drawable.cloud,
			R.drawable.alarm, R.drawable.radio, R.drawable.yinye };
	/**
	 * Each icon's bitmap width, filled in by onDraw. Until the first draw every entry is 0, so
	 * every hit box in onTouchEvent is empty and no tap fires.
	 */
	private int[] meunWdith = new int[8];
	
	/**
	 * Label text by position, in the same order as muenimg, read from resources while the view is
	 * constructed.
	 */
	private String[] strMenu = new String[]{getResources().getString(R.string.bluetooth_connect), getResources().getString(R.string.tf_music),getResources().getString(R.string.light),
			getResources().getString(R.string.audio_input),getResources().getString(R.string.cloud_life),getResources().getString(R.string.alarm),getResources().getString(R.string.radio),
			getResources().getString(R.string.local_music)};

	public RingView(Context context) {
		super(context);
	}

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The center image is decoded again on every draw. Its pixel size only sets the source
		// rectangle, since it is stretched to the WheelRadius square.
		Bitmap sbmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.neiyuan);

		indexWidth = whiteWheelRadious - sbmp.getWidth();
		outindexWidth = 10;

		backPaint = new Paint();
		backPaint.setAlpha(255);
		backPaint.setAntiAlias(true);
		backPaint.setStyle(Paint.Style.STROKE);
		backPaint.setColor(Color.rgb(255, 251, 240));
		backPaint.setStrokeWidth(outindexWidth);
		// Outer ring is a stroke 10 pixels wide centered on the icon circle, so for radius 378 it
		// spans 373 to 383.
		canvas.drawCircle(centerX, centerY, whiteWheelRadious, backPaint);

		crlPaint = new Paint();
		crlPaint.setAlpha(255);
		crlPaint.setAntiAlias(true);
		crlPaint.setStyle(Paint.Style.FILL);
		crlPaint.setColor(Color.rgb(220, 220, 220));
		crlPaint.setStrokeWidth(indexWidth);
		// Gray filled disc inside the ring, radius 368 in the same example. It is drawn before the
		// center image and icons so they sit on top.
		canvas.drawCircle(centerX, centerY, whiteWheelRadious
				- outindexWidth, crlPaint);

		textPaint = new Paint();
		textPaint.setTextSize(30);
		textPaint.setColor(Color.WHITE);
		// CENTER alignment makes the x given to drawText the middle of the label, which the top
		// and bottom labels rely on by passing centerX.
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStrokeWidth(2);

		Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());
		Rect rect1 = new Rect(centerX - WheelRadius, centerY - WheelRadius,
				centerX + WheelRadius, centerY + WheelRadius);
		// Stretches the whole center bitmap into a square of side 2*WheelRadius around the center,
		// e.g. 324 to 756 on both axes for a 1080 view.
		canvas.drawBitmap(sbmp, rect, rect1, null);

		for (int i = 0; i < 8; i++) {
			int argle = i * 45;

			// Point on the icon circle at angle argle, measured clockwise from 12 o'clock. sin
			// gives x, and minus cos gives y because screen y grows downward; for i=1 in a 1080
			// view this is about (807, 273).
			dotCenterX = centerX
					+ (float) ((whiteWheelRadious) * Math.sin(Math
							.toRadians(argle)));
			dotCenterY = centerY
					- (float) ((whiteWheelRadious) * Math.cos(Math
							.toRadians(argle)));

			Bitmap meunpic = BitmapFactory.decodeResource(getResources(),
					muenimg[i]);
			// Stored for onTouchEvent, which sizes its hit boxes from these widths.
			meunWdith[i] = meunpic.getWidth();

			Rect mSrcRect = new Rect(0, 0, meunpic.getWidth(),
					meunpic.getHeight());

			// Icon drawn at its natural size, centered on the dot; integer halving drops an odd
			// pixel.
			Rect mDestRect = new Rect((int) (dotCenterX - meunpic.getWidth()
					/ 2), (int) (dotCenterY - meunpic.getHeight() / 2),
					(int) (dotCenterX + meunpic.getWidth() / 2),
					(int) (dotCenterY + meunpic.getHeight() / 2));
			canvas.drawBitmap(meunpic, mSrcRect, mDestRect, null);
			// 绘制文字
			Rect bounds = new Rect();
			textPaint.getTextBounds(strMenu[i], 0, strMenu[i].length(), bounds);
			// Top label is drawn flat, centered above the icon with an 8-pixel gap. The else-if
			// chain below has no branch for 0, so it is drawn once.
			if (i == 0) {
				canvas.drawText(strMenu[i], centerX, dotCenterY-meunWdith[i]/2-8, textPaint);
			}
			if (i == 3) {
				// Rotated labels sit just outside each icon and turn about their own anchor point;
				// on an Android canvas a positive angle turns clockwise.
				drawText(canvas, strMenu[i], dotCenterX+meunWdith[i]/2, dotCenterY+meunWdith[i]/2+8, textPaint, -45);
			} else if (i == 2) {
				drawText(canvas, strMenu[i], dotCenterX+meunWdith[i]/2+8, dotCenterY, textPaint, 90);
			} else if (i == 1) {
				
				drawText(canvas, strMenu[i], dotCenterX+meunWdith[i]/2, dotCenterY-meunWdith[i]/3, textPaint, 45);
			} else if (i == 5) {
				drawText(canvas, strMenu[i], dotCenterX-meunWdith[i]/2-8, dotCenterY+meunWdith[i]/2, textPaint, 45);
			} else if (i == 6) {
				drawText(canvas, strMenu[i], dotCenterX-meunWdith[i]/2-8, dotCenterY, textPaint, -90);
			} else if (i == 4) {
				// Bottom label is drawn flat below the icon; y is the text baseline, so the
				// 30-pixel offset matches the text size.
				canvas.drawText(strMenu[i], centerX, dotCenterY+meunWdith[i]/2+30, textPaint);
			} else if (i == 7) {
				drawText(canvas, strMenu[i], dotCenterX-meunWdith[i]/2, dotCenterY-meunWdith[i]/3, textPaint, -45);
			} 

		}
	}

	/**
	 * Rotates the canvas about the text anchor, draws, then rotates back by the same angle so
	 * later icons and labels are not drawn rotated. An angle of 0 skips both rotations.
	 */
	private void drawText(Canvas canvas, String text, float x, float y,
			Paint textPaint, int argle) {
		if (argle != 0) {
			canvas.rotate(argle, x, y);
		}
		canvas.drawText(text, x, y, textPaint);
		if (argle != 0) {
			canvas.rotate(-argle, x, y);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int downx = (int) event.getX();
		int downy = (int) event.getY();

		// Only ACTION_DOWN is handled, so the listener fires when the finger goes down, not on
		// release.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:

			// Hit box for position 0 is a square of side meunWdith[4] centered on the top of the
			// icon circle. setBitChangeListener must run before any tap can land in a box, since
			// the listener is called directly.
			if (downy < (centerY - whiteWheelRadious + meunWdith[4] / 2)
					&& downy > (centerY - whiteWheelRadious - meunWdith[4] / 2)
					&& downx > (centerX - meunWdith[4] / 2)
					&& downx < (centerX + meunWdith[4] / 2)) {
				mBitChangeListener.onClick(0);
			}

			// The diagonal and side boxes reuse onDraw's point formula with a fixed angle per
			// position (45 for 1, 90 for 2, and so on) and take their size from meunWdith[1]. Each
			// box is tested on its own, not as an else-if.
			if (downx < (int) (centerX
					+ (float) ((whiteWheelRadious) * Math.sin(Math
							.toRadians(45))) + meunWdith[1] / 2)
					&& downx > (int) (centerX
							+ (float) ((whiteWheelRadious) * Math.sin(Math
									.toRadians(45))) - meunWdith[1] / 2)
					&& downy > (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(45))) - meunWdith[1] / 2)
					&& downy < (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(45))) + meunWdith[1] / 2)) {
				mBitChangeListener.onClick(1);
			}

			if (downx < (int) (centerX
					+ (float) ((whiteWheelRadious) * Math.sin(Math
							.toRadians(90))) + meunWdith[1] / 2)
					&& downx > (int) (centerX
							+ (float) ((whiteWheelRadious) * Math.sin(Math
									.toRadians(90))) - meunWdith[1] / 2)
					&& downy > (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(90))) - meunWdith[1] / 2)
					&& downy < (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(90))) + meunWdith[1] / 2)) {
				mBitChangeListener.onClick(2);
			}

			if (downx < (int) (centerX
					+ (float) ((whiteWheelRadious) * Math.sin(Math
							.toRadians(135))) + meunWdith[1] / 2)
					&& downx > (int) (centerX
							+ (float) ((whiteWheelRadious) * Math.sin(Math
									.toRadians(135))) - meunWdith[1] / 2)
					&& downy > (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(135))) - meunWdith[1] / 2)
					&& downy < (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(135))) + meunWdith[1] / 2)) {
				mBitChangeListener.onClick(3);
			}


			// 180 degrees is skipped here because position 4, at the bottom, is tested last with
			// its own box.
			if (downx < (int) (centerX
					+ (float) ((whiteWheelRadious) * Math.sin(Math
							.toRadians(225))) + meunWdith[1] / 2)
					&& downx > (int) (centerX
							+ (float) ((whiteWheelRadious) * Math.sin(Math
									.toRadians(225))) - meunWdith[1] / 2)
					&& downy > (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(225))) - meunWdith[1] / 2)
					&& downy < (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(225))) + meunWdith[1] / 2)) {
				mBitChangeListener.onClick(5);
			}

			if (downx < (int) (centerX
					+ (float) ((whiteWheelRadious) * Math.sin(Math
							.toRadians(270))) + meunWdith[1] / 2)
					&& downx > (int) (centerX
							+ (float) ((whiteWheelRadious) * Math.sin(Math
									.toRadians(270))) - meunWdith[1] / 2)
					&& downy > (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(270))) - meunWdith[1] / 2)
					&& downy < (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(270))) + meunWdith[1] / 2)) {
				mBitChangeListener.onClick(6);
			}
			if (downx < (int) (centerX
					+ (float) ((whiteWheelRadious) * Math.sin(Math
							.toRadians(315))) + meunWdith[1] / 2)
					&& downx > (int) (centerX
							+ (float) ((whiteWheelRadious) * Math.sin(Math
									.toRadians(315))) - meunWdith[1] / 2)
					&& downy > (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(315))) - meunWdith[1] / 2)
					&& downy < (int) (centerY
							- (float) ((whiteWheelRadious) * Math.cos(Math
									.toRadians(315))) + meunWdith[1] / 2)) {
				mBitChangeListener.onClick(7);
			}

			// Position 4 box is centered on the bottom of the circle, mirroring the position 0
			// box.
			if (downy < (centerY + whiteWheelRadious + meunWdith[4] / 2)
					&& downy > (centerY + whiteWheelRadious - meunWdith[4] / 2)
					&& downx > (centerX - meunWdith[4] / 2)
					&& downx < (centerX + meunWdith[4] / 2)) {
				mBitChangeListener.onClick(4);
			}
		}

		// Returns the base View's result whether or not a listener was called.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Both sides take the smaller spec size, so a 1080 by 1500 spec measures 1080 square; the
		// spec mode is not used.
		int size = Math.min(widthSize, heightSize);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 获取中心X坐标
		centerX = w / 2;
		// 获取中心Y坐标
		centerY = h / 2;

		// All geometry scales from w alone, which equals h when onMeasure's square is kept.
		whiteWheelRadious = w * 0.7F / 2.0F;

		WheelRadius = (int) (w * 0.4 / 2);

	}

	/** 使能收音功能 */
	public void enableRadioClick() {
		// Same array as the initial one, so this also restores the normal light image at position
		// 2.
		muenimg = new int[] { R.drawable.lanya, R.drawable.tfmusic,
				R.drawable.light, R.drawable.yinpin, R.drawable.cloud,
				R.drawable.alarm, R.drawable.radio, R.drawable.yinye };

		invalidate();
	}

	/** 失能收音功能 */
	public void disableRadioClick() {
		// Position 6 gets its dis- image, but position 2 is reset to the normal light image, so
		// calling this after disableLightClick brings the light icon back.
		muenimg = new int[] { R.drawable.lanya, R.drawable.tfmusic,
				R.drawable.light, R.drawable.yinpin, R.drawable.cloud,
				R.drawable.alarm, R.drawable.disradio, R.drawable.yinye };

		invalidate();
	}

	/** 失能灯和收音选项 */
	public void disableAllClick() {
		// Positions 2 and 6 both switch to their dis- images.
		muenimg = new int[] { R.drawable.lanya, R.drawable.tfmusic,
				R.drawable.dislight, R.drawable.yinpin, R.drawable.cloud,
				R.drawable.alarm, R.drawable.disradio, R.drawable.yinye };

		invalidate();
	}

	/**使能所有功能*/
	public void enableAllClick() {
		muenimg = new int[] { R.drawable.lanya, R.drawable.tfmusic,
				R.drawable.light, R.drawable.yinpin, R.drawable.cloud,
				R.drawable.alarm, R.drawable.radio, R.drawable.yinye };

		invalidate();
	}

	/**失能灯选项*/
	public void disableLightClick(){
		// Only position 2 changes; position 6 is reset to the radio image.
		muenimg = new int[] { R.drawable.lanya, R.drawable.tfmusic,
				R.drawable.dislight, R.drawable.yinpin, R.drawable.cloud,
				R.drawable.alarm, R.drawable.radio, R.drawable.yinye };

		invalidate();
	}
	
	/**使能灯选项*/
	public void enableLightClick(){
		muenimg = new int[] { R.drawable.lanya, R.drawable.tfmusic,
				R.drawable.light, R.drawable.yinpin, R.drawable.cloud,
				R.drawable.alarm, R.drawable.radio, R.drawable.yinye };

		invalidate();
	}

	/**
	 * 各模块点击监听回调
	 */
	public void setBitChangeListener(BitmapOnClickListener listener) {
		// Replaces any earlier listener, since only one is held.
		mBitChangeListener = listener;
	}

	/**
	 * Receives the tapped position 0 to 7, numbered like the icon and label arrays.
	 */
	public interface BitmapOnClickListener {
		void onClick(int position);
	}

}
