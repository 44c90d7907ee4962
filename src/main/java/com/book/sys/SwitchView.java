/*
 * A horizontal pager that lays its children side by side, each measured with the pager's own
 * specs, and scrolls them by dragging. Once horizontal travel passes the touch slop,
 * onInterceptTouchEvent takes the gesture, and onTouchEvent scrolls within the children's span. On
 * release it snaps to a neighbour by fling velocity or to the nearest screen, with the Scroller
 * animating and computeScroll applying each frame. Each snap also checks a menu item on whichever
 * host was registered last by setBook, setRank or setBookClass. For type 1 or 2, or for screens 0
 * and 1, that host must be set before the first snap.
 */
package com.book.sys;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.book.ui.BookClass;
import com.book.ui.R;
import com.book.ui.Ranking;
import com.book.ui.SearchBook;

public class SwitchView extends ViewGroup {
	private static final String LOG_TAG = "DragableSpace";

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private float mLastMotionX;
	/**
	 * Cached scroll offset, refreshed after every touch event and every scroller frame; the snap
	 * and clamp math reads it.
	 */
	private int mScrollX = 0;
	private int mCurrentScreen = 0;
	/**
	 * Used both as the tracker unit (1000 ms, so pixels per second) and as the fling threshold of
	 * 1000 px/s.
	 */
	private static final int SNAP_VELOCITY = 1000;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop = 0;

	/**
	 * 切换屏幕时同步选中项的页面类型: 1 搜索, 2 排行, 3 分类
	 */
	private int type = 1;
	private SearchBook mBook;
	private Ranking mRanking;
	private BookClass mBookClass;

	public SwitchView(Context context) {
		super(context);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.BookScreenDefault);
		// The first attribute of BookScreenDefault gives the starting screen (0 if absent);
		// onMeasure scrolls to it.
		mCurrentScreen = a.getInteger(0, 0);
		a.recycle();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		final int action = ev.getAction();
		// Once dragging has begun, every move is taken without checking the slop again.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

		final float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			// A down during an unfinished snap is taken at once, so the user can catch the moving
			// pager.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;

		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			boolean xMoved = xDiff > mTouchSlop;

			if (xMoved) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}

			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		// Returning true sends a cancel to the touched child and routes the rest of the gesture to
		// onTouchEvent.
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		if (direction == View.FOCUS_LEFT) {
			if (mCurrentScreen > 0) {
				snapToScreen(mCurrentScreen - 1);
				return true;
			}
		} else if (direction == View.FOCUS_RIGHT) {
			if (mCurrentScreen < getChildCount() - 1) {
				snapToScreen(mCurrentScreen + 1);
				return true;
			}
		}
		return super.dispatchUnhandledMove(focused, direction);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mVelocityTracker == null) {
			// Created lazily for each gesture and recycled on release.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;

		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves left, which scrolls the content toward later screens.
			int deltaX = (int) (mLastMotionX - x);

			mLastMotionX = x;

			if (deltaX < 0) {
				if (mScrollX > 0) {
					// Clamped at 0: with mScrollX 30 and deltaX -50 it scrolls by only -30.
					scrollBy(Math.max(-mScrollX, deltaX), 0);
				}
			} else if (deltaX > 0) {
				// Room left before the last child's right edge reaches the view's right edge.
				// Example: three 480-wide children, scroll 900, width 480 leaves 60.
				final int availableToScroll = getChildAt(getChildCount() - 1)
						.getRight()
						- mScrollX - getWidth();

				if (availableToScroll > 0) {
					scrollBy(Math.min(availableToScroll, deltaX), 0);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(SNAP_VELOCITY);
			int velocityX = (int) velocityTracker.getXVelocity();

			// A positive velocity means the finger moves right, so it goes to the previous screen.
			if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {

				snapToScreen(mCurrentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY
					&& mCurrentScreen < getChildCount() - 1) {

				snapToScreen(mCurrentScreen + 1);
			} else {
				snapToDestination();
			}

			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}

			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		mScrollX = getScrollX();
		return true;

	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Rounds to the nearest screen: width 480 with scroll 250 gives (250+240)/480 = 1, and
		// scroll 230 gives 0.
		final int whichScreen = (mScrollX + (screenWidth / 2)) / screenWidth;

		snapToScreen(whichScreen);
	}

	public void snapToScreen(int whichScreen) {
		mCurrentScreen = whichScreen;
		checkRadio(mCurrentScreen);
		final int newX = mCurrentScreen * getWidth();
		final int delta = newX - mScrollX;
		// Two milliseconds per pixel: one full 480 px screen takes 960 ms.
		mScroller.startScroll(mScrollX, 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	public void setToScreen(int whichScreen) {
		mCurrentScreen = whichScreen;
		final int newX = mCurrentScreen * getWidth();
		// A zero-distance scroll parks the scroller at newX, so the next computeScroll jumps there
		// without animation and without checking a menu item.
		mScroller.startScroll(newX, 0, 0, 0, 10);
		invalidate();

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		final int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			// GONE children take no horizontal space.
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child
						.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}

		// Keeps the current screen in view after each measure pass.
		scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mScrollX = mScroller.getCurrX();
			scrollTo(mScrollX, 0);
			postInvalidate();
		}
	}

	public boolean snapNext() {
		boolean snapped = false;
		if (mCurrentScreen < getChildCount() - 1) {
			snapToScreen(mCurrentScreen + 1);
			snapped = true;
		}
		return snapped;
	}

	public boolean snapPrev() {
		boolean snapped = false;
		if (mCurrentScreen > 0) {
			snapToScreen(mCurrentScreen - 1);
			snapped = true;
		}
		return snapped;
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public void setBook(SearchBook mBook) {
		this.type = 1;
		this.mBook = mBook;
	}

	public void setRank(Ranking mRanking) {
		this.type = 2;
		this.mRanking = mRanking;
	}

	public void setBookClass(BookClass mBookClass) {
		this.type = 3;
		this.mBookClass = mBookClass;
	}

	/**
	 * Maps screen 0, 1 or 2 to menu items 1, 2 or 3 on the registered host; other indices check
	 * nothing.
	 */
	private void checkRadio(int cur) {
		switch (cur) {
		case 0:
			if (type == 1) {
				mBook.setCheck(R.id.book_menu_item_1);
			} else if (type == 2) {
				mRanking.setCheck(R.id.book_menu_item_1);
			} else if (type == 3) {
				mBookClass.setCheck(R.id.book_menu_item_1);
			}
			break;
		case 1:
			if (type == 1) {
				mBook.setCheck(R.id.book_menu_item_2);
			} else if (type == 2) {
				mRanking.setCheck(R.id.book_menu_item_2);
			} else if (type == 3) {
				mBookClass.setCheck(R.id.book_menu_item_2);
			}
			break;
		case 2:
			if (type == 1) {
				mBook.setCheck(R.id.book_menu_item_3);
			} else if (type == 2) {
				mRanking.setCheck(R.id.book_menu_item_3);

			}
			break;
		}
	}

}
