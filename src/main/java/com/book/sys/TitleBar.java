/*
 * A web page title bar, inflated from title_bar, that shows the page title, a load progress bar
 * and a stop/refresh button, and handles its own touches. A down right of the title text presses
 * the button; otherwise it presses the title area and posts a delayed LONG_PRESS message that
 * opens the title's context menu. Moves out of the bar, cancels and releases clear the press and
 * remove that message. Releasing on the button stops or reloads, depending on mInLoad, which
 * setProgress keeps. The hosting context must be the WebPage activity.
 */
package com.book.sys;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.book.ui.R;
import com.book.ui.WebPage;

/**
 * Title bar of the web page. It contains the title, a loading progress
 * bar and a stop/refresh button.
 */
public class TitleBar extends LinearLayout {
    // our private subviews.
    private TextView mTitle;
    private ProgressBar mTitleProgress;
    private ImageView mPageStop;
    private FrameLayout mTitleBar;
    private WebPage mWebPage;
    
    public Drawable mBrowserGo;
    public Drawable mBrowserRefrush;
    public Drawable mBrowserStop;

    /**
     * True while progress is below 100; it decides whether the button stops or reloads.
     */
    private boolean mInLoad;

    private MyHandler mHandler;
    private static int LONG_PRESS = 1;
    
    public TitleBar(Context c) {
        super(c);
        init(c);
    }

    public TitleBar(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    
    void init(Context context) {
        mHandler = new MyHandler();
        LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.title_bar, this); 
        mTitle = (TextView) findViewById(R.id.page_title);
        mTitleBar = (FrameLayout) findViewById(R.id.bar);
        mTitleProgress = (ProgressBar) findViewById(R.id.page_progress);
        mPageStop = (ImageView) findViewById(R.id.page_stop);
         
        // The cast requires the inflating context to be the WebPage activity.
        mWebPage = (WebPage) context;
        Resources resources = context.getResources();
        mBrowserGo = resources.getDrawable(R.drawable.browser_urlbar_go);
        mBrowserRefrush = resources.getDrawable(R.drawable.browser_button_refresh);
        mBrowserStop = resources.getDrawable(R.drawable.browser_button_stop); 
    }

    
    private class MyHandler  extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // It arrives only if no move, cancel or release removed it within the long-press
            // timeout; it clears the press before opening the menu.
            if (msg.what == LONG_PRESS) {
                mTitleBar.setPressed(false);
                mTitle.showContextMenu();
            }
        }
    }

    /** 
     * Handles presses on the title (edit url, long press for context menu)
     * and on the stop/refresh button.
     */
    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        {
            int x = (int) event.getX();
            // Touches right of the title text belong to the stop/refresh button.
            if (x > mTitle.getRight()) {
                mPageStop.setPressed(true);
            } else {
                mTitleBar.setPressed(true);
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(LONG_PRESS),
                        ViewConfiguration.getLongPressTimeout());
                
            } 
            break;
        }
        case MotionEvent.ACTION_MOVE:
        {
            final int slop = ViewConfiguration.get(mWebPage).getScaledTouchSlop(); 
            int y=  (int) event.getY(); 
            // Dragging more than the slop below the bar drops both presses and the pending long
            // press.
            if (y > getHeight() + slop) {
                mTitleBar.setPressed(false);
                mPageStop.setPressed(false);
                mHandler.removeMessages(LONG_PRESS);
            } else { 
                int x = (int) event.getX();
                int urlRight = mTitleBar.getRight();
                // Sliding past the bar's right edge by more than the slop releases the title, and
                // sliding back left of it releases the button.
                if (mTitleBar.isPressed() && x > urlRight + slop) {
                    mTitleBar.setPressed(false);
                    mHandler.removeMessages(LONG_PRESS);
                } else if (mPageStop.isPressed() && x < urlRight - slop) {
                    mPageStop.setPressed(false);
                }
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:
            mPageStop.setPressed(false);
            mTitleBar.setPressed(false);
            mHandler.removeMessages(LONG_PRESS);
            break;
        case MotionEvent.ACTION_UP:
            if (mPageStop.isPressed()) {
                // Stops while loading, otherwise reloads and shows the page URL as the title until
                // a new title is set.
                if (mInLoad) {
                    mWebPage.stopLoading();
                } else {
                    mWebPage.reload(); 
                    setTitle(mWebPage.getWebView().getUrl());
                }
                mPageStop.setPressed(false);
            } else if (mTitleBar.isPressed()) {
                // Removing the message first keeps the context menu from opening after a plain
                // tap.
                mHandler.removeMessages(LONG_PRESS);
                mWebPage.editUrl();
                mTitleBar.setPressed(false);
            } 
            break;
        } 
                
        // Always consumes, so touches on the bar never reach views behind it.
        return true;
    }

    /**
     * Sets up the progress bar.
     */
    public void setProgress(int newProgress) { 
    	// 100 means finished: the button shows refresh, the bar empties and mInLoad clears.
    	if (100 == newProgress) {
            mPageStop.setImageDrawable(mBrowserRefrush);
            mTitleProgress.setProgress(0);
            mInLoad = false;
        } else {
            mPageStop.setImageDrawable(mBrowserStop);
            mTitleProgress.setProgress(newProgress);
            mInLoad = true;
        }
    }

    /**
     * Sets up the title.
     * @param text The text to set as title of the page.
     */
    public void setTitle(String text) {
        mTitle.setText(text);
    }

}
