/*
 * Caches a book's chapters on the device in the background and reports progress by broadcast and
 * by a status bar notification. Each start request names a book: on a cmwap connection a downTask
 * thread follows the chapter chain one chapter at a time; otherwise a downChapter thread loads the
 * book's chapter id list and posts it to the handler, which runs wifiDown on the single download
 * thread. wifiDown fetches chapters with Download threads in batches of five, sharing the Chapter
 * map and the per-book total and current counters with them. Both paths record cached chapters in
 * the bookdown table. When the end of the book is reached or every chapter is cached, they mark
 * the book complete and broadcast a hint.
 */
package com.book.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.book.data.Book;
import com.book.data.DataProvider;
import com.book.util.Data;
import com.book.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookDownloaderService extends Service {

	/**
	 * Used as a set of book ids whose download is running; onStart ignores a request for a book
	 * found here.
	 */
	private ConcurrentHashMap<Integer, Integer> IDs = new ConcurrentHashMap<Integer, Integer>();
	/**
	 * Comma-separated chapter id list per book, filled by downChapter and read by wifiDown.
	 */
	private HashMap<Integer, String> allIDs = new HashMap<Integer, String>();
	private HashMap<Long, Chapter> mChapter = new HashMap<Long, Chapter>();
	/**
	 * mTotal and mCurrent hold chapter count and chapters finished per book; Download threads
	 * update them while holding the lock of mCurrent.
	 */
	private HashMap<Integer, Integer> mTotal = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> mCurrent = new HashMap<Integer, Integer>();
	/**
	 * Book titles from start requests, shown in the progress notification.
	 */
	private HashMap<Integer, String> mTitle = new HashMap<Integer, String>();

	private static final int MSG_CHAPTER = 1;

	public NotificationManager mNotificationMgr;

	Context mContext;
	private CountDownLatch threadSignal;
	private ExecutorService mDownThread = Executors.newSingleThreadExecutor();
	/**
	 * Built without a looper argument, so it is bound to the looper of the thread that constructs
	 * the service, and messages are handled there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHAPTER:
				final String bookId = msg.obj.toString();
				// wifiDown waits for each batch, so it runs on the download thread, one book at a
				// time, and not on the main thread.
				mDownThread.execute(new Runnable() {
					public void run() {
						wifiDown(Integer.parseInt(bookId));
					}
				});
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void doStop() {
		stopSelf();
	}

	/**
	 * Loads the book's chapter ids off the main thread, creates one incomplete Chapter per id,
	 * then asks the handler to start wifiDown.
	 */
	class downChapter extends Thread {
		private int mBookID;

		public downChapter(int bookID) {
			mBookID = bookID;
		}

		public void run() {
			Data d = new Data();
			String allIDs = d
					.getAllChapterID(getApplicationContext(), mBookID);
			if (allIDs == null || allIDs.length() <= 0) {
				// stop 2 reports that the book has no chapter list (wifiDown sends it too when a
				// chapter is left uncached). Elsewhere, 0 means progress and 1 means finished or
				// aborted.
				sendBoardReciver(mBookID, 0, 0, 2);
				return;
			}

			BookDownloaderService.this.allIDs.put(mBookID, allIDs);
			String[] all = allIDs.split(",");
			for (int i = 0; i < all.length; i++) {
				// The map key holds the book id in its upper 32 bits and the chapter id in the lower
				// ones; wifiDown builds the key the same way and must keep matching it.
				Long key = ((long) mBookID << 32) + Integer.parseInt(all[i]);
				Chapter chapter = new Chapter(mBookID, Integer
						.parseInt(all[i]), false);
				mChapter.put(key, chapter);
			}
			// The handler hands wifiDown to the download thread.
			Message m = new Message();
			m.what = MSG_CHAPTER;
			m.obj = mBookID;
			mHandler.sendMessage(m);
		}
	}

	/**
	 * Per-chapter state shared between wifiDown and its Download threads; mComplete is set once
	 * the chapter file exists or was just fetched.
	 */
	class Chapter {
		private int mBookID, mChapterID;
		private boolean mComplete = false;

		public Chapter(int bookID, int chapterID, boolean complete) {
			mBookID = bookID;
			mChapterID = chapterID;
			mComplete = complete;
		}

		public void setComplete(boolean complete) {
			mComplete = complete;
		}

		public boolean getComplete() {
			return mComplete;
		}
	}

	/**
	 * Caches one chapter unless its file is already present, then advances the book's progress and
	 * counts down the batch latch so wifiDown can go on.
	 */
	class Download extends Thread {
		private Chapter mChapter;
		private boolean mUpdate;
		private CountDownLatch mCount;

		public Download(Chapter chapter, boolean update, CountDownLatch count) {
			mChapter = chapter;
			mUpdate = update;
			mCount = count;
		}

		public void run() {
			if (mChapter != null) {
				String path = Util.getChapterPath(mChapter.mBookID,
						mChapter.mChapterID);
				File f = new File(path);
				if (!f.exists()) {
					Data data = new Data();
					Book.ReadRecent r = data.getAllBookContent(getApplicationContext(),
							mChapter.mChapterID, mChapter.mBookID, mUpdate);
					// A null result leaves the chapter incomplete, so wifiDown later reports stop
					// 2 for the book.
					if (r != null) {
						if (r.BookState != null && r.BookState.equals("1"))
							data.backDownBookImage(getApplicationContext(),
									r.Content, mChapter.mBookID + "");
						mChapter.setComplete(true);
						// Inserts a bookdown row with down set when none exists; an existing row
						// is left as it is.
						isDown(mChapter.mBookID, mChapter.mChapterID, true);
					}
				} else
					mChapter.setComplete(true);

				// Download threads share these per-book counters, one at a time. With total 12 and
				// current 11, this reports 12 of 12 with stop 0. Chapters whose file already exists
				// still advance the count.
				synchronized (mCurrent) {
					Integer t = mTotal.get(mChapter.mBookID);
					Integer c = mCurrent.get(mChapter.mBookID);
					if (t > 0 && c < t) {
						sendBoardReciver(mChapter.mBookID, t, c + 1, 0);
						setNotifyItem(mChapter.mBookID, t, c + 1);
						mCurrent.put(mChapter.mBookID, c + 1);
					} else
						sendBoardReciver(mChapter.mBookID, t, c, 1);
				}

				// Counted down whether or not the fetch succeeded, so the batch wait in wifiDown
				// is not held up by a failed chapter.
				if (mCount != null)
					mCount.countDown();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Replaces the process-wide handler for uncaught exceptions on every thread, not just this
		// service's threads.
		Thread.setDefaultUncaughtExceptionHandler(new com.book.util.UncaughtExceptionHandler(this));
		mContext = this;
		mNotificationMgr = (NotificationManager) mContext
				.getSystemService(mContext.NOTIFICATION_SERVICE);
		// Clears notifications left from an earlier run of the service.
		mNotificationMgr.cancelAll();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Already queued wifiDown runs still finish; new ones are no longer accepted.
		mDownThread.shutdown();
	}

	@Override
	public void onStart(Intent intent, int starId) {
		super.onStart(intent, starId);
		// A missing bookid extra reads as 0 and the request is dropped below. A nonzero hint means
		// the book is already known to be complete, so downTask does not mark it again.
		int book_id = intent.getIntExtra("bookid", 0);
		int total = intent.getIntExtra("total", 0);
		int complete = intent.getIntExtra("hint", 0);

		String title = intent.getStringExtra("title");
		if (book_id <= 0)
			return;
		if (title != null && title.length() > 0)
			mTitle.put(book_id, title);

		boolean isWifi = ((application) getApplication()).isWiFi();// 是否是wifi
		boolean isCmwap = ((application) getApplication()).isCmwap();// 是否是cmwap
		if (IDs.get(book_id) == null) {
			// The downTask constructor starts the thread itself, so no reference is kept. Off
			// cmwap, a request whose hint is nonzero starts nothing.
			if (isCmwap)
				new downTask(getApplicationContext(), book_id, isWifi, total,
							complete);

			else if (complete == 0) {
				new downChapter(book_id).start();
			}
		}
	}

	/**
	 * Walks a book chapter by chapter, each fetched result giving the next chapter id. It stops at
	 * the end of the book, after five chapters while on cmwap, or on lost network or repeated
	 * failures.
	 */
	class downTask extends Thread {
		private Context mContext;
		private int mBookID;
		private DataProvider db;
		private boolean first = true;
		private boolean mWifi = false;
		private int lastID = 0;
		/**
		 * mCount counts chapters fetched by this task. tryCount counts failed fetches per chapter
		 * id.
		 */
		private int mTotal = 0, mCount, mComplete = 0;
		private HashMap<Integer, Integer> tryCount = new HashMap<Integer, Integer>();

		public downTask(Context context, int bookId, boolean wifi, int total,
				int complete) {
			mContext = context;
			db = DataProvider.getInstance(mContext);
			mBookID = bookId;
			mWifi = wifi;
			// Registered before start so a second request for the same book is skipped while this
			// task runs.
			IDs.put(bookId, bookId);
			mTotal = total;
			mComplete = complete;
			start();
		}

		public void run() {

			Book.ReadRecent r = db.getRecent(mBookID);
			if (r != null) {
				if (!mWifi) {
					// checkTop5 returns true when every chapter, or the next one, is already
					// recorded. Otherwise it leaves lastID set to the last recorded chapter, so it
					// must run before lastID is read. On wifi it is never called, so lastID stays 0.
					if (checkTop5(mBookID, r.NextChapterID, mTotal))
						IDs.remove(mBookID);
					else {
						if (lastID > 0)
							downBook1(mBookID, lastID, first);
						else
							downBook1(mBookID, r.NextChapterID, first);
					}
				} else {
					if (lastID > 0)
						downBook1(mBookID, lastID, first);
					else
						downBook1(mBookID, r.NextChapterID, first);
				}
			} else
				IDs.remove(mBookID);
		}

		/**
		 * Each loop pass sleeps 500 ms, then either moves on to the next chapter, ends, or retries
		 * the same chapter after a failed fetch. The unread branch marks each fetched chapter
		 * downloaded with updateDown; the branch for chapters already marked just follows the
		 * chain.
		 */
		synchronized void downBook1(int bookId, int chapterId, boolean first) {
			while (bookId > 0 && chapterId > 0) {
				try {
					sleep(500);
				} catch (Exception e) {
					Log.e("Down", e.toString());
				}
				if (mCount >= 5
						&& application.getInstance().isCmwap()) {
					IDs.remove(bookId);
					doStop();
					break;
				}
				Data data = new Data();
				// With false, a chapter that has no bookdown row gets one with down unset, and the
				// call returns false.
				if (!isDown(bookId, chapterId, false)) {
					if (application.getInstance().isNetworkUp() == false) {
						doStop();
						return;
					}

					// On cmwap a chapter already cached locally only gets its row marked, and then
					// the task and the service stop.
					if (application.getInstance().isCmwap()
							&& data.isExistLocal(mContext, chapterId,
									bookId)) {
						updateDown(bookId, chapterId);
						IDs.remove(bookId);
						doStop();
						return;
					}

					Book.ReadRecent r = data.getAllBookContent(mContext,
							chapterId, bookId, false);
					if (r != null && r.BookID > 0 && r.NextChapterID > 0) {
						if (r.BookState != null && r.BookState.equals("1"))
							data.backDownBookImage(mContext, r.Content, ""
									+ bookId);
						mCount++;
						updateDown(bookId, chapterId);
						bookId = r.BookID;
						chapterId = r.NextChapterID;
					} else if (r != null && r.BookID > 0 && r.NextChapterID == 0) {
						if (mComplete == 0) {
							db.updateComplete(bookId);
							sendBoardReciver(0);
							Log.d("Down", "book complete");
						}
						return;
					} else {
						// Retry limit: the first failure stores 1 and the sixth stores 6, so the
						// seventh failure on the same chapter stops the service. The branch for
						// chapters already marked allows up to the twelfth failure.
						Integer t = tryCount.get(chapterId);
						if (t == null) {
							tryCount.put(chapterId, 1);
						}else if(t > 5){
							doStop();
							return;
						}else
							tryCount.put(chapterId, t+1);
					}
				} else {
					Book.ReadRecent r = data.getAllBookContent(mContext,
							chapterId, bookId, false);
					if (r != null && r.BookID > 0 && r.NextChapterID > 0) {
						if (r.BookState != null && r.BookState.equals("1"))
							data.backDownBookImage(mContext, r.Content, ""
									+ bookId);
						mCount++;
						bookId = r.BookID;
						chapterId = r.NextChapterID;
					} else if (r != null && r.BookID > 0 && r.NextChapterID == 0) {
						if (mComplete == 0) {
							db.updateComplete(bookId);
							sendBoardReciver(0);
							Log.d("Down", "book complete");
						}
						return;
					} else {
						Integer t = tryCount.get(chapterId);
						if (t == null) {
							tryCount.put(chapterId, 1);
						}else if(t > 10){
							doStop();
							return;
						}else
							tryCount.put(chapterId, t+1);
					}
				}
			}
		}

		/**
		 * Sets down to 1 in the bookdown row of this book and chapter.
		 * DatabaseUtils.appendValueToSql escapes the ids into the where clause.
		 */
		void updateDown(int book_id, int chapter_id) {
			if (db == null)
				db = DataProvider.getInstance(mContext);
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("book_id").append(" = ");
			DatabaseUtils.appendValueToSql(whereClause, book_id);
			whereClause.append(" and ").append("chapter_id").append(
					"=");
			DatabaseUtils.appendValueToSql(whereClause, chapter_id);
			if (whereClause != null && whereClause.length() != 0) {
				ContentValues values = new ContentValues();
				values.put("down", 1);
				db.updateData("bookdown", values, whereClause
						.toString(), null);
			}
		}

		/**
		 * Reads every bookdown row of the book. More than four rows clear first, and a row count
		 * equal to total ends the task as complete. Otherwise it reports whether chapter_id has a
		 * row and leaves lastID at the chapter id of the last row returned. For example, with
		 * total 20 and rows for chapters 1 to 7, it returns false and lastID becomes 7.
		 */
		boolean checkTop5(int book_id, int chapter_id, int total) {
			boolean contain = false;
			if (db == null)
				db = DataProvider.getInstance(mContext);
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("book_id").append(" = ");
			DatabaseUtils.appendValueToSql(whereClause, book_id);
			if (whereClause != null && whereClause.length() != 0) {
				Cursor cursor = null;
				try {
					cursor = db.getData("bookdown", new String[] {
							"chapter_id" }, whereClause
							.toString(), null, null);
					if (cursor != null && cursor.getCount() > 4) {
						first = false;
						if (total > 0 && cursor.getCount() == total) {
							if (mComplete == 0) {
								db.updateComplete(book_id);
								sendBoardReciver(0);
								Log.d("Down", "book complete");
							}
							return true;
						}
					}
					// remember the last recorded chapter so downloading resumes from it
					while (cursor != null && cursor.moveToNext()) {
						if (cursor.getInt(0) == chapter_id)
							contain = true;
						lastID = cursor.getInt(0);
					}
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
			return contain;
		}
	}

	/**
	 * Returns whether the bookdown row of this chapter has down equal to 1. When there is no row,
	 * it inserts one, with down set only if isDown is true, and returns false even then.
	 */
	boolean isDown(int book_id, int chapter_id, boolean isDown) {
		DataProvider _dp = DataProvider.getInstance(getApplicationContext());
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("book_id").append(" = ");
		DatabaseUtils.appendValueToSql(whereClause, book_id);
		whereClause.append(" and ").append("chapter_id").append("=");
		DatabaseUtils.appendValueToSql(whereClause, chapter_id);
		if (whereClause != null && whereClause.length() != 0) {
			Cursor cursor = null;
			try {
				// The single projection entry lists four columns, so index 3 below is the down
				// column.
				cursor = _dp
						.getData("bookdown",
								new String[] { "_id" + ","
										+ "book_id" + ","
										+ "chapter_id" + ","
										+ "down" }, whereClause
										.toString(), null, null);
				if (cursor != null && cursor.getCount() > 0
						&& cursor.moveToFirst()) {
					if (cursor.getInt(3) == 1)
						return true;
					else
						return false;
				} else {
					ContentValues values = new ContentValues();
					values.put("book_id", book_id);
					values.put("chapter_id", chapter_id);
					if (isDown)
						values.put("down", 1);
					_dp.insertData("bookdown", "chapter_id",
							values);
					return false;
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return false;
	}

	/**
	 * Broadcast on the hint action; every call here passes type 0, after a book is marked
	 * complete.
	 */
	void sendBoardReciver(int type) {
		Intent i = new Intent();
		i.putExtra("type", type);
		i.setAction("com.book.ui.hint");
		sendBroadcast(i);
	}

	/**
	 * Progress broadcast on the down_cache action.
	 */
	void sendBoardReciver(int book_id, int total, int current, int stop) {
		Intent i = new Intent();
		i.putExtra("bookid", book_id);
		i.putExtra("total", total);
		i.putExtra("current", current);
		i.putExtra("stop", stop);
		i.setAction("com.book.ui.down_cache");
		sendBroadcast(i);
	}

	private void wifiDown(int bookID) {
		// Stays registered until the batches finish, including the wait for the last batch.
		IDs.put(bookID, bookID);
		String chapterIds = allIDs.get(bookID);
		if (chapterIds == null || chapterIds.length() <= 0)
			return;
		String[] all = chapterIds.split(",");
		int total = all.length;
		int current = 0;

		mTotal.put(bookID, total);
		mCurrent.put(bookID, current);
		// download chapters in batches of five threads
		for (int i = 0; i < total;) {
			if (((application) mContext.getApplicationContext())
					.isNetworkUp() == false) {
				// Lost network and a cmwap connection both end the batches with stop 1.
				sendBoardReciver(bookID, 0, 0, 1);
				break;
			}
			if (((application) mContext.getApplicationContext())
					.isCmwap()) {
				sendBoardReciver(bookID, 0, 0, 1);
				break;
			}
			// Each batch starts at most five Download threads and waits for them before the next
			// batch. With 12 chapters the batches are 5, 5 and 2; the loop leaves once i reaches
			// total, and the final batch is awaited after it.
			threadSignal = new CountDownLatch(Math.min(5, total - i));
			for (int j = 0; j < 5 && i < total; j++) {
				Long item = ((long) bookID << 32) + Integer.parseInt(all[i]);
				Chapter chapter = mChapter.get(item);
				if (chapter != null)
					new Download(chapter, false, threadSignal).start();
				else
					mChapter.remove(item);
				i++;
			}
			if (i == total)
				break;

			try {
				// An interrupt only logs, and the next batch starts without waiting further.
				threadSignal.await();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		try {
			if (threadSignal != null)
				threadSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		IDs.remove(bookID);
		// Only a book whose every chapter is cached is marked complete.
		for (int i = 0; i < total; i++) {
			Chapter chapter = mChapter.get(((long) bookID << 32) + Integer.parseInt(all[i]));
			if (chapter == null || !chapter.getComplete()) {
				// Reports how far the counters got, so a listener can tell a partial cache from a
				// full one.
				sendBoardReciver(bookID, total, mCurrent.get(bookID), 2);
				return;
			}
		}
		try {
			DataProvider db = DataProvider.getInstance(getApplicationContext());
			db.updateComplete(bookID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendBoardReciver(0);
	}

	/**
	 * Each update posts a new notification under the book id, replacing that book's previous one,
	 * so each book shows at most one progress entry.
	 */
	void setNotifyItem(int bookId, int size, int count) {
		Notification notification = new Notification();
		notification.icon = R.drawable.stat_sys_download;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		RemoteViews contentView = new RemoteViews("com.book.ui",
				R.layout.status_bar_ongoing_event_progress_bar);
		String title = mTitle.get(bookId);
		if (title != null && title.length() > 0)
			contentView.setTextViewText(R.id.title, title);
		contentView.setProgressBar(R.id.progressbar, size, count, false);
		contentView.setTextViewText(R.id.item_title, getDownloadingText(
				size, count));
		contentView.setImageViewResource(R.id.book_icon,
				R.drawable.stat_sys_download);
		notification.contentView = contentView;
		// Tapping the entry sends a broadcast to KillerCallback carrying the book id.
		Intent intent = new Intent("android.intent.action.DOWNLOAD_HIDE");
		intent.setClassName("com.book.ui", KillerCallback.class
				.getName());
		intent.putExtra("bookid", bookId);
		notification.contentIntent = PendingIntent.getBroadcast(mContext,
				0 /* no requestCode */, intent, 0 /* no flags */);
		mNotificationMgr.notify(bookId, notification);
	}

	/**
	 * Integer percent of count over size; for example, 3 of 12 gives 300 / 12 = 25, shown as 25%.
	 * A size of zero or less gives an empty string rather than dividing by zero.
	 */
	private String getDownloadingText(long totalBytes, long currentBytes) {
		if (totalBytes <= 0) {
			return "";
		}
		long progress = currentBytes * 100 / totalBytes;
		StringBuilder sb = new StringBuilder();
		sb.append(progress);
		sb.append('%');
		return sb.toString();
	}
}
