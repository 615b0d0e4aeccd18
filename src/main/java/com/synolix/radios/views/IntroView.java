/*
 * The SVG set by setSvgResource is sized to fill the view. The first non-zero size marks the view
 * ready, calls the ready listener and starts a 1.5-second animation of phase from 0 to 1. onDraw
 * uses phase for both scale and opacity.
 */
package com.synolix.radios.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

// Renders an SVG raw resource; once laid out it tells it is ready, then fades and grows the SVG in
public class IntroView extends View {

	public interface OnReadyListener {
		void onReady();
	}

	public SVG svg;
	public OnReadyListener onReadyListener;
	public Animator.AnimatorListener animationListener;
	public boolean ready;
	public float phase;

	public IntroView(Context context) {
		super(context);
	}

	public IntroView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSvgResource(int resId) {
		try {
			svg = SVG.getFromResource(getContext(), resId);
			// Percent sizes let renderToCanvas stretch the document to the view's rectangle.
			svg.setDocumentWidth("100%");
			svg.setDocumentHeight("100%");
		} catch (SVGParseException e) {
			svg = null;
		}
		invalidate();
	}

	public void setOnReadyListener(OnReadyListener listener) {
		onReadyListener = listener;
	}

	public void setAnimationListener(Animator.AnimatorListener listener) {
		animationListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// ready makes this one-shot: later size changes neither notify again nor restart the
		// animation.
		if (ready || w == 0 || h == 0) {
			return;
		}
		ready = true;
		if (onReadyListener != null) {
			onReadyListener.onReady();
		}
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(1500);
		animator.addUpdateListener(a -> {
			phase = (float) a.getAnimatedValue();
			invalidate();
		});
		// Only a listener set before the first layout gets attached to the animation.
		if (animationListener != null) {
			animator.addListener(animationListener);
		}
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (svg == null) {
			return;
		}
		// For example, phase 0.5 draws at 0.8 scale with alpha 127, and phase 1 gives full size
		// and alpha 255.
		float scale = 0.6f + 0.4f * phase;
		canvas.save();
		canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
		canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (255 * phase));
		svg.renderToCanvas(canvas, new RectF(0, 0, getWidth(), getHeight()));
		// The two restores undo the alpha layer and then the scale save, in reverse order.
		canvas.restore();
		canvas.restore();
	}
}
