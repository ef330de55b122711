/*
 * Animates four vertical bars whose heights change at random, like a small audio level meter.
 * setStart launches a background thread that, while isFlag is set, picks a new height from 0 to 49
 * for each bar every 100 ms and posts a redraw. onDraw then paints the bars from those fields on
 * the UI thread.
 */
package com.qh.bluetoothbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class MusicRView extends View implements Runnable {

	Paint paint;
	int line1, line2, line3, line4;
	Thread thread;
	int with;
	int hight;
	int size;
	boolean isFlag = false;

	public MusicRView(Context context) {
		super(context);
		init();
	}

	public MusicRView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MusicRView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setColor(getResources().getColor(
				android.R.color.holo_red_light));
		paint.setStrokeWidth(5);
		thread = new Thread(this);
	}
	
	public void setStart(){
		isFlag = true;
		// A thread can be started only once, so each start creates a new one; setStop just clears
		// the flag, and the loop ends after its current sleep.
		thread = new Thread(this);
		thread.start();
	}
	
	public void setStop(){
		isFlag = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Bars stand 15 px apart starting 20 px left of the centre and rise from y = size + 10;
		// with size 200 they sit at x 80, 95, 110 and 125.
		canvas.drawLine(size / 2-20, size + 10 - line1, size / 2-20, size + 10,
				paint);
		canvas.drawLine(size / 2 + 15 -20, size + 10 - line2, size / 2 + 15 - 20,
				size + 10, paint);
		canvas.drawLine(size / 2 + 30-20, size + 10 - line3, size / 2 + 30-20, size
				+ 10, paint);
		canvas.drawLine(size / 2 + 45-20, size + 10 - line4, size / 2 + 45-20, size
				+ 10, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		with = w;
		hight = h;
		size = Math.min(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void run() {
		while (isFlag) {
			Random oRandom = new Random();
			line1 = oRandom.nextInt(50);
			line2 = oRandom.nextInt(50);
			line3 = oRandom.nextInt(50);
			line4 = oRandom.nextInt(50);
			// postInvalidate is used because this runs off the UI thread.
			postInvalidate();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

}
