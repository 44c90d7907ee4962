package com.book.util;

import android.content.Context;
import android.util.Log;

/**
 * Logs a crash under the screen or service that set it, then hands it on to the handler the
 * process had before any of these were set.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static Thread.UncaughtExceptionHandler mSystem;
	private Context mContext;

	public UncaughtExceptionHandler(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (mSystem == null && !(current instanceof UncaughtExceptionHandler))
			mSystem = current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("Crash", mContext.getClass().getSimpleName() + " " + thread.getName(), ex);
		if (mSystem != null)
			mSystem.uncaughtException(thread, ex);
	}
}
