/*
 * Renders a caller-supplied Vector of Book.TxtLine entries instead of the TextView's own text.
 * setData stores the list and schedules a redraw, and onDraw paints each line with the view's
 * paint, spacing baselines by line height plus an extra gap.
 */
package com.book.sys;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.book.data.Book;

import java.util.Vector;

public class CustomTextView extends TextView {

	private Vector mList;
	private int lineSpace=0;
	private boolean mAutoScroll=false;
	
	public CustomTextView(Context context) {
		super(context);
		init();
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){

	}
	
	public void setTxtColor(int color){
		this.setTextColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {	
		// super.onDraw is skipped, so the widget's normal text never appears.
		if(mList!=null){
			for(int i=0;i<mList.size();i++){
				canvas.drawText(((Book.TxtLine)mList.get(i)).lineString, getPaddingLeft(),(getPaddingTop()-getPaint().ascent())+(getLineHeight()+lineSpace)*i,getPaint());
			}
		}
	}
	
	public void setAutoReader(boolean mAutoScroll){
		this.mAutoScroll=mAutoScroll;
	}
	
	public void setData(Vector list){
		if(list!=null){
			if(this.mList!=null){
				// The view owns the list: the previous vector is emptied for any other holder. A
				// null list leaves everything unchanged.
				this.mList.clear();
				this.mList=null;
			}
			this.mList=list;
			this.postInvalidate();
		}
	}
	
	public void setData(Vector list,int lineSpace){
		if(list!=null){
			if(this.mList!=null){
				this.mList.clear();
				this.mList=null;
			}
			this.mList=list;
			this.lineSpace=lineSpace;
			this.postInvalidate();
		}
	}
	
	public void setLineSpace(int lineSpace){
		// No invalidate here, so the new gap shows on the next redraw.
		this.lineSpace=lineSpace;
	}
	
	public int getLineSpace(){
		return lineSpace;
	}
	
}
