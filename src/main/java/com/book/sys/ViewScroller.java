/*
 * Lays its children out in a row and moves between them by animating the horizontal scroll. Each
 * child gets the full width but starts one step after the previous one, so neighbours overlap by
 * mRWidth pixels. snapToScreen starts a Scroller, and computeScroll then scrolls to each of its
 * positions and posts another redraw until the animation ends. onLayout puts the scroll back on
 * the current screen at once, so a relayout jumps rather than slides.
 */
package com.book.sys;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Two screens side by side that slide on snapNext and snapPrev. A strip of setRWidth pixels of
 * the first screen's right edge stays in sight on the second.
 */
public class ViewScroller extends ViewGroup {
	private Scroller mScroller;
	private int mCurrentScreen = 0;
	private int mRWidth = 0;

	public ViewScroller(Context context) {
		this(context, null);
	}

	public ViewScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public void setRWidth(int width) {
		mRWidth = width;
		requestLayout();
	}

	/**
	 * The distance between the left edges of neighbouring screens: for example, a width of 480 and
	 * an mRWidth of 80 give 400, so child 1 starts at x 400.
	 */
	private int getStep() {
		return getWidth() - mRWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		// Every child is forced to exactly the parent's width, whatever it asks for.
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, childWidth, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int step = getStep();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * step, 0, i * step + child.getMeasuredWidth(), child.getMeasuredHeight());
		}
		// After a size or mRWidth change, this moves straight to the current screen's new offset.
		scrollTo(mCurrentScreen * step, 0);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	private void snapToScreen(int screen) {
		mCurrentScreen = screen;
		// The delta is measured from the present scroll position, so a snap made mid-animation
		// starts from wherever the view is now.
		int delta = screen * getStep() - getScrollX();
		// The duration in milliseconds is twice the distance in pixels: a 400-pixel step takes 800
		// ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	public boolean snapNext() {
		// The screen count is the child count; at the last screen it returns false and does not
		// move.
		if (mCurrentScreen < getChildCount() - 1) {
			snapToScreen(mCurrentScreen + 1);
			return true;
		}
		return false;
	}

	public boolean snapPrev() {
		if (mCurrentScreen > 0) {
			snapToScreen(mCurrentScreen - 1);
			return true;
		}
		return false;
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}
}
