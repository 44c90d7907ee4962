/*
 * View that draws a faint black outline around its own area, using a stroke paint with alpha 50.
 */
package com.book.sys;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class LightView extends View {
	private Paint mPaint;

	public LightView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LightView(Context context) {
		super(context);
		init();
	}

	void init() {
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
		mPaint.setAlpha(50);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Clip bounds have exclusive right and bottom edges. Pulling both in by two pixels keeps
		// the stroked outline inside the view: a clip of 0 to 100 draws its right edge at 98.
		Rect r = canvas.getClipBounds();
		r.bottom--;
		r.bottom--;
		r.right--;
		r.right--;
		canvas.drawRect(r, mPaint);
	}

}
