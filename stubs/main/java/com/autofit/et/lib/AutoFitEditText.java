// Stand-in for com.autofit.et.lib.AutoFitEditText (library not served): an EditText whose text shrinks to fit its width.
package com.autofit.et.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.HashMap;

public class AutoFitEditText extends AppCompatEditText {
	public float maxTextSize;
	public float minTextSize;
	public boolean enableSizeCache = true;
	public HashMap<String, Float> sizeCache = new HashMap<String, Float>();

	public AutoFitEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		minTextSize = maxTextSize;
	}

	public void setEnableSizeCache(boolean enable) {
		enableSizeCache = enable;
		sizeCache.clear();
	}

	// in sp
	public void setMinTextSize(float size) {
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
		fit();
	}

	public void fit() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (width <= 0 || maxTextSize == 0)
			return;
		String text = getText().toString();
		Float size = enableSizeCache ? sizeCache.get(text + "@" + width) : null;
		if (size == null) {
			size = maxTextSize;
			getPaint().setTextSize(size);
			while (size > minTextSize && getPaint().measureText(text) > width) {
				size = Math.max(minTextSize, size - 1);
				getPaint().setTextSize(size);
			}
			if (enableSizeCache)
				sizeCache.put(text + "@" + width, size);
		}
		if (size != getTextSize())
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}
}
