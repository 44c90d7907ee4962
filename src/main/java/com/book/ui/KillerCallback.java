package com.book.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reached by a tap on a download's progress notification: hides the notification of the book
 * in the "bookid" extra.
 */
public class KillerCallback extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int bookId = intent.getIntExtra("bookid", 0);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(bookId);
	}
}
