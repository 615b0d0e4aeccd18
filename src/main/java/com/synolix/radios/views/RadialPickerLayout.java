/*
 * Draws a minute dial and picks minutes by the angle of a touch. onTouchEvent turns the finger's
 * angle around the centre into 0 to 59, redraws when the value changes and clicks on release.
 * onDraw places the hand and the labels from minutes, and the default size is a 260dp square.
 */
package com.synolix.radios.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.synolix.radios.R;

// A clock face of 60 minutes; touching it picks the minutes, lifting the finger is a click
public class RadialPickerLayout extends View {

	public int minutes;
	public boolean vibrate;
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RadialPickerLayout(Context context) {
		super(context);
	}

	public RadialPickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (260 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) - 8 * density;
		float inner = radius - 24 * density;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFEEEEEE);
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setColor(getResources().getColor(R.color.blue));
		paint.setStrokeWidth(2 * density);
		// 6 degrees per minute, clockwise from 12 o'clock; sin gives x and minus cos gives y
		// because screen y grows downward. 15 minutes is 90 degrees, pointing straight right.
		double angle = Math.toRadians(minutes * 6);
		float hx = cx + (float) (inner * Math.sin(angle));
		float hy = cy - (float) (inner * Math.cos(angle));
		canvas.drawLine(cx, cy, hx, hy, paint);
		canvas.drawCircle(cx, cy, 3 * density, paint);
		canvas.drawCircle(hx, hy, 18 * density, paint);

		paint.setTextSize(14 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < 60; i += 5) {
			double a = Math.toRadians(i * 6);
			paint.setColor(i == minutes ? Color.WHITE : Color.BLACK);
			// Subtracting half of descent plus ascent centres each label vertically on its point.
			canvas.drawText(Integer.toString(i), cx + (float) (inner * Math.sin(a)),
					cy - (float) (inner * Math.cos(a)) - (paint.descent() + paint.ascent()) / 2, paint);
		}
		// Only minutes between the labels get their own number, drawn inside the hand's circle.
		if (minutes % 5 != 0) {
			paint.setColor(Color.WHITE);
			canvas.drawText(Integer.toString(minutes), hx, hy - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// atan2 of (dx, -dy) gives degrees clockwise from 12 o'clock, from -180 to 180.
		double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
		// Shifted to 0..360, split into 6-degree steps and rounded: -3 degrees gives 357/6 = 59.5,
		// which rounds to 60 and wraps to 0.
		int picked = (int) Math.round((angle + 360) % 360 / 6) % 60;
		if (picked != minutes) {
			minutes = picked;
			if (vibrate) {
				performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
			}
			invalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		// Returning true keeps move and up events coming for the whole gesture.
		return true;
	}
}
