/*
 * Shows the books of one class in two paged lists, 0 (hotList) and 1 (allList), which a radio
 * group and a SwitchView switch between. Each page load runs getRemoteData, then the handler's
 * MSG_LOAD_IMG shows a one-row placeholder, then an AsyncTask calls getData on a worker thread.
 * getData sets adapter data on the UI thread and posts MSG_LOAD_END or MSG_DATA_ERROR, and the
 * handler rebinds the list and its page navigator. Tapping a row opens SearchResult with that
 * book's name. The isMove flag keeps setCheck and onCheckedChanged from triggering each other.
 */
package com.book.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.book.data.Book;
import com.book.data.SearchAdpter;
import com.book.sys.PageNavigatorView;
import com.book.sys.SwitchView;
import com.book.util.Data;
import com.book.util.Util;

import java.util.HashMap;
import java.util.List;

public class BookClass extends baseActivity implements RadioGroup.OnCheckedChangeListener {
	private TextView mTitle;
	private RadioGroup mGroup;
	private SwitchView mFlipper;
	/**
	 * True only while setCheck runs, so the onCheckedChanged call that mGroup.check causes does
	 * not call setToScreen again.
	 */
	private boolean isMove = false;
	/**
	 * Index 0 feeds hotList and index 1 feeds allList; the lists switch to these only after a
	 * successful load.
	 */
	private SearchAdpter[] mAdapter = new SearchAdpter[2];//适配器
	/**
	 * Placeholder adapters shown while a page loads (count 1) or after a failed load (count 0).
	 */
	private SearchAdpter.EmptyAdapter[] emptyAdapter = new SearchAdpter.EmptyAdapter[2];//适配器
	private PageNavigatorView mPageNavi1;//分页
	private PageNavigatorView mPageNavi2;//分页
	private LinearLayout mBottom1;
	private LinearLayout mBottom2;
	private ListView hotList;
	private ListView allList;
	private PageNavigatorView.PageNavigatorInfo mPageInfo1;
	private PageNavigatorView.PageNavigatorInfo mPageInfo2;
	private int classID;
	/**
	 * Last successfully loaded page of each list; starts at 1 and is updated in MSG_LOAD_END.
	 */
	private int[] pIndex = new int[2];
	private static final int MSG_LOAD_END = 1;//数据获取成功
	private static final int MSG_DATA_ERROR = 4;//获取失败
	private static final int MSG_LOAD_IMG = 5;//显示加载提示
	/**
	 * First BookInfo of the last page loaded for list 0; its PageCount gives the navigator's
	 * total.
	 */
	private Book.BookInfo hotDataInfo;
	private Book.BookInfo allDataInfo;
	// 下一页 上一页
	private PageNavigatorView.OnPageChangedListener mPageChange1 = new PageNavigatorView.OnPageChangedListener() {
		public void onPrevLinkClick() {
			// 加载上一页
			int curPage = mPageNavi1.getCurrentIndex() - 1;
			getRemoteData(0, classID, curPage);
		}

		public void onNextLinkClick() {
			// 加载下一页
			int curPage = mPageNavi1.getCurrentIndex() + 1;
			getRemoteData(0, classID, curPage);
		}

		public void onCurrentIndexChanged() {
			int pageIndex = mPageNavi1.getCurrentIndex();
			getRemoteData(0, classID, pageIndex);
		}
	};
	// 下一页 上一页
	private PageNavigatorView.OnPageChangedListener mPageChange2 = new PageNavigatorView.OnPageChangedListener() {
		public void onPrevLinkClick() {
			// 加载上一页
			int curPage = mPageNavi2.getCurrentIndex() - 1;
			getRemoteData(1, classID, curPage);
		}

		public void onNextLinkClick() {
			// 加载下一页
			int curPage = mPageNavi2.getCurrentIndex() + 1;
			getRemoteData(1, classID, curPage);
		}

		public void onCurrentIndexChanged() {
			int pageIndex = mPageNavi2.getCurrentIndex();
			getRemoteData(1, classID, pageIndex);
		}
	};
	/**
	 * Created during activity construction, so it runs on the main thread and can touch views and
	 * adapters.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_END:
				// Map filled by getData; page and type are boxed ints, read back through
				// String.valueOf.
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				if (result != null) {
					Book.BookInfo info = (Book.BookInfo) result.get("info");
					int page = Integer.parseInt(String.valueOf(result.get("page")));
					if (String.valueOf(result.get("type")).equals("0")) {
						mPageNavi1.setVisibility(View.VISIBLE);
						mPageNavi1.setTotalCount(info.PageCount);
						mPageNavi1.setCurrentIndex(page);
						mBottom1.setVisibility(View.VISIBLE);
						mBottom1.setBackgroundResource(R.drawable.dir_list_page_bg);
						pIndex[0] = page;
						hotDataInfo = info;
						// The list is rebound on every load because MSG_LOAD_IMG swapped in the
						// placeholder adapter.
						hotList.setAdapter(mAdapter[0]);
						hotList.setDivider(getResources().getDrawable(R.drawable.divider));
						mAdapter[0].notifyDataSetChanged();
					} else {
						mPageNavi2.setVisibility(View.VISIBLE);
						mPageNavi2.setTotalCount(info.PageCount);
						mPageNavi2.setCurrentIndex(page);
						mBottom2.setVisibility(View.VISIBLE);
						mBottom2.setBackgroundResource(R.drawable.dir_list_page_bg);
						pIndex[1] = page;
						allDataInfo = info;
						allList.setAdapter(mAdapter[1]);
						allList.setDivider(getResources().getDrawable(R.drawable.divider));
						mAdapter[1].notifyDataSetChanged();
					}
				}
				break;
			case MSG_DATA_ERROR:
				// 无类型时按第一个列表处理
				if (msg.obj == null || String.valueOf(msg.obj).equals("0")) {
					// Count 0 removes the loading row; the pager bar stays hidden because there is
					// no page count.
					emptyAdapter[0].setCount(0);
					emptyAdapter[0].notifyDataSetChanged();
					mBottom1.setVisibility(View.GONE);
				} else {
					emptyAdapter[1].setCount(0);
					emptyAdapter[1].notifyDataSetChanged();
					mBottom2.setVisibility(View.GONE);
				}
				((application) getApplication()).showError(BookClass.this);
				break;
			case MSG_LOAD_IMG:
				// obj is the boxed type; the pager bar is hidden and one placeholder row shown
				// until the result arrives.
				if (msg.obj == null || String.valueOf(msg.obj).equals("0")) {
					mBottom1.setVisibility(View.GONE);
					hotList.setAdapter(emptyAdapter[0]);
					emptyAdapter[0].setCount(1);
					emptyAdapter[0].notifyDataSetChanged();
					hotList.setDivider(null);
				} else {
					mBottom2.setVisibility(View.GONE);
					allList.setAdapter(emptyAdapter[1]);
					emptyAdapter[1].setCount(1);
					emptyAdapter[1].notifyDataSetChanged();
					allList.setDivider(null);
				}
				break;
			}
		}
	};
	
	/**
	 * initData runs last so that both lists, adapters and navigators exist before any handler
	 * message uses them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.class_list);

		mTitle = (TextView) findViewById(R.id.bartitle);
		mGroup = (RadioGroup) findViewById(R.id.rootReader);
		mGroup.setOnCheckedChangeListener(this);
		mFlipper = (SwitchView) findViewById(R.id.content);
		mFlipper.setBookClass(this);
		
		// Title is left unchanged when the classname extra is absent.
		String classname = getIntent().getStringExtra("classname");
		if (classname != null) {
			mTitle.setText(classname);
			setTitle(classname);
		}
		//分页栏
		mBottom1 = (LinearLayout) findViewById(R.id.left_bar);
		mBottom1.setVisibility(View.GONE);
		mBottom2 = (LinearLayout) findViewById(R.id.right_bar);
		mBottom2.setVisibility(View.GONE);
		
		hotList = (ListView) findViewById(R.id.book_menu_item_title_1);
		hotList.setDivider(null);
		hotList.setOnItemClickListener(new mItemClick(0));
		// EmptyAdapter is an inner class, so a SearchAdpter instance is created just to construct
		// it.
		emptyAdapter[0] = new SearchAdpter().new EmptyAdapter();
		hotList.setAdapter(emptyAdapter[0]);
		allList = (ListView) findViewById(R.id.book_menu_item_title_2);
		allList.setDivider(null);
		allList.setOnItemClickListener(new mItemClick(1));
		emptyAdapter[1] = new SearchAdpter().new EmptyAdapter();
		allList.setAdapter(emptyAdapter[1]);

		pIndex[0] = 1;
		pIndex[1] = 1;
		mAdapter[0] = new SearchAdpter(BookClass.this, 4);
		mAdapter[1] = new SearchAdpter(BookClass.this, 4);
		// Falls back to class 0 when the extra is missing.
		classID = getIntent().getIntExtra("classid", 0);
        View mainBody = findViewById(R.id.main_body);
        //导航栏
    	mPageNavi1 = new PageNavigatorView(this);
    	mPageNavi1.setParent(mainBody);
		// Inner class of the navigator, created through it. It starts at page 1 with 0 pages, and
		// the navigator stays INVISIBLE until the first successful load.
		mPageInfo1 = mPageNavi1.new PageNavigatorInfo();
		mPageInfo1.mCurrentIndex = 1;
		mPageInfo1.mTotalCount = 0;
		mPageInfo1.mNextLink = getResources().getString(R.string.novel_rank_nextLink);
		mPageInfo1.mPrevLink = getResources().getString(R.string.novel_rank_prevLink);
		mPageInfo1.mPageJumpUrl = "http://app1.novelsite.example/apps.aspx?apid=1&fucid=8&psize=%d&bid=%d&p=%d";
		mPageNavi1.setPageNavigatorInfo(mPageInfo1);
		mPageNavi1.setOnPageChangedListener(mPageChange1);
		mPageNavi1.setVisibility(View.INVISIBLE);
		mBottom1.addView(mPageNavi1, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
    	mPageNavi2 = new PageNavigatorView(this);
    	mPageNavi2.setParent(mainBody);
		mPageInfo2 = mPageNavi2.new PageNavigatorInfo();
		mPageInfo2.mCurrentIndex = 1;
		mPageInfo2.mTotalCount = 0;
		mPageInfo2.mNextLink = getResources().getString(R.string.novel_rank_nextLink);
		mPageInfo2.mPrevLink = getResources().getString(R.string.novel_rank_prevLink);
		mPageInfo2.mPageJumpUrl = "http://app1.novelsite.example/apps.aspx?apid=1&fucid=8&psize=%d&bid=%d&p=%d";
		mPageNavi2.setPageNavigatorInfo(mPageInfo2);
		mPageNavi2.setOnPageChangedListener(mPageChange2);
		mPageNavi2.setVisibility(View.INVISIBLE);
		mBottom2.addView(mPageNavi2, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Both lists request page 1 at once, each on its own AsyncTask.
		initData(0);
		initData(1);
	}
	public void finish() {
		super.finish();
	}
	public void initData(int type) {
		getRemoteData(type, classID, 1);
	}
	/**
	 * The placeholder message is sent on the calling thread before the task starts, so it is
	 * queued ahead of the worker's result message.
	 */
	private void getRemoteData(int type, int cid, int idx) {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_IMG, type));
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				getData(type, cid, idx);
				return null;
			}
		}.execute();
	}
	/**
	 * Runs on the AsyncTask worker thread. Adapter data is replaced on the UI thread, and the list
	 * is attached and notified when MSG_LOAD_END reaches it. A null or empty result posts
	 * MSG_DATA_ERROR with the type instead.
	 */
	void getData(int type, int cid, int page) {
		Data data = new Data();
		// List 0 requests with false and list 1 with true, because hot is negated in the call.
		boolean hot = type == 0 ? true : false;
		List<Book.BookInfo> list = data.getClassBookList(BookClass.this,
							 cid, page, hot==false);
		// An empty list is handled like null, as an error for that type.
		if (list != null && list.size()>0) {
			// setData is posted to the main thread before MSG_LOAD_END is sent, so the adapter
			// holds the new page before the handler notifies it.
			runOnUiThread(new Runnable() {
				public void run() {
					if (hot)
					mAdapter[0].setData(list, page);
					else
					mAdapter[1].setData(list, page);
				}
			});
			HashMap<String, Object> result = new HashMap<String, Object>();
			// The first item's PageCount is taken as the total page count for the navigator.
			result.put("info",list.get(0));
			result.put("page",page);
			result.put("type",type);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_END, result));
	} else {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_DATA_ERROR, type));
	}
	}
	/**
	 * Opens a search for the book by name, with a left slide animation.
	 */
	void openIntent(String content) {
		Intent intent = new Intent(BookClass.this,
				SearchResult.class);
		intent.putExtra("words", content);
		startActivity(intent);
		Util.overridePendingTransition(BookClass.this, R.anim.left_in,
				R.anim.left_out);
	}
	/**
	 * Moves the SwitchView only for user taps, not for checks made through setCheck.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (!isMove) {
			switch (checkedId) {
			case R.id.book_menu_item_1:
				mFlipper.setToScreen(0);
				break;
			case R.id.book_menu_item_2:
				mFlipper.setToScreen(1);
				break;
			}
		}
	}
	public void setCheck(int id) {
		isMove = true;
		mGroup.check(id);
		isMove = false;
	}
	/**
	 * Back finishes the activity and consumes the key; any other key gets default handling.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			flag = true;
			break;
		}
		
		if (flag == false) {
			return super.dispatchKeyEvent(event);
		} else {
			return true;
		}
	}
	/**
	 * mType picks which adapter a tap reads from; a null item does nothing.
	 */
	class mItemClick implements AdapterView.OnItemClickListener {
		private int mType = 0;
		
		public mItemClick(int type) {
			mType = type;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			if (mType == 0) {
				if (mAdapter[0] != null) {
					Book.BookInfo info = (Book.BookInfo) mAdapter[0].getItem(index);
					if (info != null) {
						openIntent(info.BookName);
					}
				}
			} else {
				if (mAdapter[1] != null) {
					Book.BookInfo info = (Book.BookInfo) mAdapter[1].getItem(index);
					if (info != null) {
						openIntent(info.BookName);
					}
				}
			}	
		}
	}
}
