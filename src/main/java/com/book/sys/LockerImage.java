/*
 * ImageView that animates an arrow bitmap sliding right over its image, vertically centred. Each
 * onDraw draws the arrow and queues a Handler message 10 ms later. That message advances the
 * offset and invalidates, which triggers the next onDraw, so the loop runs while mFlash is true.
 */
package com.book.sys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.book.ui.R;

public class LockerImage extends ImageView {
	private Paint mPaint;
	private Bitmap arrow;
	private int marginLeft = 15;
	private boolean mFlash = true;

	public LockerImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LockerImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Current arrow offset in pixels from marginLeft, changed only by the handler.
	 */
	private int left = 0;

	public LockerImage(Context context) {
		super(context);
		init();
	}

	void init() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow,
				options);
		mPaint = new Paint();
		mPaint.setAlpha(180);
		// Replaces the default of 15 with the page_padding_bottom dimension.
		marginLeft = getResources().getDimensionPixelSize(
				R.dimen.page_padding_bottom);
	}

	// Advances the arrow offset and redraws, cycling back after 20 steps
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once left passes 20 it resets to 0 and is incremented at once, so after the first
			// cycle it runs 1 through 21.
			if (left > 20)
				left = 0;
			left++;
			invalidate();
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mFlash) {
			canvas.drawBitmap(arrow, marginLeft + left, (this
					.getMeasuredHeight() - arrow.getHeight()) / 2, mPaint);
			// Each draw schedules the next step, so setFlash(false) stops the loop. A message
			// already queued still causes one more redraw.
			mHandler.sendEmptyMessageDelayed(1, 10);
		}
	}

	public void setFlash(boolean flash) {
		this.mFlash = flash;
	}
}
