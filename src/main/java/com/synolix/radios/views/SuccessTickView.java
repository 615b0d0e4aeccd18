/*
 * Draws a three-point check-mark stroke scaled to the view's size, showing only the fraction of
 * its length given by progress. startTickAnim resets progress to 0, then a ValueAnimator raises it
 * to 1 over 750 ms, calling invalidate on each frame so onDraw redraws a longer segment. When the
 * animator ends, the registered callback is told, if one is set. Because progress starts at 1, the
 * full tick shows until an animation is started.
 */
package com.synolix.radios.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

// A tick that draws itself from left to right
public class SuccessTickView extends View {

	public interface OnAnimationEnded {
		void onAnimationEnded();
	}

	public OnAnimationEnded callback;
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public float progress = 1f;

	public SuccessTickView(Context context) {
		super(context);
		init();
	}

	public SuccessTickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public final void init() {
		paint.setColor(0xFFA5DC86);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// The stroke is 4 dp converted to pixels, e.g. 8 px at density 2.
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	public void setOnAnimationEndedCallback(OnAnimationEnded callback) {
		this.callback = callback;
	}

	public void startTickAnim() {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(750);
		animator.setStartDelay(100);
		animator.addUpdateListener(a -> {
			progress = (float) a.getAnimatedValue();
			invalidate();
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (callback != null) {
					callback.onAnimationEnded();
				}
			}
		});
		// Clearing progress before start hides the tick during the 100 ms start delay; otherwise
		// the full tick would show until the first frame.
		progress = 0f;
		invalidate();
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		Path tick = new Path();
		// The points are fractions of the view's size: in a 200x200 view the path runs (50,104) to
		// (84,136) to (150,68).
		tick.moveTo(w * 0.25f, h * 0.52f);
		tick.lineTo(w * 0.42f, h * 0.68f);
		tick.lineTo(w * 0.75f, h * 0.34f);
		PathMeasure measure = new PathMeasure(tick, false);
		Path part = new Path();
		// This copies the path from 0 to length times progress, so progress 0.5 draws half the
		// total length, beginning at the left point.
		measure.getSegment(0, measure.getLength() * progress, part, true);
		canvas.drawPath(part, paint);
	}
}
