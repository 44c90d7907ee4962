/*
 * TextView that draws bold black text with a white shadow and shows an integer as a percentage.
 */
package com.book.sys;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class LightText extends TextView {

	public LightText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LightText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LightText(Context context) {
		super(context);
		init();
	}

	void init() {
		getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.BLACK);
		setShadowLayer(4, 1, 1, Color.WHITE);
	}

	/**
	 * Values below 1 are shown as 1, so 0 or -5 display "1%" and 57 displays "57%".
	 */
	public void setIntValue(int v) {
		if (v < 1)
			v = 1;
		setText(v + "%");
	}

}
