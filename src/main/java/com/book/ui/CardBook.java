/*
 * Lists .txt and .umd books found on external storage in two modes: a full recursive scan (mode 0)
 * and a browser for one folder at a time (mode 1). Worker threads (TaskRunner for the scan,
 * listDir for a folder) walk the file system and append FileItem objects to listFiles1 or
 * listFiles2. They post messages to mHandler, which updates the views and CardAdapter on the UI
 * thread. When a walk finishes, addData writes the collected items into the "cardbook" table
 * through DataProvider. CardAdapter.initData later rebuilds its rows from that table, applying the
 * search key and sort order. Rows open a book in Page or add and remove it from the shelf through
 * mCheck and CardBookCheck, while mStop lets a running walk be halted.
 */
package com.book.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.book.data.DataProvider;
import com.book.set.Setting;
import com.book.util.FileUtil;
import com.book.util.MediaFile;
import com.book.util.UncaughtExceptionHandler;
import com.book.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class CardBook extends baseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * One shared toast, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast mToast;
	private ListView mListView;
	private CardAdapter mAdapter;
	private Button mLeftBtn;
	private TextView mTitle, mRootTitle;
	/**
	 * mFrushView's tag holds "load" while a scan is running, so leaving and re-entering scan mode
	 * can show the progress view again.
	 */
	private View mSearch, mOrder, mHead, mUpdate, mFrushView, mSearchBtn,
			mOrderBtn, mBackDir, mSearchEmpty;
	/**
	 * Read from settings in onCreate. When true, a full scan starts as soon as the screen is
	 * created.
	 */
	private boolean isFirst = false;
	/**
	 * listFiles1 gathers scan results and listFiles2 gathers the current folder's entries. Worker
	 * threads append to them while the UI thread copies them. Vector's internal locking keeps each
	 * single add or clone whole.
	 */
	private Vector<FileItem> listFiles1 = new Vector<FileItem>(),
			listFiles2 = new Vector<FileItem>();
	/**
	 * Root of external storage. Browsing hides the back-folder button only when the current path
	 * equals this.
	 */
	private final String topDir = Util.getSDPath();
	/**
	 * Counts directories met by the scan and entries added by listDir. It is reset each time one
	 * of them starts.
	 */
	private int mCount;
	/**
	 * Polled by every loop of both worker threads, which stop at their next check once it is true.
	 * Set by the search button and cleared when a new walk starts.
	 */
	private boolean mStop = false;

	/**
	 * Message codes handled by mHandler. Workers usually post them through noteFindFile, which
	 * turns its own code 6 into MSG_PROG_CLOSE1.
	 */
	private static final int MSG_ADD_DATA = 1;
	private static final int MSG_PROG_SET = 2;
	private static final int MSG_PROG_CLOSE = 3;
	private static final int MSG_SHOW_PROG = 5;
	private static final int MSG_SET_HEAD = 6;
	private static final int MSG_SET_HEAD1 = 7;
	private static final int MSG_SET_HEAD2 = 15;
	private static final int MSG_PROG_CLOSE1 = 8;
	private static final int MSG_SHOW_EMPTY = 9;
	private static final int MSG_SHOW_DATA = 10;
	private static final int MSG_LEFT_ENABLE = 11;
	private static final int MSG_SHOW_UPDATE = 12;
	private static final int MSG_SET_BACKDIR = 13;
	private static final int MSG_ALERT_DATA = 16;

	private static final int MSG_DATA_ERROR = 404;

	private static final int MSG_CARD_ERROR = 405;

	/**
	 * Built in a field initializer on the UI thread, so it runs on the main looper. Every view
	 * change that a worker thread asks for goes through here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The scan is done. The items are saved in the background by addData(0), and the
			// header count is taken from the in-memory vector, not from the table.
			case MSG_PROG_CLOSE:
				setButtonStatuts(true);
				new addData(0);
				sendMessage(obtainMessage(
						MSG_SET_HEAD,
						listFiles1 != null ? listFiles1.size() : 0));
				break;
			case MSG_ADD_DATA:

				// obj is the list type (0 or 1) that addFile passed along. It selects which vector
				// is copied into the adapter.
				int type = Integer.parseInt(msg.obj.toString());
				if (type == 0)
					mAdapter.reFrush(listFiles1, type);
				else
					mAdapter.reFrush(listFiles2, type);
				break;
			case MSG_DATA_ERROR:
				((application) getApplication()).showError(CardBook.this);
				break;
			// Shows the loading animation and tags it "load". MSG_SHOW_UPDATE later clears the tag
			// and brings back the refresh button.
			case MSG_SHOW_PROG:
				mFrushView.setVisibility(View.VISIBLE);
				mFrushView.setTag("load");
				mUpdate.setVisibility(View.GONE);
				findViewById(R.id.empty).setVisibility(View.GONE);
				break;
			case MSG_SET_HEAD:
				setHead(Integer.parseInt(msg.obj.toString()), "");
				break;
			// Posted by listDir before its thread starts. It records the folder in the adapter so
			// the header and MSG_PROG_CLOSE1 both see it.
			case MSG_SET_HEAD1:
				mAdapter.savePath(msg.obj.toString());
				setHead(0, msg.obj.toString());
				setButtonStatuts(false);
				break;
			// The folder listing is done. Its path is stored as the book-card path, which onCreate
			// uses to reopen folder mode on the next launch, and then listFiles2 is saved by
			// addData(1).
			case MSG_PROG_CLOSE1:
				Setting.getInstance(CardBook.this).setBookCardPath(
						mAdapter.getPath());
				setButtonStatuts(true);
				new addData(1);
				break;
			case MSG_SHOW_EMPTY:
				findViewById(R.id.empty).setVisibility(View.VISIBLE);
				break;
			case MSG_SHOW_DATA:
				mAdapter.reLoadData();
				break;
			case MSG_CARD_ERROR:
				Toast.makeText(CardBook.this, "请插入SD卡后再进行扫描",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_LEFT_ENABLE:
				setButtonStatuts(true);
				break;
			// Posted by addData(0) after saving. The refresh button comes back only if the user is
			// still in scan mode.
			case MSG_SHOW_UPDATE:
				// 重置刷新按钮
				if (mAdapter.getType() == 0) {
					mFrushView.setVisibility(View.GONE);
					mFrushView.setTag(null);
					mUpdate.setVisibility(View.VISIBLE);
				}
				break;
			// obj is the parent path, or null at the storage root. Null hides the back button;
			// otherwise the path goes into its tag, which the click handler reads.
			case MSG_SET_BACKDIR:
				if (mBackDir.getVisibility() == View.GONE)
					mBackDir.setVisibility(View.VISIBLE);
				if (mUpdate.getVisibility() == View.VISIBLE)
					mUpdate.setVisibility(View.GONE);
				if (msg.obj == null)
					mBackDir.setVisibility(View.GONE);
				else
					mBackDir.setTag(msg.obj);
				break;
			// The scan posts each directory it walks. The path is shown as the title only while
			// scan mode is on screen.
			case MSG_SET_HEAD2:
				if (mAdapter.getType() == 0)
					setHead(msg.obj.toString());
				break;
			// listDir posts this instead of relisting when the requested folder is already loaded.
			case MSG_ALERT_DATA:
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed as the process-wide default, so it also catches exceptions thrown in the
		// worker threads below.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card_book);
		mToast = Toast.makeText(CardBook.this, "", Toast.LENGTH_SHORT);

		mRootTitle = (TextView) findViewById(R.id.categorylabel);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setDivider(getResources().getDrawable(R.drawable.divider));

		isFirst = Setting.getInstance(CardBook.this).isFirstFileSearch();

		listFiles1.clear();
		listFiles2.clear();

		mHead = findViewById(R.id.titlebar);
		mTitle = (TextView) findViewById(R.id.title);
		mSearch = findViewById(R.id.div_search);
		mOrder = findViewById(R.id.div_order);

		// All these views share the mClick logic, which tells them apart by view id.
		findViewById(R.id.searchresult_page).setOnClickListener(new mClick());
		findViewById(R.id.order_time).setOnClickListener(new mClick());
		findViewById(R.id.order_name).setOnClickListener(new mClick());
		findViewById(R.id.order_size).setOnClickListener(new mClick());

		mSearchBtn = findViewById(R.id.left_icon);
		mSearchBtn.setOnClickListener(new mClick());

		mOrderBtn = findViewById(R.id.right_icon);
		mOrderBtn.setOnClickListener(new mClick());

		mUpdate = findViewById(R.id.update);
		mUpdate.setOnClickListener(new mClick());
		mFrushView = findViewById(R.id.anim_book);

		mLeftBtn = (Button) findViewById(R.id.barbutton);
		mLeftBtn.setOnClickListener(new mClick());

		mBackDir = findViewById(R.id.novel_reader_homepage);
		mBackDir.setOnClickListener(new mClick());
		mSearchEmpty = findViewById(R.id.text);

		// The saved folder and the saved display mode. setType writes the mode each time it
		// changes.
		String path = Setting.getInstance(CardBook.this).getBookCardPath();

		int type = Setting.getInstance(CardBook.this).getCardShow();
		// Folder mode is restored only when a folder path was saved. Otherwise the scan layout is
		// shown.
		if (type == 1 && path != null) {
			mLeftBtn.setTag("dir");
			mLeftBtn.setText("全盘扫描");
			mRootTitle.setText("浏览文件夹");
			mTitle.setTag("dir");
			mTitle.setText(path);
			mUpdate.setVisibility(View.GONE);

			// At the root there is no parent to go back to, so the back button's tag is left
			// unset.
			if (!path.equals(topDir)) {
				File dir = new File(path);
				String parent = dir.getParent();
				if (parent != null)
					mBackDir.setTag(parent);
			}
		} else {
			mRootTitle.setText("全盘扫描");
			mLeftBtn.setText("浏览文件夹");
			mUpdate.setVisibility(View.VISIBLE);
		}

		// The constructor runs initData at once, so the last saved results for this mode appear
		// before any new walk.
		mAdapter = new CardAdapter(CardBook.this, type);
		mAdapter.savePath(path);
		mListView.setAdapter(mAdapter);

		// TaskRunner starts its own thread from its constructor, so creating it is enough to begin
		// the scan.
		if (isFirst) {
			setButtonStatuts(false);
			new TaskRunner(true);
		}

		((EditText) findViewById(R.id.searchkey))
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s,
							int start, int count, int after) {
					}

					// Switches the search button image between its pressed and normal state,
					// depending on whether any text is entered.
					@Override
					public void afterTextChanged(Editable s) {
						if (s == null || s.length() == 0) {
							setGoImage(false);
						} else {
							setGoImage(true);
						}
					}
				});

		findViewById(R.id.div_search_2).setOnClickListener(new mClick());
	}

	/**
	 * The image tag records the current state, so the drawable is swapped only when the state
	 * actually changes.
	 */
	void setGoImage(boolean search) {
		ImageView img = (ImageView) findViewById(R.id.searchresult_page);
		if (img != null)
			if (search) {
				if (img.getTag() == null) {
					img.setImageResource(R.drawable.card_search_go_press);
					img.setTag("img");
				}
			} else {
				if (img.getTag() != null) {
					img.setImageResource(R.drawable.card_search_go_normal);
					img.setTag(null);
				}
			}

	}

	/**
	 * One handler for every clickable control on the screen. The search panel and the order panel
	 * are closed as needed, so at most one of them is open.
	 */
	class mClick implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			// Before showing the order panel, disableOrder greys out the choice matching the
			// current order kept in mOrder's tag.
			case R.id.right_icon:
				mSearch.setVisibility(View.GONE);
				hideKeyBoard();
				if (mOrder.getVisibility() == View.GONE) {
					disableOrder(mOrder.getTag());
					mOrder.setVisibility(View.VISIBLE);
				} else
					mOrder.setVisibility(View.GONE);
				break;
			// mLeftBtn's tag is null in scan mode and "dir" in folder mode. Entering folder mode
			// calls setType without notify and then listDir(null), which lists the adapter's saved
			// folder, or the root if none was saved. Returning to scan mode reloads the rows only
			// if they are empty.
			case R.id.barbutton:
				setButtonStatuts(false);
				mOrder.setTag(null);
				mSearch.setVisibility(View.GONE);
				hideKeyBoard();
				mSearchEmpty.setVisibility(View.GONE);
				if (mLeftBtn.getTag() == null) {
					mLeftBtn.setTag("dir");
					mTitle.setTag("dir");
					mLeftBtn.setText("全盘扫描");
					mRootTitle.setText("浏览文件夹");
					mUpdate.setVisibility(View.GONE);
					mBackDir.setVisibility(View.GONE);
					mFrushView.setVisibility(View.GONE);
					mAdapter.setType(1, false);

					new listDir(null);
				} else {
					mLeftBtn.setTag(null);
					mLeftBtn.setText("浏览文件夹");
					mTitle.setTag(null);
					mRootTitle.setText("全盘扫描");
					mAdapter.setType(0, true);
					// A scan still running (tag "load") gets its progress view back, and that view
					// then takes the refresh button's place.
					if (mFrushView.getTag() != null)
						mFrushView.setVisibility(View.VISIBLE);
					if (mFrushView.getVisibility() == View.VISIBLE)
						mUpdate.setVisibility(View.GONE);
					else
						mUpdate.setVisibility(View.VISIBLE);
					mBackDir.setVisibility(View.GONE);
				}
				break;
			// The two-argument setKey clears the search key. refrushList then rescans, or relists
			// the saved folder in folder mode.
			case R.id.update:
				mSearch.setVisibility(View.GONE);
				mOrder.setVisibility(View.GONE);
				mAdapter.setKey(null, 0);
				hideKeyBoard();
				setButtonStatuts(false);
				refrushList();
				break;
			case R.id.left_icon:
				// Opening or closing search also halts any running walk at its next mStop check.
				mStop = true;
				mOrder.setVisibility(View.GONE);
				if (mSearch.getVisibility() == View.GONE) {
					mSearch.setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.searchkey)).requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					mSearch.setVisibility(View.GONE);
					hideKeyBoard();
				}
				break;
			// The tag holds the parent path that MSG_SET_BACKDIR or onCreate stored.
			case R.id.novel_reader_homepage:
				mSearchEmpty.setVisibility(View.GONE);
				if (v.getTag() != null && v.getTag().toString().length() > 0) {
					new listDir(v.getTag().toString());
					mAdapter.setKey(null);// 重置搜索框
					mAdapter.setOrderDefault();// 重置排序
					disableOrder(null);// 重置
				}
				break;
			case R.id.div_search_2:
				mSearch.setVisibility(View.GONE);
				mOrder.setVisibility(View.GONE);
				hideKeyBoard();
				break;
			case R.id.searchresult_page:
				searchKey();
				break;
			// Order indices 0, 1 and 2 pick time, name and size in the ORDER BY clauses built by
			// initData.
			case R.id.order_time:
				setOrderBy(0);
				break;
			case R.id.order_name:
				setOrderBy(1);
				break;
			case R.id.order_size:
				setOrderBy(2);
				break;
			}
		}
	}

	void setButtonStatuts(boolean status) {

	}

	/**
	 * Broadcasts an update action before closing, so receivers elsewhere in the app can refresh.
	 */
	public void finish() {
		sendBroadcast(new Intent("com.book.ui.update"));
		super.finish();
	}

	/**
	 * obj is the Integer order index that setOrderBy put in mOrder's tag. A null or empty tag
	 * enables all three choices, and a value outside 0..2 leaves them as they were.
	 */
	void disableOrder(Object obj) {
		if (obj != null && obj.toString().length() > 0) {
			switch (Integer.parseInt(obj.toString())) {
			case 0:
				findViewById(R.id.order_time).setEnabled(false);
				findViewById(R.id.order_name).setEnabled(true);
				findViewById(R.id.order_size).setEnabled(true);
				break;
			case 1:
				findViewById(R.id.order_time).setEnabled(true);
				findViewById(R.id.order_name).setEnabled(false);
				findViewById(R.id.order_size).setEnabled(true);
				break;
			case 2:
				findViewById(R.id.order_time).setEnabled(true);
				findViewById(R.id.order_name).setEnabled(true);
				findViewById(R.id.order_size).setEnabled(false);
				break;
			}
		} else {

			findViewById(R.id.order_time).setEnabled(true);
			findViewById(R.id.order_name).setEnabled(true);
			findViewById(R.id.order_size).setEnabled(true);
		}
	}

	/**
	 * Only 0..2 are accepted. The index goes into mOrder's tag for disableOrder, and setOrder
	 * rebuilds the rows in the new order.
	 */
	void setOrderBy(int i) {
		hideKeyBoard();
		if (i > -1 && i < 3) {
			mOrder.setTag(i);
			mOrder.setVisibility(View.GONE);
			mAdapter.setOrder(i);
		} else
			Toast.makeText(CardBook.this, "不正确的排序", Toast.LENGTH_SHORT).show();
	}

	/**
	 * An empty box shows a toast and leaves the list alone. Otherwise setKey trims the text and
	 * reloads the current mode from the table.
	 */
	void searchKey() {
		EditText et = (EditText) findViewById(R.id.searchkey);
		if (et.getText() != null && et.getText().length() > 0) {
			mSearch.setVisibility(View.GONE);
			hideKeyBoard();
			mAdapter.setKey(et.getText().toString());
		} else
			Toast.makeText(CardBook.this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
	}

	/**
	 * A negative count is ignored. Scan mode shows the count and the search-empty hint. Folder
	 * mode shows a count only for search results, and otherwise shows the current folder,
	 * replacing the path argument with the adapter's path or the root.
	 */
	void setHead(int found, String path) {
		if (found > -1) {
			if (mAdapter != null && mAdapter.getType() == 0) {
				if (mHead.getVisibility() == View.GONE)
					mHead.setVisibility(View.VISIBLE);
				mTitle.setText("共" + found + "本");
				if (mAdapter.getKey() != null) {
					if (found == 0)
						mSearchEmpty.setVisibility(View.VISIBLE);
					else
						mSearchEmpty.setVisibility(View.GONE);
					mUpdate.setVisibility(View.GONE);
				} else {

					if (mFrushView.getVisibility() == View.VISIBLE)
						mUpdate.setVisibility(View.GONE);
					else
						mUpdate.setVisibility(View.VISIBLE);
					mSearchEmpty.setVisibility(View.GONE);
				}
			} else {
				// A folder search with 3 matches holds the back row plus 3, so getCount is 4,
				// which is found + 1 with a key set, and the count branch runs.
				if (mAdapter != null && mAdapter.getCount() == found + 1
						&& mAdapter.getKey() != null) {
					if (mBackDir.getVisibility() == View.VISIBLE)
						mBackDir.setVisibility(View.GONE);
					if (found == 0)
						mSearchEmpty.setVisibility(View.VISIBLE);
					else
						mSearchEmpty.setVisibility(View.GONE);

					mTitle.setText("共" + found + "本");
				} else {
					path = mAdapter != null ? mAdapter.getPath() : null;
					if (path == null || path.length() == 0)
						path = topDir;
					if (mHead.getVisibility() == View.GONE)
						mHead.setVisibility(View.VISIBLE);
					mTitle.setText(path);
					mTitle.setTag("dir");
					if (path.equals(topDir)) {
						if (mBackDir.getVisibility() == View.VISIBLE)
							mBackDir.setVisibility(View.GONE);
					} else if (mBackDir.getVisibility() == View.GONE)
						mBackDir.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Shows the header and puts the given text in the title. The scan uses it to show the
	 * directory it is walking.
	 */
	void setHead(String name) {
		if (mHead.getVisibility() == View.GONE)
			mHead.setVisibility(View.VISIBLE);

		mTitle.setText(name);
	}

	/**
	 * Turns worker events into handler messages. For MSG_ADD_DATA the count argument carries the
	 * list type that addFile sends. MSG_PROG_CLOSE and code 6 (folder done) are delayed by 500 ms,
	 * MSG_SHOW_PROG by 100 ms, and unknown codes are dropped.
	 */
	public void noteFindFile(int type, int count) {

		if (type == MSG_ADD_DATA)
			mHandler.sendMessage(mHandler.obtainMessage(type, count));
		else if (type == MSG_PROG_SET) {
			mHandler.sendEmptyMessage(type);
		} else if (type == MSG_PROG_CLOSE)
			mHandler.sendEmptyMessageDelayed(type, 500);
		else if (type == MSG_SHOW_PROG) {
			mHandler.sendEmptyMessageDelayed(type, 100);
		} else if (type == 6)
			mHandler.sendEmptyMessageDelayed(MSG_PROG_CLOSE1, 500);
	}

	/**
	 * Accepts names ending in .txt or .umd, ignoring case.
	 */
	class FileAccept implements FilenameFilter {
		public boolean accept(File dir, String name) {
			if (name == null)
				return false;
			if (name.toLowerCase().endsWith(".txt")
					|| name.toLowerCase().endsWith(".umd"))
				return true;
			return false;
		}

	}

	/**
	 * The same txt/umd rule, using Util.getExtension. FileItem uses it to decide whether to
	 * register a book, and getView uses it to set isRead.
	 */
	boolean checkExt(String pathName) {

		if (pathName == null || pathName.length() <= 0)
			return false;

		String ext = Util.getExtension(pathName, null);
		if (ext == null || ext.length() <= 0)
			return false;
		ext = ext.toLowerCase();
		if (ext.equals("txt"))
			return true;
		else if (ext.equals("umd"))
			return true;
		return false;
	}

	/**
	 * The constructor runs on the caller's thread. It resets the scan state and the rows, clears
	 * the saved folder path, and starts the thread only when rescan is true or isCardScan returns
	 * false. Otherwise it just posts MSG_LEFT_ENABLE.
	 */
	class TaskRunner extends Thread {

		TaskRunner(boolean rescan) {
			mStop = false;
			listFiles1.clear();
			mAdapter.clearData();
			mCount = 0;
			Setting.getInstance(CardBook.this).clearBookCardPath();
			if (rescan
					|| !Setting.getInstance(CardBook.this)
							.isCardScan()) {
				noteFindFile(MSG_SHOW_PROG, -1);
				this.start();
			} else
				mHandler.sendEmptyMessage(MSG_LEFT_ENABLE);

		}

		/**
		 * Walks every top-level directory depth-first, then adds the txt/umd files lying directly
		 * in the root. Any exception is logged, and the scan still posts MSG_PROG_CLOSE
		 * afterwards.
		 */
		public void run() {
			String path = Util.getSDPath();

			if (path == null) {
				mHandler.sendEmptyMessage(MSG_CARD_ERROR);
				return;
			}

			try {
				File root = new File(path);
				File[] listItem = root.listFiles();
				// an unreadable root ends the scan, closing the progress view as below
				if (listItem == null) {
					noteFindFile(MSG_PROG_CLOSE, -1);
					return;
				}
				for (File file : listItem) {
					if (mStop)
						break;
					if (file == null)
						continue;
					if (file.isDirectory()) {
						mCount++;
						// Skips any top-level directory whose path contains "jobook" after its
						// first character.
						if (file.getPath().indexOf("jobook") > 0)
							continue;
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_SET_HEAD2, file.getPath()));
						// list returns false only when stopped or given a null path, so a stop
						// request ends this outer loop.
						if (list(file.getPath()))
							noteFindFile(MSG_PROG_SET, -1);
						else
							break;
					}
				}

				File[] files = root.listFiles(new FileAccept());
				for (File file : files) {
					if (mStop)
						break;
					addFile(file.getName(), file.getPath(),
							file.getParent(), file.lastModified(),
							file.length(), FileItem.TYPE_FILE, 0, 0, 0);
				}
			} catch (Exception e) {
				Log.e("FileSearch", e.toString());
			}
			noteFindFile(MSG_PROG_CLOSE, -1);
			mHandler.sendEmptyMessage(MSG_LEFT_ENABLE);
		}

		/**
		 * Recurses into each subdirectory before adding this directory's own matching files, and
		 * posts each subdirectory as the header after it finishes. The results of the recursive
		 * calls are not checked, but every loop tests mStop. An empty or unreadable directory
		 * counts as success. A plain file path is added if its extension matches.
		 */
		private boolean list(String path) {
			if (mStop || path == null)
				return false;
			File dir = new File(path);
			if (dir.isDirectory()) {
				File[] dirs = dir.listFiles();
				if (dirs == null || dirs.length == 0)
					return true;
				for (File d : dirs) {
					if (mStop)
						break;
					if (d.isDirectory()) {
						list(d.getPath());
						mHandler.sendMessage(mHandler.obtainMessage(
								MSG_SET_HEAD2, d.getPath()));
					}
				}
				dirs = dir.listFiles(new FileAccept());
				if (dirs != null && dirs.length > 0)
					for (File file : dirs) {
						if (mStop)
							break;
						addFile(file.getName(), file.getPath(),
								file.getParent(), file.lastModified(),
								file.length(), FileItem.TYPE_FILE, 0, 0, 0);
					}

			} else if (dir.isFile()) {
				if (checkExt(dir.getName()))
					addFile(dir.getName(), dir.getPath(), dir.getParent(),
							dir.lastModified(), dir.length(),
							FileItem.TYPE_FILE, 0, 0, 0);
			}

			return true;
		}
	}

	/**
	 * The constructor runs on the UI thread. A null path falls back to the adapter's folder, then
	 * to the root. If that folder is already loaded with rows, it only posts MSG_ALERT_DATA and
	 * starts no thread. Otherwise it clears the old entries and the mode-1 table rows, posts
	 * MSG_SET_HEAD1 and starts.
	 */
	class listDir extends Thread {
		private String mPath;

		public listDir(String path) {
			if (path == null)
				if (mAdapter.getPath() != null
						&& mAdapter.getPath().length() > 0)
					path = mAdapter.getPath();
				else
					path = topDir;
			if (path != null) {
				mStop = false;
				Message msg = new Message();
				if (mAdapter.getPath().equals(path)
						&& mAdapter.getCount() != 0) {
					msg.what = MSG_ALERT_DATA;
					mHandler.sendMessage(msg);
				} else {
					listFiles2.clear();
					mAdapter.clearData();
					mPath = path;
					mCount = 0;
					DataProvider.getInstance(CardBook.this).clearData(
							"cardbook", 1);
					msg.what = MSG_SET_HEAD1;
					msg.obj = mPath;
					mHandler.sendMessage(msg);
					this.start();
				}
			} else {
				mHandler.sendEmptyMessage(MSG_CARD_ERROR);
				mHandler.sendEmptyMessage(MSG_LEFT_ENABLE);
			}
		}

		/**
		 * Adds directories first, each with its entry count, and then every plain file whatever
		 * its extension, so folders list ahead of files. Only txt/umd files get registered, inside
		 * FileItem. If the folder cannot be listed, no completion message is posted.
		 */
		public void run() {
			if (mStop)
				return;

			File root = new File(mPath);
			File[] listItem = root.listFiles();
			if (!mPath.equals(topDir))
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BACKDIR,
						root.getParent()));
			else
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BACKDIR,
						null));
			if (listItem != null) {
				for (File file : listItem) {
					if (mStop)
						break;
					if (file.isDirectory()) {
						String[] files = file.list();
						addFile(file.getName(), file.getPath(),
								file.getParent(), 0, 0, FileItem.TYPE_DIR,
								(files != null ? files.length : 0), 1, 1);
						mCount++;
					}
				}

				for (File file : listItem) {
					if (mStop)
						break;
					if (file.isFile()) {
						addFile(file.getName(), file.getPath(),
								file.getParent(), file.lastModified(),
								file.length(), FileItem.TYPE_FILE, 0, 1, 1);
						mCount++;
					}
				}

				// Code 6 becomes MSG_PROG_CLOSE1 500 ms later, which saves the path and the
				// listing.
				noteFindFile(6, -1);

				mHandler.sendEmptyMessage(MSG_LEFT_ENABLE);
			}

		}
	}

	/**
	 * type picks the vector: 0 for the scan, 1 for the folder. Each addition posts MSG_ADD_DATA,
	 * so the adapter copies the whole vector once per file found.
	 */
	void addFile(String displayName, String path, String parent, long modify,
			long length, int flag, int filenum, int filetype, int type) {
		if (type == 0)
			listFiles1.add(new FileItem(displayName, path, parent, modify,
					length, flag, filenum, filetype));
		else
			listFiles2.add(new FileItem(displayName, path, parent, modify,
					length, flag, filenum, filetype));
		noteFindFile(MSG_ADD_DATA, type);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The dialog id is the row position plus one.
		if (position < mAdapter.getCount())
			showDialog(position + 1);
		return false;
	}

	/**
	 * Back first closes an open search panel, then an open order panel, consuming the key. Only
	 * when neither is open does the default handling run.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mSearch.getVisibility() == View.VISIBLE) {
				mSearch.setVisibility(View.GONE);
				return true;
			} else if (mOrder.getVisibility() == View.VISIBLE) {
				mOrder.setVisibility(View.GONE);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Navigation resets the sort order. TYPE_BACKDIR is the back row that initData inserts
		// while a search key is set.
		if (position > -1) {
			FileItem fi = mAdapter.getItem(position);
			if (fi != null) {
				mAdapter.setKey(null);// 重置搜索框
				mAdapter.setOrderDefault();// 重置排序
				mOrder.setTag(null);// 重置排序
			}
			if (fi != null && fi.getFlag() == FileItem.TYPE_DIR) {
				new listDir(fi.getPath());
			} else if (fi != null && fi.getFlag() == FileItem.TYPE_BACK) {
				new listDir(fi.getParent());
			} else if (fi != null && fi.getFlag() == FileItem.TYPE_BACKDIR) {
				// The two-argument setKey clears the key whatever its value. Scan mode then
				// reloads everything, while folder mode rebuilds the rows and relists the saved
				// folder.
				mAdapter.setKey(null, 0);// 重置搜索框
				if (mAdapter.getType() == 0) {
					mAdapter.refrushData();
				} else {
					mAdapter.back();
					String path = Setting.getInstance(CardBook.this)
							.getBookCardPath();
					if (path != null)
						new listDir(path);
				}
			} else if (fi != null && fi.getFlag() == FileItem.TYPE_FILE) {
			}
		}
	}

	/**
	 * One list row. Flag -2 is the search back row, -1 is the row kind queried first in folder
	 * mode, 0 is a directory and 1 is a file. The ten-argument constructor rebuilds a row from the
	 * table. The eight-argument one builds it from the file system and registers readable books.
	 */
	public class FileItem {
		public static final int TYPE_BACKDIR = -2;
		public static final int TYPE_BACK = -1;
		public static final int TYPE_DIR = 0;
		public static final int TYPE_FILE = 1;

		private String mFileName;
		private String mPath;
		private String mParent;
		private long mLength = 0, mLastModify = 0;
		private int mAdd = 0;
		private int ID;
		private int mFlag, mFileNum = 0, mFileType = 0;
		/**
		 * Set by getView for file rows. ItemViewClick opens the book only when it is true.
		 */
		private boolean isRead = false;

		public FileItem(int ID, String name, String path, String parent,
				long time, long size, int countOrFlag, int add, int filenum,
				int type) {
			this.ID = ID;
			mFileName = name;
			mPath = path;
			mLength = size;
			mFlag = countOrFlag;
			mParent = parent;
			mLastModify = getTime(time);
			mAdd = add;
			mFileNum = filenum;
			mFileType = type;
		}

		public FileItem(String displayname, String path, String parent,
				long time, long size, int filetype, int filenum, int type) {
			mFileName = displayname;
			mPath = path;
			mLength = size;
			mFlag = filetype;
			if (parent != null)
				mParent = parent;
			else
				mParent = "";
			// Registration runs on whichever thread builds the item, usually a worker. The result
			// becomes mAdd, which getView shows as checked when it is 1.
			if (filetype == TYPE_FILE && checkExt(displayname))
				mAdd = DataProvider.getInstance(CardBook.this).addBook(path);
			mLastModify = getTime(time);
			mFileNum = filenum;
			mFileType = type;

		}

		public String getName() {
			return mFileName;
		}

		public String getPath() {
			return mPath;
		}

		public String getParent() {
			return mParent;
		}

		public long getLength() {
			return mLength;
		}

		public long getTime() {
			return mLastModify;
		}

		public int getFlag() {
			return mFlag;
		}

		public int getID() {
			return ID;
		}

		public int getAdd() {
			return mAdd;
		}

		public int getFileNum() {
			return mFileNum;
		}

		public int getFileType() {
			return mFileType;
		}

		/**
		 * Formats the milliseconds as a yyyyMMddHHmmss number in the default time zone, so
		 * comparing the numbers follows time order. A new formatter is made per call because
		 * SimpleDateFormat is not thread-safe and worker threads call this.
		 */
		private long getTime(long time) {
			Date date = new Date();
			date.setTime(time);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			return Long.parseLong(formatter.format(date));
		}
	}

	// ListView 中某项被选中后的逻辑
	class ItemViewClick implements View.OnClickListener {
		private int mPos;

		/**
		 * The position is fixed when getView binds the row.
		 */
		public ItemViewClick(int pos) {
			mPos = pos;
		}

		@Override
		public void onClick(View v) {
			if (mPos > -1) {
				FileItem fi = mAdapter.getItem(mPos);
				if (fi != null) {
					mAdapter.setKey(null);// 重置搜索框
					mAdapter.setOrderDefault();// 重置排序
					mOrder.setTag(null);// 重置排序
					mSearchEmpty.setVisibility(View.GONE);
				}
				if (fi != null && fi.getFlag() == FileItem.TYPE_DIR) {
					new listDir(fi.getPath());
				} else if (fi != null && fi.getFlag() == FileItem.TYPE_BACK) {
					new listDir(fi.getParent());
				} else if (fi != null && fi.getFlag() == FileItem.TYPE_BACKDIR) {
					mAdapter.setKey(null, 0);// 重置搜索框
					if (mAdapter.getType() == 0) {
						mAdapter.refrushData();
					} else {
						mAdapter.back();
						String path = Setting.getInstance(CardBook.this)
								.getBookCardPath();
						if (path != null)
							new listDir(path);
					}
				} else if (fi != null && fi.getFlag() == FileItem.TYPE_FILE) {
					// A readable file is registered, and its id is passed to Page as "bookid".
					// Checking the row's CheckBox fires the mCheck listener if the state changes,
					// which shows a toast and saves the shelf state.
					if (fi.isRead) {
						int bookID = DataProvider.getInstance(CardBook.this)
								.addBook(fi.getName(), fi.getPath(),
										fi.getLength());
						Intent it = new Intent(CardBook.this, Page.class);
						it.putExtra("bookid", bookID);
						CardBook.this.startActivity(it);
						if (v != null && v.getParent() != null && ((View) v.getParent()).findViewById(R.id.increment) != null) {
							if (!((CheckBox) (((View) v.getParent())
									.findViewById(R.id.increment))).isChecked())
								((CheckBox) (((View) v.getParent())
										.findViewById(R.id.increment)))
										.setChecked(true);

							fi.mAdd = 1;
						}
					} else {
						mToast.setText("不支持的文件格式");
						mToast.show();
					}
				}
			}
		}

	}

	/**
	 * Keeps separate rows and search keys for scan mode (mList, mKey1) and folder mode (mList1,
	 * mKey2), while both share one sort order (OrderBy -1 means default). While a walk runs,
	 * reFrush copies the worker vectors in. At other times initData rebuilds the rows from the
	 * "cardbook" table.
	 */
	class CardAdapter extends BaseAdapter {
		private Vector<FileItem> mList = new Vector<FileItem>();
		private Vector<FileItem> mList1 = new Vector<FileItem>();
		private int OrderBy = -1;
		private String mKey1 = null, mKey2 = null;
		private Context mContext;
		private String mPath = "";
		private int mType = 0;

		public CardAdapter(Context context, int type) {
			this.mContext = context;

			mType = type;
			initData();
		}

		/**
		 * A null or blank key is ignored. Otherwise the trimmed key replaces the current mode's
		 * key and the rows are rebuilt from the table.
		 */
		public void setKey(String key) {
			if (key != null && key.length() > 0) {
				if (mType == 0) {
					mKey1 = key.trim();
					mList.clear();
				} else {
					mKey2 = key.trim();
					mList1.clear();
				}

				initData();
				notifyDataSetChanged();
			}
		}

		/**
		 * Sets the current mode's key as given, null included, and resets the order without
		 * reloading. The callers reload afterwards.
		 */
		public void setKey(String key, int type) {
			if (mType == 0) {
				mKey1 = key;
			} else {
				mKey2 = key;
			}
			setOrderDefault();
		}

		public void setOrderDefault() {
			OrderBy = -1;
		}

		/**
		 * Null or empty paths are ignored, so the previous folder is kept.
		 */
		public void savePath(String path) {
			if (path != null && path.length() > 0)
				mPath = path;
		}

		public String getPath() {
			return mPath != null ? mPath : "";
		}

		public void reLoadData() {
			if (mType == 0)
				mList.clear();
			else
				mList1.clear();
			initData();
			notifyDataSetChanged();
		}

		public void setOrder(int order) {
			if (order > -1 && order < 3) {
				OrderBy = order;
				if (mType == 0)
					mList.clear();
				else
					mList1.clear();
				initData();
				notifyDataSetChanged();
			}
		}

		/**
		 * Saves the mode in settings. With notify, scan mode reloads from the table only when it
		 * has no rows.
		 */
		public void setType(int type, boolean notify) {
			mType = type;
			Setting.getInstance(CardBook.this).setCardShow(mType);

			if (notify) {
				if (mType == 0) {
					if (getCount() == 0)
						initData();
				}
				notifyDataSetChanged();
			}
		}

		public int getType() {
			return mType;
		}

		/**
		 * A blank key is reported as null, so callers only need a null check.
		 */
		public String getKey() {
			return mType == 0 ? (mKey1 != null && mKey1.length() > 0 ? mKey1
					: null)
					: (mKey2 != null && mKey2.length() > 0 ? mKey2 : null);
		}

		public void refrushData() {
			if (mType == 0)
				mKey1 = null;
			else
				mKey2 = null;

			if (mType == 0)
				mList.clear();
			else
				mList1.clear();
			initData();
			notifyDataSetChanged();
		}

		/**
		 * The lock is taken on whichever list object is current. reFrush replaces that object
		 * while holding the old one's lock.
		 */
		@Override
		public int getCount() {
			if (mType == 0)
				synchronized (mList) {
					return mList.size();
				}
			else
				synchronized (mList1) {
					return mList1.size();
				}
		}

		/**
		 * Returns null past the end. Callers check for a negative position before calling.
		 */
		@Override
		public FileItem getItem(int position) {
			if (mType == 0)
				synchronized (mList) {
					return mList.size() > position ? mList.get(position) : null;
				}
			else
				synchronized (mList1) {
					return mList1.size() > position ? mList1.get(position)
							: null;
				}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Besides refreshing the view, it posts the header count. reFrush calls the superclass
		 * method directly so it posts no header.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			setHead();
		}

		/**
		 * For example, a folder search with 3 matches holds 4 rows and reports 3. Rows cleared
		 * while a key is still set give -1, which is clamped to 0.
		 */
		void setHead() {
			Message msg = new Message();
			msg.what = MSG_SET_HEAD;

			int found = 0;
			if (mType == 0)
				found = mList.size();
			else
				found = mList1.size();

			// the "back" entry added while searching is not counted
			if (mType == 0 ? (mKey1 != null && mKey1.length() > 0)
					: (mKey2 != null && mKey2.length() > 0))
				found--;

			msg.obj = found >= 0 ? found : 0;
			mHandler.sendMessage(msg);
		}

		/**
		 * Recycled rows first get their count, divider and check listener reset. Otherwise old
		 * state would show through, and setChecked during binding would fire the previous row's
		 * listener.
		 */
		@Override
		public View getView(int position, View view, ViewGroup group) {

			View v;

			if (view == null) {
				v = ((LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.card_dir_item, null);
				v.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, mContext.getResources()
								.getDimensionPixelSize(R.dimen.list_item_height)));

			} else
				v = view;
			v.setBackgroundResource(R.drawable.novel_rank_listitem);
			ImageView icon = (ImageView) v.findViewById(R.id.number);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView count = (TextView) v.findViewById(R.id.decrement);
			CheckBox add = (CheckBox) v.findViewById(R.id.increment);
			View divider = v.findViewById(R.id.btnNextLink);
			View clickArea = v.findViewById(R.id.book_icon);

			count.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			add.setOnCheckedChangeListener(null);
			FileItem fi = getItem(position);
			if (fi != null) {
				icon.setImageResource(getIconResID(fi.mFileName, fi.mFlag));
				icon.setTag(fi.getID());
				title.setText(fi.getName());
				title.setTextColor(mContext.getResources().getColorStateList(
						R.color.book_rank_title));
				// isRead is decided for files only. Directory rows show their entry count instead
				// of a checkbox.
				if (fi.mFlag == FileItem.TYPE_FILE)
					fi.isRead = checkExt(fi.getName());
				else if (fi.mFlag == FileItem.TYPE_DIR) {
					count.setText("共" + fi.mFileNum + "个文件");
					count.setVisibility(View.VISIBLE);
					divider.setVisibility(View.VISIBLE);
				}

				if (fi.isRead) {
					if (fi.mAdd == 1)
						add.setChecked(true);
					else
						add.setChecked(false);
					add.setOnCheckedChangeListener(new mCheck(fi));
					add.setVisibility(View.VISIBLE);
				} else {
					add.setVisibility(View.GONE);
				}
			}
			clickArea.setOnClickListener(new ItemViewClick(position));
			return v;
		}

		/**
		 * Vector.clone makes a shallow copy, so the adapter and the worker vector share the same
		 * FileItem objects. The view refreshes only if the copied list belongs to the mode on
		 * screen. Null data rebuilds from the table instead.
		 */
		public void reFrush(Vector<FileItem> data, int type) {
			if (type == 0)
				synchronized (mList) {
					if (data != null)
						mList = (Vector<FileItem>) data.clone();
					else
						initData();
					if (type == mType)
						super.notifyDataSetChanged();
				}
			else
				synchronized (mList1) {
					if (data != null)
						mList1 = (Vector<FileItem>) data.clone();
					else
						initData();
					if (type == mType)
						super.notifyDataSetChanged();
				}
		}

		public void clearData() {
			if (mType == 0)
				mList.clear();
			else
				mList1.clear();

			notifyDataSetChanged();
		}

		/**
		 * Rebuilds the current list without notifying. The caller follows with listDir, which
		 * posts its own updates.
		 */
		public void back() {
			if (mType == 0)
				mList.clear();
			else
				mList1.clear();
			initData();
		}

		/**
		 * Appends to the current list, so callers clear it first. The order is: the back row when
		 * a key is set; in folder mode without a key, rows with flag -1; in folder mode,
		 * directories matching the key; then files for this mode. Rows whose file is gone are
		 * skipped, and the header is posted at the end.
		 */
		void initData() {
			DataProvider provider = DataProvider.getInstance(mContext);
			if (mType == 0) {
				if (mKey1 != null && mKey1.length() > 0)
					mList.add(new FileItem(0, "返回", "", "", 0, 0,
							FileItem.TYPE_BACKDIR, 0, 0, 0));
			} else {
				if (mKey2 != null && mKey2.length() > 0)
					mList1.add(new FileItem(0, "返回", "", "", 0, 0,
							FileItem.TYPE_BACKDIR, 0, 0, 0));
			}

			Cursor list = null;
			if (mType == 1) {
				if (mKey2 == null || mKey2.length() == 0) {
					try {
						list = provider.getData(
								"cardbook",
								new String[] { "_id", "bookname",
										"bookpath", "parentpath",
										"booklength", "bookflag",
										"bookadd", "lastmodify", "filenum",
										"filetype" },
								"bookflag=" + FileItem.TYPE_BACK
										+ " and " + "filetype=" + mType,
								null, null);
						int count = 0;
						while (list != null && list.moveToNext()) {
							if (!FileUtil.isFileExist(mContext, list
									.getInt(0), list.getString(2)))
								continue;

							count++;
							// Column indices 7 and 4 feed time and size. This matches the
							// constructor's order, which differs from the projection.
							mList1.add(new FileItem(list.getInt(0), list
									.getString(1), list.getString(2), list
									.getString(3), list.getLong(7), list
									.getLong(4), list.getInt(5), list
									.getInt(6), list.getInt(8), list
									.getInt(9)));
						}
					} catch (Exception e) {
						Log.e("recent", e.toString());
					} finally {
						if (list != null)
							list.close();
					}
				}

				try {
					list = null;
					// Order -1 and 1 both sort by name ignoring case, 0 puts the newest first and
					// 2 the largest first.
					String order = OrderBy == 0 ? "lastmodify DESC"
							: (OrderBy == 1 ? "lower(bookname) ASC"
									: (OrderBy == 2 ? "booklength DESC"
											: "lower(bookname) ASC"));
					String where = "bookflag=" + FileItem.TYPE_DIR
							+ " and " + "filetype=" + mType;
					// Doubling single quotes keeps an apostrophe in the key inside the LIKE string
					// literal.
					if (mKey2 != null && mKey2.length() > 0) {
						where += " and bookname like '%" + mKey2.replace("'", "''") + "%'";
					}
					list = provider.getData(
							"cardbook",
							new String[] { "_id", "bookname",
									"bookpath", "parentpath",
									"booklength", "bookflag",
									"bookadd", "lastmodify", "filenum",
									"filetype" }, where, null, order);
					int count = 0;
					while (list != null && list.moveToNext()) {

						if (!FileUtil.isFileExist(mContext, list
								.getInt(0), list.getString(2)))
							continue;

						count++;
						mList1.add(new FileItem(list.getInt(0), list
								.getString(1), list.getString(2), list
								.getString(3), list.getLong(7), list
								.getLong(4), list.getInt(5), list
								.getInt(6), list.getInt(8), list
								.getInt(9)));
					}
				} catch (Exception e) {
					Log.e("recent", e.toString());
				} finally {
					if (list != null)
						list.close();
				}
			}

			// 最后显示该目录下的文件
			try {
				String order = OrderBy == 0 ? "lastmodify DESC"
						: (OrderBy == 1 ? "lower(bookname) ASC"
								: (OrderBy == 2 ? "booklength DESC"
										: "lower(bookname) ASC"));
				list = null;
				// The filetype column separates the rows of each mode: the scan stores 0 and
				// listDir stores 1.
				String where = "bookflag=1" + " and " + "filetype=" + mType;

				if (mType == 0) {
					if (mKey1 != null && mKey1.length() > 0) {
						where += " and bookname like '%" + mKey1.replace("'", "''") + "%'";
					}
				} else {
					if (mKey2 != null && mKey2.length() > 0) {
						where += " and bookname like '%" + mKey2.replace("'", "''") + "%'";
					}
				}
				list = provider.getData("cardbook",
						new String[] { "_id", "bookname", "bookpath",
								"parentpath", "booklength", "bookflag",
								"bookadd", "lastmodify", "filenum",
								"filetype" }, where, null, order);
				int count = 0;
				while (list != null && list.moveToNext()) {
					if (!FileUtil.isFileExist(mContext, list.getInt(0),
							list.getString(2)))
						continue;

					count++;
					if (mType == 0) {
						mList
								.add(new FileItem(list.getInt(0), list
										.getString(1), list.getString(2),
										list.getString(3), list.getLong(7),
										list.getLong(4), list.getInt(5),
										list.getInt(6), list.getInt(8),
										list.getInt(9)));
					} else {
						mList1
								.add(new FileItem(list.getInt(0), list
										.getString(1), list.getString(2),
										list.getString(3), list.getLong(7),
										list.getLong(4), list.getInt(5),
										list.getInt(6), list.getInt(8),
										list.getInt(9)));
					}
				}
			} catch (Exception e) {
				Log.e("cardbook", e.toString());
			} finally {
				if (list != null)
					list.close();
			}

			setHead();
		}
	}

	/**
	 * Saves the shelf state off the UI thread and mirrors it into mAdd, so a rebound row shows the
	 * new state. A null item starts no thread.
	 */
	class CardBookCheck extends Thread {
		private boolean mCheck;
		private FileItem item;

		public CardBookCheck(FileItem fi, boolean check) {
			if (fi != null) {
				item = fi;
				mCheck = check;
				this.start();
			}
		}

		public void run() {
			DataProvider.getInstance(CardBook.this).setCardBookCheck(item,
					mCheck);
			item.mAdd = mCheck ? 1 : 0;
		}
	}

	/**
	 * Saves the given mode's vector into the table off the UI thread. Old rows are cleared only
	 * when there is something to write, so an empty result keeps the previous rows. Scan mode then
	 * posts MSG_SHOW_UPDATE.
	 */
	class addData extends Thread {
		private int mType = 0;

		public addData(int type) {
			mType = type;
			this.start();
		}

		public void run() {
			int i = 0;
			DataProvider provider = DataProvider.getInstance(CardBook.this);
			if (mType == 0) {
				if (listFiles1 != null && listFiles1.size() > 0)
					provider.clearData("cardbook", mType);
				for (; i < listFiles1.size(); i++) {
					provider.addCardBook(listFiles1.get(i), mType);
				}
			} else {
				if (listFiles2 != null && listFiles2.size() > 0)
					provider.clearData("cardbook", mType);
				for (; i < listFiles2.size(); i++) {
					provider.addCardBook(listFiles2.get(i), mType);
				}
			}
			if (mType == 0) {
				Setting.getInstance(CardBook.this).isCardScan();
				mHandler.sendEmptyMessage(MSG_SHOW_UPDATE);
			}
		}

	}

	class mCheck implements CompoundButton.OnCheckedChangeListener {

		private FileItem mItem;

		public mCheck(FileItem item) {
			mItem = item;
		}

		/**
		 * Cancelling first lets rapid toggles replace the toast at once. The database write runs
		 * in CardBookCheck.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mToast.cancel();
				mToast.setText("已添加到书架");
				mToast.show();
			} else {
				mToast.cancel();
				mToast.setText("从书架中移出");
				mToast.show();
			}
			new CardBookCheck(mItem, isChecked);
		}
	}

	/**
	 * An empty name gives 0, meaning no icon. Back rows and directories get fixed icons, and files
	 * use getFileIconType, where 8 means txt, 9 means umd and anything else shows the unknown
	 * icon.
	 */
	public static int getIconResID(String displayname, int flag) {
		int iconId = 0;

		if (displayname == null || displayname.length() == 0)
			return 0;

		if (flag == FileItem.TYPE_BACK || flag == FileItem.TYPE_BACKDIR)
			iconId = R.drawable.fileicon_back;
		else if (flag == FileItem.TYPE_DIR)
			iconId = R.drawable.fileicon_dir;
		else {
			switch (getFileIconType(displayname)) {
			case 9:
				iconId = R.drawable.umd;
				break;
			case 8:
				iconId = R.drawable.txt;
				break;
			default:
				iconId = R.drawable.unkown;
				break;
			}
		}
		return iconId;
	}

	/**
	 * The checks run in order, so the audio, image and video tests from MediaFile take priority
	 * over the extension lists after them. For example, "a.TXT" gives "txt" and type 8. The
	 * default is 1.
	 */
	public static int getFileIconType(String displayname) {
		String extension = Util.getExtension(displayname);
		extension = extension.toLowerCase();
		int type = 1;
		if (MediaFile.isAudioFile(displayname)) {
			type = 1;
		} else if (extension.equals("exe") || extension.equals("com")
				|| extension.equals("apk"))
			type = 3;
		else if (extension.equals("doc") || extension.equals("xls")
				|| extension.equals("docx") || extension.equals("xlsx")
				|| extension.endsWith("wps") || extension.endsWith("ppt"))
			type = 2;
		else if (MediaFile.isImageFile(displayname)) {
			type = 4;
		} else if (MediaFile.isVideoFile(displayname)) {
			type = 5;
		} else if (extension.equals("html") || extension.equals("htm")
				|| extension.equals("asp") || extension.equals("aspx")
				|| extension.equals("php") || extension.equals("jsp"))
			type = 6;
		else if (extension.equals("rar") || extension.equals("zip")
				|| extension.equals("tar") || extension.equals("cab")
				|| extension.equals("iso") || extension.equals("jar")
				|| extension.equals("ace"))
			type = 7;
		else if (extension.endsWith("txt"))
			type = 8;
		else if (extension.endsWith("umd"))
			type = 9;

		return type;
	}

	/**
	 * In folder mode with no saved folder nothing happens. A folder that is already loaded only
	 * refreshes, because listDir skips relisting it. Otherwise the whole storage is rescanned.
	 */
	void refrushList() {
		if (mAdapter != null && mAdapter.getType() == 1) {
			String path = Setting.getInstance(CardBook.this).getBookCardPath();
			if (path != null) {
				mAdapter.setType(1, false);
				new listDir(path);
			}
		} else {
			mAdapter.setType(0, false);
			new TaskRunner(true);
		}
	}

	void hideKeyBoard() {
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		// With no focused view there is no window token, so the keyboard is left as it is.
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					0);
		}
	}

	/**
	 * A cancelled gesture closes whichever panel is open. While the order panel is shown, a touch
	 * released outside div_order_1's bounds closes it and is consumed, and one inside passes
	 * through.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (mSearch.getVisibility() == View.VISIBLE) {
				mSearch.setVisibility(View.GONE);
				return true;
			} else if (mOrder.getVisibility() == View.VISIBLE) {
				mOrder.setVisibility(View.GONE);
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& mOrder.getVisibility() == View.VISIBLE) {
			View order = findViewById(R.id.div_order_1);
			// a tap outside the order panel closes it
			if (order != null
					&& event.getX() > order.getLeft()
					&& event.getX() < order.getRight()
					&& event.getY() > order.getTop()
					&& event.getY() < order.getBottom()) {

			} else if (order != null) {
				mOrder.setVisibility(View.GONE);
				return true;
			}
		}
		return super.dispatchTouchEvent(event);
	}
}
