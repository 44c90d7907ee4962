/*
 * Shows the list of recently read books, checks in the background whether any have newer chapters,
 * and lets the user open, inspect or delete entries; a swipeable footer row leads to CardBook. On
 * start the adapter loads its rows, then checkUpdate runs Data.getUpdateBook on a worker thread,
 * stores the result in mListData and posts MSG_UPDATE_DATA to mHandler, whose updateData2 saves
 * each result and refreshes the list on the main thread. Deleting goes from a confirm dialog to
 * deleteItem, which removes files on a worker thread and posts MSG_DELETE_END so the adapter and
 * title are updated. Delete mode is held twice, in mDeleteStatus and in topButton's tag, and every
 * branch that changes one also changes the other.
 */
package com.book.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.book.data.Book;
import com.book.data.DataProvider;
import com.book.data.RecentAdpter;
import com.book.set.Setting;
import com.book.sys.JAlertDialog;
import com.book.sys.LockerImage;
import com.book.sys.ViewScroller;
import com.book.util.Data;
import com.book.util.FileUtil;
import com.book.util.UncaughtExceptionHandler;
import com.book.util.Util;

import java.util.List;

public class RecentRead extends baseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Message codes for mHandler; worker threads send these so that view updates run on the main
	 * thread.
	 */
	private static final int MSG_FILE_NOT_EXIST = 404;
	private static final int MSG_UPDATE_END1 = 1;
	private static final int MSG_UPDATE_DATA = 2;
	private static final int MSG_CLOSE_BOX = 3;
	private static final int MSG_DELETE_END = 4;
	private ListView mList;
	private RecentAdpter mAdpater;
	private TextView mTitle;
	private LockerImage mFlash;
	private ViewScroller mBottom;
	/**
	 * Request code for CardBook; onActivityResult snaps the footer forward when this code returns.
	 */
	public static final int REQUEST_CARD_BOOK = 1000;
	private Button topButton;
	/**
	 * Id of the last managed context dialog, 0 until the first long press; it is dismissed before
	 * another is shown.
	 */
	private int mDialogID;
	/**
	 * List position of the last long-pressed item, read later by ListItemContextMenu,
	 * showDeleteDialog() and startIntent(int).
	 */
	private int mPosition;
	private JAlertDialog mDialog;
	/**
	 * Written on a worker thread by checkData and read on the main thread only after
	 * MSG_UPDATE_DATA arrives.
	 */
	private List<Book.BookInfo> mListData;
	private ProgressDialog m_progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recentread);
		mTitle = (TextView) findViewById(R.id.bartitle);
		mList = (ListView) findViewById(R.id.list);
		// The footer is inflated without a parent and added as a list footer, so it sits as a row
		// after the real items; that is why onItemLongClick checks position against getRealCount.
		mBottom = (ViewScroller) getLayoutInflater().inflate(R.layout.recentread_bottom, null);
		mBottom.setRWidth(getResources().getDimensionPixelSize(R.dimen.recent_bottom_right_img));
		mList.addFooterView(mBottom);
		mBottom.findViewById(R.id.page_stop).setOnClickListener(new mClick());
		mFlash = (LockerImage) mBottom.findViewById(R.id.page_title);
		mFlash.setOnClickListener(new mClick());
		mAdpater = new RecentAdpter(this);
		mList.setAdapter(mAdpater);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		// The count title is set only for a non-empty list; otherwise the title stays as it is
		// until updateView runs.
		if (mAdpater.getRealCount() > 0) {
			mTitle.setText(getResources().getString(R.string.read_recent_title_2,
					mAdpater.getRealCount()));
		}
		// The manage button stays hidden while the update check shows its loading indicator;
		// hideTopView shows it again.
		topButton = (Button) findViewById(R.id.barbutton);
		topButton.setVisibility(View.GONE);
		topButton.setOnClickListener(new mClick());
		((ProgressBar) findViewById(R.id.loadimg)).setVisibility(View.VISIBLE);
		TextView txtTv = ((TextView) findViewById(R.id.loadtxt));
		txtTv.setText(R.string.recent_top_update_message);
		txtTv.setVisibility(View.VISIBLE);
		// The update check starts only when setAppStartTime returns true; otherwise the loading
		// indicator is hidden at once.
		if (Setting.getInstance(this).setAppStartTime()) {
			checkUpdate(mAdpater.getIDs(), mAdpater.getLastChapterIDs());
		} else {
			hideTopView();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.book.ui.update");
		filter.addAction("com.book.ui.close");
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		this.registerReceiver(mInfoReceiver, filter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent to this running activity reloads the adapter and title.
		upData1();
	}

	public void upData1() {
		mAdpater.notifyData();
		updateView();
	}
	
	public void notifyData(){
		mAdpater.notifyData();
	}

	/**
	 * The handler is built during construction on the main thread, so messages from AsyncTask
	 * workers are handled where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_END1:
				updateView();
				break;
			case MSG_UPDATE_DATA:
				updateData2();
				break;
			case MSG_FILE_NOT_EXIST:
				((application) getApplication()).showToast(RecentRead.this,
						R.string.file_not_exist_error);
				upData1();
				break;
			case MSG_CLOSE_BOX:
				mBottom.snapNext();
				break;
			case MSG_DELETE_END:
				// msg.obj is the ReadRecent passed in by deleteItem.
				Book.ReadRecent bookInfo = (Book.ReadRecent) msg.obj;
				mAdpater.refrush(bookInfo.BookID);
				mAdpater.delDelete(bookInfo);
				updateView();
				if (mAdpater.getRealCount() > 0) {
					mTitle.setText(getResources().getString(R.string.read_recent_title_2,
							mAdpater.getRealCount()));
				} else {
					// Once the last item is deleted, delete mode is left: button text, tag and
					// flag are reset together.
					topButton.setText(R.string.read_recent_manage_1);
					topButton.setTag(null);
					mDeleteStatus = false;
				}
				// deleteItem sets m_progressDialog before starting the task that sends this
				// message, so it is not null here.
				m_progressDialog.dismiss();
				break;
			}
		}
	};

	/**
	 * For each updated book the new info is saved through DataProvider, its id is marked in the
	 * adapter and its info is merged in; a null or empty result skips straight to updateView.
	 */
	void updateData2() {
		if (mListData != null && mListData.size() > 0) {
			Book.BookInfo bookInfo;
			for (int i = 0; i < mListData.size(); i++) {
				bookInfo = mListData.get(i);
				DataProvider.getInstance(this).updateRecentLastList(bookInfo);
				mAdpater.putUpdateBookID(bookInfo.BookID);
				mAdpater.setUpInfo(bookInfo);
			}
		}
		updateView();
	}

	void hideTopView() {
		((Button) findViewById(R.id.barbutton)).setVisibility(View.VISIBLE);
		((ProgressBar) findViewById(R.id.loadimg)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.loadtxt)).setVisibility(View.GONE);
	}

	/**
	 * The adapter is redrawn only when update results exist; the title then shows the count, e.g.
	 * 3 items give read_recent_title_2 formatted with 3, while 0 items give read_recent_title_1.
	 */
	void updateView() {
		hideTopView();
		if (mListData != null && mListData.size() > 0) {
			mAdpater.notifyDataSetChanged();
		}
		if (mAdpater != null && mAdpater.getRealCount() > 0) {
			mTitle.setText(getResources().getString(R.string.read_recent_title_2,
					mAdpater.getRealCount()));
		} else
			mTitle.setText(R.string.read_recent_title_1);
	}

	/**
	 * With null or empty book ids no worker is started and the indicator is hidden; aids is passed
	 * through unchanged.
	 */
	public void checkUpdate(final String bids, final String aids) {
		if (bids != null && bids.length() > 0) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					checkData(bids, aids);
					return null;
				}
			}.execute();
		} else {
			hideTopView();
		}
	}

	/**
	 * Runs on the AsyncTask worker thread, so it only stores the result and signals the handler
	 * instead of touching views.
	 */
	private void checkData(String bids, String aids) {
		Data data = new Data();
		mListData = data.getUpdateBook(this, bids, aids);
		mHandler.sendEmptyMessage(MSG_UPDATE_DATA);
	}

	/**
	 * Does nothing unless delete mode is on, which a non-null button tag marks.
	 */
	public void setNoDelete() {
		if (topButton.getTag() != null) {
			topButton.setText(R.string.read_recent_manage_1);
			topButton.setTag(null);
			mAdpater.clearDelete();
			mAdpater.notifyData();
			mDeleteStatus = false;
		}
	}

	/**
	 * Toggles delete mode, using the tag "s" as the marker, then shows or hides each visible row's
	 * delete button.
	 */
	public void setDelete() {
		Book.ReadRecent item;
		if (topButton.getTag() == null) {
			topButton.setText(R.string.cancel);
			topButton.setTag("s");
			mDeleteStatus = true;
		} else {
			topButton.setText(R.string.read_recent_manage_1);
			topButton.setTag(null);
			mDeleteStatus = false;
		}
		for (int i = 0; i < mAdpater.getRealCount(); i++) {
			item = mAdpater.getItem(i);
			if (item != null) {
				// Rows are found by their BookID tag; items scrolled off screen have no view and
				// are skipped here.
				View view = mList.findViewWithTag(item.BookID);
				if (view != null) {
					View deleteBTN = view.findViewById(R.id.delete);
					if (deleteBTN != null) {
						if (topButton.getTag() != null) {
							deleteBTN.setVisibility(View.VISIBLE);
						} else {
							deleteBTN.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		// In delete mode every item is marked in the adapter; leaving it clears all marks.
		if (topButton.getTag() != null) {
			mAdpater.allDelete();
		} else {
			mAdpater.clearDelete();
		}
	}

	private boolean mDeleteStatus = false;

	public boolean getDeleteStatus() {
		return mDeleteStatus;
	}

	void startIntent() {
		startActivityForResult(new Intent(RecentRead.this, CardBook.class),
				REQUEST_CARD_BOOK);
		Util.overridePendingTransition(this,R.anim.right_in,R.anim.right_out);
	}

	public void showDeleteDialog(Book.ReadRecent recent) {
		mDialog = new JAlertDialog(RecentRead.this);
		mDialog.setTitle(R.string.delete_alert_title);
		mDialog.setTag(recent);
		mDialog.setMessage(getResources()
				.getString(R.string.delete_alert_message, recent.BookName));
		mDialog.setOKClick(new mClick());
		mDialog.setCancelEnable();
		// Posted so the dialog is shown after the current layout pass; it is anchored to the
		// parent if that is still waiting for layout, otherwise to the list.
		mList.post(new Runnable() {
			@Override
			public void run() {
				if (mList.getParent() != null
						&& mList.getParent().isLayoutRequested()) {
					mDialog.show((View) mList.getParent());
				} else {
					mDialog.show(mList);
				}
			}
		});
	}

	/**
	 * Deletes the item at mPosition, i.e. the one chosen from the long-press menu.
	 */
	public void showDeleteDialog() {
		Book.ReadRecent item = mAdpater.getItem(mPosition);
		if (item != null) {
			mDialog = new JAlertDialog(RecentRead.this);
			mDialog.setTitle(R.string.delete_alert_title);
			mDialog.setTag(item);
			mDialog.setMessage(getResources()
					.getString(R.string.delete_alert_message, item.BookName));
			mDialog.setOKClick(new mClick());
			mDialog.setCancelEnable();
			mDialog.show((View) mList.getParent());
		}
	}

	/**
	 * One listener serves the footer, the top button, the dialog OK button and each row's delete
	 * button, choosing its action by view id.
	 */
	public class mClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Book.ReadRecent recent;
			switch (v.getId()) {
			case R.id.page_stop:
				startIntent();
				break;
			// On footer screen 0 a tap slides to the next screen; on any other screen it slides
			// back and opens CardBook.
			case R.id.page_title:
				if (mBottom.getCurrentScreen() == 0) {
					mBottom.snapNext();
				} else {
					mBottom.snapPrev();
					startIntent();
				}
				break;
			case R.id.barbutton:
				setDelete();
				break;
			// The ReadRecent comes from the tag set by showDeleteDialog; the dialog is dismissed
			// whether or not a delete started.
			case R.id.dlg_ok:
				if (mDialog != null && mDialog.isShowing()) {
					if (mDialog.getTag() != null) {
						recent = (Book.ReadRecent) mDialog.getTag();
					} else {
						recent = null;
					}
					if (recent != null) {
						deleteItem(recent);
					}
					mDialog.dismiss();
				}
				break;
			// Each row's delete button carries its ReadRecent as its tag.
			case R.id.delete:
				recent = (Book.ReadRecent) v.getTag();
				showDeleteDialog(recent);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Book.ReadRecent item = mAdpater.getItem(position);
		// In delete mode a tap asks to delete the book instead of opening it.
		if (item != null && mDeleteStatus) {
			showDeleteDialog(item);
		} else if (item != null) {
			// Card books open only if their local file still exists; otherwise a toast is shown
			// and the list reloads.
			if (item.isCard == 1){
				if(!FileUtil.isFileExistCard(this, item.BookID, item.CoverLink)){
					mHandler.sendEmptyMessage(MSG_FILE_NOT_EXIST);
					return ;
				}
			}
			Intent intent = new Intent(this, Page.class);
			intent.putExtra("bookid", item.BookID);
			this.startActivity(intent);
			Util.overridePendingTransition(this,R.anim.zoom_enter,R.anim.zoom_exit);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long press is ignored in delete mode and on the footer row.
		if (!mDeleteStatus && position<mAdpater.getRealCount()) {
			if (mDialogID > 0)
				dismissDialog(mDialogID);
			mPosition = position;
			Book.ReadRecent item = mAdpater.getItem(position);
			// card books and normal books use separate dialog ids, since their menus differ
			if (item != null && item.isCard == 1){
				// For example, position 4 gives id 5 for a card book and 1004 for others; Activity
				// caches dialogs by id, so a repeated long press on the same row reuses its
				// dialog.
				mDialogID = position+1;
			}else{
				mDialogID = position+1000;
			}
			showDialog(mDialogID);
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids from onItemLongClick are always positive, so they all get the context menu here.
		if (id > 0) {
			return new ListItemContextMenu(this, id).createDialog();
		} else {
			return super.onCreateDialog(id);
		}
	}

	class ListItemContextMenu implements DialogInterface.OnClickListener {
		private RecentRead mContext;
		private Book.ReadRecent recent;

		/**
		 * The id argument is unused; the item comes from mPosition.
		 */
		public ListItemContextMenu(RecentRead context, int id) {
			mContext = context;
			recent = mAdpater.getItem(mPosition);
		}

		Dialog createDialog() {
			String array[] = null;
			// Card books get a different menu array, which changes what index 1 means in onClick.
			if (recent != null && recent.isCard == 1) {
				array = mContext.getResources().getStringArray(
						R.array.novel_list_item_menu_1);
			} else {
				array = mContext.getResources().getStringArray(
						R.array.novel_list_item_menu);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setAdapter(new ArrayAdapter<String>(mContext,
					R.layout.novel_list_item_menu, array), this);
			builder.setInverseBackgroundForced(true);
			return builder.create();
		}

		/**
		 * Index 0 opens the reader, 1 deletes a card book or opens the info page for others, 2
		 * opens the chapter list and 3 deletes.
		 */
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				startIntent(1);
				break;
			case 1:
				if(recent!=null && recent.isCard == 1){
					mContext.showDeleteDialog();
				}else{
					startIntent(2);
				}
				break;
			case 2:
				startIntent(3);
				break;
			case 3:
				mContext.showDeleteDialog();
				break;
			}
		}
	}

	/**
	 * flag 1 opens Page, 2 opens BookInfo, 3 opens BookDir; each receives the book id, and BookDir
	 * also gets the name.
	 */
	void startIntent(int flag) {
		Book.ReadRecent item = mAdpater.getItem(mPosition);
		if (item != null) {
			if (item.isCard == 1){
				if(!FileUtil.isFileExistCard(this, item.BookID, item.CoverLink)){
					mHandler.sendEmptyMessage(MSG_FILE_NOT_EXIST);
					return ;
				}
			}
			Intent intent = null;
			switch (flag) {
			case 1:
				intent = new Intent(this, Page.class);
				intent.putExtra("bookid", item.BookID);
				this.startActivity(intent);
				Util.overridePendingTransition(this,R.anim.zoom_enter,R.anim.zoom_exit);
				break;
			case 2:
				intent = new Intent(this, BookInfo.class);
				intent.putExtra("bookid", item.BookID);
				this.startActivity(intent);
				Util.overridePendingTransition(this,R.anim.left_in,R.anim.left_out);
				break;
			case 3:
				intent = new Intent(this, BookDir.class);
				intent.putExtra("bookid", item.BookID);
				intent.putExtra("bookname", item.BookName);
				this.startActivity(intent);
				Util.overridePendingTransition(this,R.anim.left_in,R.anim.left_out);
				break;
			}
		}
	}

	void deleteItem(final Book.ReadRecent recent) {
		m_progressDialog = ProgressDialog.show(this, "", "正在删除"
				+ recent.BookName + "...", true, true);
		// Volume key releases are consumed while the progress dialog is up; other keys pass
		// through.
		m_progressDialog.setOnKeyListener(new ProgressDialog.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// swallow volume key releases while deleting
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (KeyEvent.KEYCODE_VOLUME_UP == keyCode || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
						return true;
					}
				}
				return false;
			}
		});
		// The dialog can be cancelled, but the empty listener leaves the delete running and
		// MSG_DELETE_END still arrives.
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on a worker thread; the list is updated only once the handler receives
				// MSG_DELETE_END.
				FileUtil.deleteBook(getApplicationContext(), recent.BookID,recent.CoverLink);
				mHandler.sendMessage(mHandler.obtainMessage(MSG_DELETE_END,
						recent));
				return null;
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_CARD_BOOK is handled; resultCode and data are ignored.
		if (REQUEST_CARD_BOOK == requestCode) {
			mBottom.snapNext();
		}
	}

	/**
	 * An update broadcast reloads the list; a close broadcast snaps the footer forward.
	 */
	private BroadcastReceiver mInfoReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.book.ui.update".equals(action)) {
				upData1();
			} else if ("com.book.ui.close".equals(action)) {
				mBottom.snapNext();
			}
		}
	};

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(mInfoReceiver);
		super.onDestroy();
	}
	
	/**
	 * Public wrappers so other code can slide the footer scroller.
	 */
	public void snapPrev(){
		mBottom.snapPrev();
	};
	
	public void snapNext(){
		mBottom.snapNext();
	};
}
