/*
 * Builds a three-tab browse screen with a keyword box that opens SearchResult and three lists
 * filled from Data on background threads. onCreate gives each ListView a placeholder EmptyAdapter,
 * then starts one AsyncTask per list. getData(type) fills the matching SearchAdpter and posts
 * MSG_LOAD_END with the type, and the main-thread mHandler only then attaches the filled adapter.
 * Tab changes go through onCheckedChanged to the SwitchView, while setCheck moves the radio
 * selection without the listener driving the flipper again. Key handling defers to a BookShift
 * parent when one exists.
 */
package com.book.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.book.data.Book;
import com.book.data.SearchAdpter;
import com.book.sys.AutoEdit;
import com.book.sys.SwitchView;
import com.book.util.Data;
import com.book.util.UncaughtExceptionHandler;
import com.book.util.Util;

import java.util.List;

public class SearchBook extends baseActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Placeholders shown until each list's data arrives; slot i pairs with mListView[i] and
	 * mAdpter[i].
	 */
	private SearchAdpter.EmptyAdapter[] emptyAdapter;
	private RadioGroup mGroup;
	private AutoEdit autoEdit;
	/**
	 * MSG_LOAD_END carries the one-based list type (1 to 3) in obj.
	 */
	private final static int MSG_LOAD_END = 1, MSG_DATA_ERROR = 4;
	private ListView[] mListView = new ListView[3];
	private SearchAdpter[] mAdpter = new SearchAdpter[3];
	private SwitchView mFlipper;
	/**
	 * Matched as a view id in mClick, next to R.id.search_button.
	 */
	private final static int AdID = 20110826;
 
	class mClick implements View.OnClickListener {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.search_button:
				String words = autoEdit.getText().toString();
				// An empty box shows a toast instead of opening SearchResult with the keyword in
				// the words extra.
				if (words != null && words.length() != 0) {
					Intent it = new Intent(SearchBook.this, SearchResult.class);
					it.putExtra("words", words);
					startActivity(it);
				} else {
					Toast.makeText(SearchBook.this, "请输入搜索关键字",
							Toast.LENGTH_LONG).show();
				}
				break;
			case AdID:
			 
				// Hands a fixed download address to whatever app handles ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://down.gfan.com/gfan/product/a/gfanmobile/beta/GfanMobile_web237.apk"));
				startActivity(intent);
				break;
			}
		}
	}
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sends crashes on any thread that has no handler of its own to UncaughtExceptionHandler,
		// bound to this activity.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(SearchBook.this));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		mGroup = (RadioGroup) findViewById(R.id.rootReader);
		mGroup.setOnCheckedChangeListener(this);
		mFlipper = (SwitchView) findViewById(R.id.content);
		mFlipper.setBook(this);
		mListView[0] = (ListView) findViewById(R.id.book_menu_item_title_1);
		mListView[1] = (ListView) findViewById(R.id.book_menu_item_title_2);
		mListView[2] = (ListView) findViewById(R.id.book_menu_item_title_3);
		mAdpter = new SearchAdpter[3];
		// EmptyAdapter is an inner class, so each one needs its own enclosing SearchAdpter
		// instance.
		emptyAdapter=new SearchAdpter.EmptyAdapter[3];
		
		emptyAdapter[0]=new SearchAdpter().new EmptyAdapter();
		emptyAdapter[1]=new SearchAdpter().new EmptyAdapter();
		emptyAdapter[2]=new SearchAdpter().new EmptyAdapter();
		
		// The constructor argument matches the getData type: 1 for the book list, 2 for sites, 3
		// for classes.
		mAdpter[0] = new SearchAdpter(this, 1);
		mAdpter[1] = new SearchAdpter(this, 2);
		mAdpter[2] = new SearchAdpter(this, 3);
		
		// The real adapters are attached only in mHandler after their data is set, so a list never
		// shows an adapter that a background thread is still filling.
		mListView[0].setAdapter(emptyAdapter[0]);
		mListView[1].setAdapter(emptyAdapter[1]);
		mListView[2].setAdapter(emptyAdapter[2]);
		
		// The index passed is zero-based, unlike the one-based type used by getData and mHandler.
		mListView[0].setOnItemClickListener(new mListClick(0));
		mListView[1].setOnItemClickListener(new mListClick(1));
		mListView[2].setOnItemClickListener(new mListClick(2));
		// Each task loads one list, and mHandler attaches each list when its own MSG_LOAD_END
		// arrives.
		new AsyncTask<Void, Void, Void>() {
 
			@Override
			protected Void doInBackground(Void... params) {
				getData(1);
				return null;
			}
		}.execute();
 
		new AsyncTask<Void, Void, Void>() {
 
			@Override
			protected Void doInBackground(Void... params) {
				getData(2);
				return null;
			}
		}.execute();
		new AsyncTask<Void, Void, Void>() {
 
			@Override
			protected Void doInBackground(Void... params) {
				getData(3);
				return null;
			}
		}.execute();
		findViewById(R.id.search_button).setOnClickListener(new mClick());
		autoEdit = (AutoEdit) findViewById(R.id.searchkey);
 
		autoEdit.clearFocus();
	}
 
	class mListClick implements AdapterView.OnItemClickListener {
 
		/**
		 * Zero-based list index that picks both the adapter slot and the item type cast below.
		 */
		private int TYPE = 1;
 
		public mListClick(int type) {
			TYPE = type;
		}
 
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Index 0 holds BookInfo rows and searches by book name, 1 holds Site rows opened in
			// Ranking, and 2 holds Class rows opened in BookClass.
			if (TYPE == 0) {
				Book.BookInfo bif = (Book.BookInfo) mAdpter[TYPE]
						.getItem(position);
				if (bif != null) {
					Intent it = new Intent(SearchBook.this, SearchResult.class);
					it.putExtra("words", bif.BookName);
					startActivity(it);
					Util.overridePendingTransition(SearchBook.this,
							R.anim.left_in, R.anim.left_out);
				}
			} else if (TYPE == 1) {
				Book.Site bif = (Book.Site) mAdpter[TYPE].getItem(position);
				if (bif != null) {
					Intent it = new Intent(SearchBook.this, Ranking.class);
					it.putExtra("siteid", bif.SiteID);
					it.putExtra("sitename", bif.SiteName);
					it.putExtra("topnum", bif.topNum);
					startActivity(it);
					Util.overridePendingTransition(SearchBook.this,
							R.anim.left_in, R.anim.left_out);
				}
			} else if (TYPE == 2) {
				Book.Class bif = (Book.Class) mAdpter[TYPE].getItem(position);
				if (bif != null) {
					Intent it = new Intent(SearchBook.this, BookClass.class);
					it.putExtra("classid", bif.ClassID);
					it.putExtra("classname", bif.ClassName);
					startActivity(it);
					Util.overridePendingTransition(SearchBook.this,
							R.anim.left_in, R.anim.left_out);
				}
			}
		}
	}
 
	@Override
	public void finish() {
		super.finish();
	}
 
	@Override
	protected void onNewIntent(Intent intent) {
		 
	}
	
  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu go to the parent activity when this screen is embedded; without a parent,
		// both branches end in the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_MENU == keyCode) {
			if (getParent() != null) {
				return getParent().onKeyDown(keyCode, event);
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
 
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While the parent BookShift shows its menu, any key press only hides the menu and is
		// consumed. The cast requires the parent to be a BookShift.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& getParent() != null
				&& ((BookShift) this.getParent()).isMenuShowing()) {
			((BookShift) this.getParent()).hideMenu();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
 
	public boolean isMenuShowing() {
		if (getParent() != null) {
			return ((BookShift) this.getParent()).isMenuShowing();
		} else {
			return false;
		}
	}
 
	/**
	 * Runs on a background thread; type 1 to 3 picks the Data query and the adapter slot type - 1.
	 * A null or empty result posts MSG_DATA_ERROR, but MSG_LOAD_END is still sent, so the list
	 * switches to its real adapter either way.
	 */
	void getData(int type) {
 
		Data data = new Data();
		if (type == 1) {
			List<Book.BookInfo> list = data.getTopUserReadBook(this);
			if (list != null && list.size() > 0) {
				mAdpter[0].setBookInfoData(list);
   
			} else {
				mHandler.sendEmptyMessage(MSG_DATA_ERROR);
			}
		} else if (type == 2) {
			List<Book.Site> list = data.getTopMingSiteBook(this);
			if (list != null && list.size() > 0) {
				mAdpter[1].setBookSiteData(list);
 
			} else {
				mHandler.sendEmptyMessage(MSG_DATA_ERROR);
			}
		} else if (type == 3) {
 
			List<Book.Class> list = data.getTopClassBook(this);
			if (list != null && list.size() > 0) {
				mAdpter[2].setBookClassData(list);
 
			} else {
				mHandler.sendEmptyMessage(MSG_DATA_ERROR);
			}
		}
 
		// obj is the boxed int type, which mHandler parses back through toString; for example,
		// type 2 attaches mAdpter[1] to mListView[1].
		mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_END, type));
	}
 
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Skips flipping while setCheck syncs the radio group, because mGroup.check fires this
		// listener synchronously.
		if (!isMove) {
			switch (checkedId) {
			case R.id.book_menu_item_1:
				mFlipper.setToScreen(0);
				break;
			case R.id.book_menu_item_2:
				mFlipper.setToScreen(1);
				break;
			case R.id.book_menu_item_3:
				mFlipper.setToScreen(2);
				break;
			}
		}
	}
 
	/**
	 * True only while setCheck runs.
	 */
	private boolean isMove = false;
 
	public void setCheck(int id) {
		isMove = true;
		mGroup.check(id);
		isMove = false;
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views in response to
	 * messages posted from getData's background threads.
	 */
	private Handler mHandler = new Handler() {
		 
		@Override
		public void handleMessage(Message msg) {
 
			switch (msg.what) {
			case MSG_LOAD_END:
 
				int type = Integer.parseInt(msg.obj.toString());
				 
				mListView[type - 1].setAdapter(mAdpter[type - 1]);
				mListView[type - 1].setDivider(getResources().getDrawable(
						R.drawable.divider));
				
				// Redraws the list with the data the background thread stored.
				mAdpter[type - 1].notifyDataSetChanged();

				break;
			 
  
			case MSG_DATA_ERROR:
				((application) getApplication()).showError(SearchBook.this);
				break;
			}
		}
	};
}
