/*
 * Draws a 270-degree arc that redraws itself every frame, with its start angle taken from the
 * uptime clock.
 */
package com.synolix.radios.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.synolix.radios.R;

// An indeterminate spinning arc
public class ProgressWheel extends View {

	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public RectF bounds = new RectF();

	public ProgressWheel(Context context) {
		super(context);
		init();
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public final void init() {
		paint.setColor(getResources().getColor(R.color.blue));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Inset by the stroke width so the round-capped stroke is not clipped at the view edge.
		float inset = paint.getStrokeWidth();
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		// One turn per second: 250 ms into a second, for example, gives 90 degrees.
		float angle = (SystemClock.uptimeMillis() % 1000) * 0.36f;
		canvas.drawArc(bounds, angle, 270, false, paint);
		// Scheduling the next frame from onDraw keeps the arc spinning for as long as the view is
		// drawn.
		postInvalidateOnAnimation();
	}
}
