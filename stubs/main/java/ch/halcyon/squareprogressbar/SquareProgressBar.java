// Stand-in for ch.halcyon.squareprogressbar.SquareProgressBar (library not served): an image framed by a square progress outline.
package ch.halcyon.squareprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

public class SquareProgressBar extends RelativeLayout {
	public ImageView imageView;
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public int progress = 0;
	public boolean opacity = false;
	public boolean fadingOnProgress = false;

	public SquareProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		paint.setStyle(Paint.Style.STROKE);
		setWidth(3);
	}

	public void setImage(int drawable) {
		imageView.setImageResource(drawable);
	}

	public void setImageScaleType(ImageView.ScaleType scaleType) {
		imageView.setScaleType(scaleType);
	}

	public ImageView getImageView() {
		return imageView;
	}

	// colour resource of the outline
	public void setHoloColor(int color) {
		paint.setColor(ContextCompat.getColor(getContext(), color));
		invalidate();
	}

	// outline width in dp; the image keeps clear of it
	public void setWidth(int width) {
		int px = Math.round(width * getResources().getDisplayMetrics().density);
		imageView.setPadding(px, px, px, px);
		paint.setStrokeWidth(px);
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		imageView.setImageAlpha(opacity ? (int) (2.55 * (fadingOnProgress ? 100 - progress : progress)) : 255);
		invalidate();
	}

	// opacity: the image fades in with the progress (or out, with fadingOnProgress)
	public void setOpacity(boolean opacity, boolean fadingOnProgress) {
		this.opacity = opacity;
		this.fadingOnProgress = fadingOnProgress;
		setProgress(progress);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// clockwise from the top centre, as far as the progress goes
		float s = paint.getStrokeWidth() / 2, r = getWidth() - s, b = getHeight() - s, cx = getWidth() / 2f;
		float[] p = {cx, s, r, s, r, b, s, b, s, s, cx, s};
		float left = 2 * (r - s + b - s) * progress / 100f;
		for (int i = 0; i + 3 < p.length && left > 0; i += 2) {
			float len = Math.abs(p[i + 2] - p[i]) + Math.abs(p[i + 3] - p[i + 1]);
			float f = Math.min(1f, left / len);
			canvas.drawLine(p[i], p[i + 1], p[i] + (p[i + 2] - p[i]) * f, p[i + 1] + (p[i + 3] - p[i + 1]) * f, paint);
			left -= len;
		}
	}
}
