/*
 * Draws a small circular progress indicator: a grey disc under a dark pie wedge whose sweep shows
 * the ratio given to setProgress. The diameter comes from a dimension resource, not from the
 * view's measured bounds.
 */
package com.book.sys;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.book.ui.R;

/**
 * 圆形进度视图
 */
public class CirView extends View{

	private Paint mProgressPaint;
	private Paint mTrackPaint;
	private RectF mRectF;
	/**
	 * Sweep in degrees, 0 to 360. Starting at 1 shows a thin sliver before any progress is set.
	 */
	private int mAngle=1;
	private int mSize=16; 
	
	public CirView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSize=context.getResources().getDimensionPixelOffset(R.dimen.down_cache_size);
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mProgressPaint.setColor(Color.parseColor("#35281f"));
        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mTrackPaint.setColor(Color.parseColor("#787878"));
        mRectF =new RectF(0,0,mSize,mSize);
    }

    public CirView(Context context) {
        this(context, null);
    }

    public CirView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(mSize/2, mSize/2, mSize/2, mTrackPaint);
		// The wedge starts at 3 o'clock and runs clockwise over a disc that fills the same square.
		canvas.drawArc(mRectF, 0, mAngle, true, mProgressPaint);
	}
	
	public void setColor(int color){
		mProgressPaint.setColor(color);
	}
	
	public void setProgress(int all,int pos){
		if(pos<=all){
			// Integer math, so all 4 and pos 1 gives 90. all must be nonzero or this division
			// throws.
			mAngle=pos*360/all;
		}else{
			mAngle=360;
		}
		this.postInvalidate();
	}
}
