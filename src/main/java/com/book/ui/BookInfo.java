/*
 * Shows a book's cover page for the id passed in the intent. A background task either reuses a
 * stored recent-read record or fetches fresh book detail, then posts a message to a main-thread
 * Handler that fills the text views and cover image. The two fields mInfo and mRecent are written
 * by that background task and read later by the Handler and the click listener. Taps on category,
 * author, latest chapter, read and directory open other screens, preferring mInfo and falling back
 * to mRecent. After fresh detail is shown, the Handler queues a second message that saves it as a
 * recent entry off the UI thread.
 */
package com.book.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.book.data.Book;
import com.book.data.DataProvider;
import com.book.sys.BookImage;
import com.book.util.Data;
import com.book.util.UncaughtExceptionHandler;
import com.book.util.Util;

public class BookInfo extends baseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler for uncaught exceptions, so crashes on any
		// thread reach the handler built from this activity.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_info);
		
		mTitle = (TextView) findViewById(R.id.novel_cover_title);
		mType = (TextView) findViewById(R.id.novel_cover_category);
		mType.setOnClickListener(new mClick());

		mAuthor = (TextView) findViewById(R.id.novel_cover_author);
		mAuthor.setOnClickListener(new mClick());

		mLastDate = (TextView) findViewById(R.id.novel_reader_last_text);

		mBookState = (TextView) findViewById(R.id.novel_reader_state_text);

		mLastChapter = (TextView) findViewById(R.id.novel_cover_latestchapter);
		mLastChapter.setOnClickListener(new mClick());

		mBookInfo = (TextView) findViewById(R.id.novel_cover_shortinfo);

		mImage = (BookImage) findViewById(R.id.novel_cover_image);

		mStart = (Button) findViewById(R.id.novel_cover_read);
		mStart.setOnClickListener(new mClick());

		mDir = (Button) findViewById(R.id.novel_cover_dir);
		mDir.setOnClickListener(new mClick());

		// Category and author get the link colour because both are clickable and open other
		// screens.
		int color = getResources().getColor(R.color.read_book_info_link);
		mType.setTextColor(color);
		mAuthor.setTextColor(color);

		Intent intent = getIntent();
		// A missing extra yields 0, which sends getData down its non-positive branch.
		BookID = intent.getIntExtra("bookid", 0);

		findViewById(R.id.left_bar).setOnClickListener(new mClick());
		findViewById(R.id.right_bar).setBackgroundResource(R.drawable.shift_head_pressed);
		findViewById(R.id.novel_reader_tools).setOnClickListener(new mClick());

		// getData may hit the database or network, so it runs off the UI thread; its results reach
		// the views only through mHandler messages.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				getData(BookID);
				return null;
			}
		}.execute();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * The result is reported only as a Handler message. For a positive id, the recent record is
	 * used only if it has LastReadTime above 0 and a BookState of at least two characters;
	 * otherwise detail is fetched. For example, a record with LastReadTime 0 forces a fetch and
	 * then MSG_LOAD_END or MSG_DATA_ERROR. For an id of 0 or below, only the recent store is
	 * consulted.
	 */
	void getData(int bookid) {

		if (bookid > 0) {
			mRecent = DataProvider.getInstance(this).getRecent(bookid);

			// The null test must come first so the later field reads cannot throw.
			if (mRecent == null || mRecent.LastReadTime <= 0 || mRecent.BookState == null
					|| mRecent.BookState.length() < 2) {
				Data data = new Data();
				mInfo = data.getBookInfoDetail(this, bookid);
				if (mInfo != null) {
					mHandler.sendEmptyMessage(MSG_LOAD_END);
				} else {
					mHandler.sendEmptyMessage(MSG_DATA_ERROR);
				}
			} else {
				mHandler.sendEmptyMessage(MSG_LOAD_DATA);
			}
		} else {
			mRecent = DataProvider.getInstance(this).getRecent(bookid);
			if (mRecent != null) {
				mHandler.sendEmptyMessage(MSG_READ_CARD);
			} else {
				mHandler.sendEmptyMessage(MSG_DATA_ERROR);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reacts only to request code 20 returning RESULT_OK (-1), relabelling the button with id
		// anim_book to show a completed purchase.
		if (20 == requestCode && -1 == resultCode) {
			Button buy = (Button) findViewById(R.id.anim_book);
			buy.setText("购买成功");
		}
	}

	/**
	 * One instance is created per view, which works because it keeps no state. If neither mInfo
	 * nor mRecent is loaded yet, every data-driven tap does nothing.
	 */
	class mClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.novel_cover_category:
				if (mInfo != null && mInfo.ClassName != null) {
					Intent intent = new Intent(BookInfo.this, BookClass.class);
					intent.putExtra("classid", mInfo.ClassID);
					intent.putExtra("classname", mInfo.ClassName);
					startActivity(intent);
					Util.overridePendingTransition(BookInfo.this, R.anim.left_in, R.anim.left_out);
				} else if (mRecent != null) {
					Intent intent = new Intent(BookInfo.this, BookClass.class);
					intent.putExtra("classid", mRecent.ClassID);
					intent.putExtra("classname", mRecent.ClassName);
					startActivity(intent);
					Util.overridePendingTransition(BookInfo.this, R.anim.left_in, R.anim.left_out);
				}
				break;
			case R.id.novel_cover_author:
				if (mInfo != null && mInfo.BookAuthor != null) {
					Intent intent = new Intent(BookInfo.this, SearchResult.class);
					intent.putExtra("words", mInfo.BookAuthor);
					intent.putExtra("author", true);
					startActivity(intent);
					Util.overridePendingTransition(BookInfo.this, R.anim.left_in, R.anim.left_out);
				} else if (mRecent != null) {
					Intent intent = new Intent(BookInfo.this, SearchResult.class);
					intent.putExtra("words", mRecent.AuthorName);
					intent.putExtra("author", true);
					startActivity(intent);
					Util.overridePendingTransition(BookInfo.this, R.anim.left_in, R.anim.left_out);
				}
				break;
			// Only fresh detail carries the latest chapter id, so there is no mRecent fallback
			// here; readnew tells Page to open that chapter.
			case R.id.novel_cover_latestchapter:
				if (mInfo != null && mInfo.BookLastChapterName != null) {
					Intent intent = new Intent(BookInfo.this, Page.class);
					intent.putExtra("bookid", mInfo.BookID);
					intent.putExtra("chapterid", mInfo.BookLastChapterID);
					intent.putExtra("readnew", true);
					startActivity(intent);
					Util.overridePendingTransition(BookInfo.this, R.anim.left_in, R.anim.left_out);
				}
				break;
			case R.id.novel_cover_read:
				if (mInfo != null) {
					Intent intent = new Intent(BookInfo.this, Page.class);
					intent.putExtra("bookid", mInfo.BookID);
					startActivity(intent);
					Util.overridePendingTransition(BookInfo.this, R.anim.left_in, R.anim.left_out);
					// Closing the cover means pressing back from the reader does not return here.
					BookInfo.this.finish();
				} else if (mRecent != null) {
					Intent intent = new Intent(BookInfo.this, Page.class);
					intent.putExtra("bookid", mRecent.BookID);
					startActivity(intent);
					Util.overridePendingTransition(BookInfo.this, R.anim.left_in, R.anim.left_out);
					BookInfo.this.finish();
				}
				break;
			case R.id.novel_cover_dir:
				if (mInfo != null && mInfo.BookName != null) {
					Intent intent = new Intent(BookInfo.this, BookDir.class);
					intent.putExtra("bookid", mInfo.BookID);
					intent.putExtra("bookname", mInfo.BookName);
					startActivity(intent);
					Util.overridePendingTransition(BookInfo.this, R.anim.left_in, R.anim.left_out);
				} else if (mRecent != null) {
					Intent intent = new Intent(BookInfo.this, BookDir.class);
					intent.putExtra("bookid", mRecent.BookID);
					intent.putExtra("bookname", mRecent.BookName);
					startActivity(intent);
					Util.overridePendingTransition(BookInfo.this, R.anim.left_in, R.anim.left_out);
				}
				break;
			case R.id.left_bar:
				startIntent(true);
				break;
			case R.id.novel_reader_tools:
				// Opens without the slide transition and leaves this screen open underneath.
				Intent intent = new Intent(BookInfo.this, BookCorp.class);
				startActivity(intent);
				break;
			}

		}
	}

	/**
	 * Picks BookShift tab 0 for true and tab 1 for false, then closes this screen. In this class
	 * it is only called with true.
	 */
	void startIntent(boolean left) {

		if (left) {
			Intent intent = new Intent(BookInfo.this, BookShift.class);
			intent.putExtra("tab", 0);
			startActivity(intent);
		} else {
			Intent intent = new Intent(BookInfo.this, BookShift.class);
			intent.putExtra("tab", 1);
			startActivity(intent);
		}
		Util.overridePendingTransition(BookInfo.this, R.anim.left_in, R.anim.left_out);
		BookInfo.this.finish();
	}

	/**
	 * Message codes for mHandler; only their distinctness matters.
	 */
	private static final int MSG_LOAD_END = 1;

	private static final int MSG_ADD_RECENT = 2;

	private static final int MSG_READ_CARD = 3;

	private static final int MSG_DATA_ERROR = 4;

	private static final int MSG_LOAD_DATA = 5;

	private TextView mTitle;

	private TextView mType;

	private TextView mAuthor;

	private TextView mLastDate;

	private TextView mBookState;

	private TextView mLastChapter;

	private TextView mBookInfo;

	private BookImage mImage;

	private Button mStart;

	private Button mDir;

	/**
	 * Reads a locally stored cover image; the caller passes a book id.
	 */
	private byte[] getIcon(int chapterid) {
		return DataProvider.getInstance(this).getIcon(chapterid);
	}

	private Book.BookInfo mInfo;

	private Book.ReadRecent mRecent;

	int BookID;

	/**
	 * Created at construction on the main thread, so handleMessage runs on the UI thread and may
	 * touch views that the background task cannot.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_END:
				findViewById(R.id.progressbar).setVisibility(View.GONE);
				if (mInfo != null) {
					mTitle.setText(mInfo.BookName);
					mType.setText(mInfo.ClassName);
					mAuthor.setText(mInfo.BookAuthor);
					mBookState.setText(mInfo.BookState);
					mLastDate.setText(mInfo.BookLastChapterTime);
					mLastChapter.setText(mInfo.BookLastChapterName);
					mBookInfo.setText(mInfo.BookInfo);

					// A stored icon is preferred; the URL is used only when no stored icon exists
					// and the URL is non-empty.
					byte[] icon = getIcon(mInfo.BookID);
					if (icon != null) {
						mImage.setIcon(icon);
					} else if (mInfo.BookPicture != null && mInfo.BookPicture.length() > 0) {
						mImage.setImageUrl(mInfo.BookPicture, mInfo.BookID);
					}
					// Checks the intent's BookID, not mInfo.BookID, to decide on the
					// continue-reading label.
					if (DataProvider.getInstance(BookInfo.this).isReadBook(BookID)) {
						mStart.setText(R.string.novel_cover_continueread);
					}
					findViewById(R.id.body).setVisibility(View.VISIBLE);
					// Posted rather than run inline, so the views are filled before the save is
					// started in its own background task.
					mHandler.sendEmptyMessage(MSG_ADD_RECENT);
				}
				break;
			// Unlike the other load cases, this one sets only non-null fields, never sets the date
			// or latest chapter, and leaves the body's visibility unchanged.
			case MSG_READ_CARD:
				findViewById(R.id.progressbar).setVisibility(View.GONE);
				if (mRecent != null) {

					mTitle.setText(mRecent.BookName);

					if (mRecent.ClassName != null) {
						mType.setText(mRecent.ClassName);
					}
					if (mRecent.AuthorName != null) {
						mAuthor.setText(mRecent.AuthorName);
					}
					if (mRecent.BookState != null) {
						mBookState.setText(mRecent.BookState);
					}
					if (mRecent.BookInfo != null) {
						mBookInfo.setText(mRecent.BookInfo);
					}
					// This case needs a non-empty icon array, whereas MSG_LOAD_DATA accepts any
					// non-null one.
					if (mRecent.Icon != null && mRecent.Icon.length > 0) {
						mImage.setIcon(mRecent.Icon);
					}
					if (DataProvider.getInstance(BookInfo.this).isReadBook(BookID)) {
						mStart.setText(R.string.novel_cover_continueread);
					}
				}
				break;
			case MSG_DATA_ERROR:
				findViewById(R.id.progressbar).setVisibility(View.GONE);
				((application) getApplication()).showError(BookInfo.this);
				break;
			case MSG_ADD_RECENT:
				if (mInfo != null) {
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							DataProvider.getInstance(BookInfo.this).addRecent(mInfo);
							return null;
						}
					}.execute();
				}
				break;
			// Shows the stored record without a network fetch, and does not save it again as a
			// recent entry.
			case MSG_LOAD_DATA:
				findViewById(R.id.progressbar).setVisibility(View.GONE);
				if (mRecent != null) {
					mTitle.setText(mRecent.BookName);
					mType.setText(mRecent.ClassName);
					mAuthor.setText(mRecent.AuthorName);
					mBookState.setText(mRecent.BookState);
					mLastDate.setText(mRecent.LastChapterUpTime);
					mLastChapter.setText(mRecent.LastChapterName);
					mBookInfo.setText(mRecent.BookInfo);

					if (mRecent.Icon != null) {
						mImage.setIcon(mRecent.Icon);
					} else if (mRecent.CoverLink != null && mRecent.CoverLink.length() > 0) {
						mImage.setImageUrl(mRecent.CoverLink, mRecent.BookID);
					}
					if (DataProvider.getInstance(BookInfo.this).isReadBook(BookID)) {
						mStart.setText(R.string.novel_cover_continueread);
					}
					findViewById(R.id.body).setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
}
