/*
 * Builds two tabs, each hosting its own activity, and fills an in-layout menu panel from two
 * parallel arrays. MENU and BACK go through dispatchKeyEvent to onKeyDown: MENU toggles the panel,
 * and BACK closes it if open or otherwise asks to exit. Each menu item carries its index as its
 * tag, which mMenuClick switches on after hiding the panel. The exit, feedback and about dialogs
 * are all shown over the tab host.
 */
package com.book.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.book.sys.JAlertDialog;
import com.book.util.Data;
import com.book.util.UncaughtExceptionHandler;
import com.book.util.Util;
import com.book.util.SiteUtil;
import com.book.util.checkUpdate;

/**
 * The launcher: the shelf (tab 0) and the store (tab 1), chosen by the "tab" extra, and the
 * MENU key's menu. Its start also checks for a new version and syncs the sites' colours.
 */
public class BookShift extends TabActivity {
	/**
	 * Parallel to MENU_TEXTS: entry i of each makes menu item i, and i is also the case mMenuClick
	 * runs, so both arrays must keep the same length and order.
	 */
	private static final int[] MENU_ICONS = { R.drawable.book_menu_item_img_0,
			R.drawable.book_menu_item_img_1, R.drawable.book_menu_item_img_2,
			R.drawable.book_menu_item_img_3, R.drawable.book_menu_item_img_4 };
	private static final int[] MENU_TEXTS = { R.string.book_menu_item_text_1,
			R.string.book_menu_item_text_2, R.string.book_menu_item_text_3,
			R.string.book_menu_item_text_4, R.string.exit_title };
	private TabHost mTabHost;
	private View mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the rest of startup, so an exception thrown later on a thread with no handler
		// of its own reaches it.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_shift);
		mTabHost = getTabHost();
		addTab("shelf", R.string.novel_reader_shelf, RecentRead.class);
		addTab("store", R.string.novel_reader_homepage, SearchBook.class);
		// Without the extra, tab 0, the shelf, is shown.
		mTabHost.setCurrentTab(getIntent().getIntExtra("tab", 0));

		mMenu = findViewById(R.id.book_main_menu);
		ViewGroup items = (ViewGroup) mMenu.findViewById(R.id.content);
		for (int i = 0; i < MENU_ICONS.length; i++) {
			// Inflated with attachToRoot false so it takes layout params from items; it is added
			// by addView below.
			View item = LayoutInflater.from(this).inflate(R.layout.bookmainmenu_item, items, false);
			((ImageView) item.findViewById(R.id.book_menu_item_image)).setImageResource(MENU_ICONS[i]);
			((TextView) item.findViewById(R.id.book_menu_item_title)).setText(MENU_TEXTS[i]);
			// The index is boxed to an Integer here, and mMenuClick unboxes it to choose the
			// action.
			item.setTag(i);
			item.setOnClickListener(new mMenuClick());
			items.addView(item);
		}
		new checkUpdate(this, mTabHost).checkVersion(false);
		new SiteUtil(this).start();
	}

	private void addTab(String tag, int label, Class<?> screen) {
		View head = LayoutInflater.from(this).inflate(R.layout.shift_head, null);
		((TextView) head.findViewById(R.id.title)).setText(label);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(head)
				.setContent(new Intent(this, screen)));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current; an intent without the tab extra leaves the shown tab as it is.
		setIntent(intent);
		mTabHost.setCurrentTab(intent.getIntExtra("tab", mTabHost.getCurrentTab()));
	}

	public boolean isMenuShowing() {
		return mMenu.getVisibility() == View.VISIBLE;
	}

	public void hideMenu() {
		mMenu.setVisibility(View.GONE);
	}

	/**
	 * MENU and BACK are taken here before the tabs' screens see them.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int key = event.getKeyCode();
		// Both keys are consumed here, so the tabs' activities never get them. Only ACTION_DOWN
		// acts, so one press toggles the menu once and not again on release.
		if (key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				onKeyDown(key, event);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mMenu.setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isMenuShowing())
				hideMenu();
			else
				showExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class mMenuClick implements View.OnClickListener {
		public void onClick(View v) {
			hideMenu();
			// The cases follow the order of MENU_ICONS; index 4 opens the same exit dialog as
			// BACK.
			switch ((Integer) v.getTag()) {
			case 0:
				startActivity(new Intent(BookShift.this, CardBook.class));
				Util.overridePendingTransition(BookShift.this, R.anim.right_in, R.anim.right_out);
				break;
			case 1:
				showFeedBack();
				break;
			case 2:
				Util.sendMSG(BookShift.this, getString(R.string.app_name), "推荐一个好用的手机阅读软件");
				break;
			case 3:
				showAbout();
				break;
			case 4:
				showExit();
				break;
			}
		}
	}

	void showExit() {
		final JAlertDialog dialog = new JAlertDialog(this);
		dialog.setTitle(R.string.exit_title);
		dialog.setMessage(R.string.exit_message);
		dialog.setOKClick(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.setCancelEnable();
		dialog.show(mTabHost);
	}

	void showFeedBack() {
		final JAlertDialog dialog = new JAlertDialog(this, R.layout.app_alert, 0,
				getResources().getDimensionPixelSize(R.dimen.dialog_height_3));
		final View view = LayoutInflater.from(this).inflate(R.layout.user_feed_back, null);
		dialog.setTitle(R.string.user_feed_back_title);
		dialog.setView(view);
		dialog.setOKClick(R.string.user_feed_back_text, new View.OnClickListener() {
			public void onClick(View v) {
				final String text = ((EditText) view.findViewById(R.id.input_text_value)).getText().toString().trim();
				// Input that is empty or only spaces leaves the dialog open and shows a toast.
				if (text.length() == 0) {
					((application) getApplication()).showToast(BookShift.this, R.string.user_feed_back_edit_error);
					return;
				}
				// The dialog closes before sending, and the result arrives later as a toast.
				dialog.dismiss();
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						// Runs off the UI thread; a null reply counts as a failure in
						// onPostExecute.
						return new Data().sendFeedBack(BookShift.this, text);
					}

					@Override
					protected void onPostExecute(String result) {
						((application) getApplication()).showToast(BookShift.this, result != null
								? R.string.user_fedd_back_send_sucess : R.string.user_fedd_back_send_error);
					}
				}.execute();
			}
		});
		dialog.setCancelEnable();
		dialog.show(mTabHost);
	}

	void showAbout() {
		final JAlertDialog dialog = new JAlertDialog(this, R.layout.app_alert, 0,
				getResources().getDimensionPixelSize(R.dimen.dialog_height_3));
		View view = LayoutInflater.from(this).inflate(R.layout.abount_us, null);
		view.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The about dialog closes before the update dialog opens over the same tab host.
				dialog.dismiss();
				new checkUpdate(BookShift.this, mTabHost).show();
			}
		});
		dialog.setTitle(R.string.app_about_us_title);
		dialog.setView(view);
		dialog.setOKEnable();
		dialog.show(mTabHost);
	}
}
