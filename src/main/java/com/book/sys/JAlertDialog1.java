/*
 * Shows a dialog inside a full-screen PopupWindow. The inflated layout gets a fixed size and is
 * centred on a half-transparent RelativeLayout sized to the display. Its message area is a
 * ScrollView, so long text or a custom view can scroll, and setAlign can pin the message text to
 * the top left. Setters return this for chaining before show(anchor). The buttons and the Back key
 * close the popup unless callers install their own click handlers.
 */
package com.book.sys;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.book.ui.R;

public class JAlertDialog1 {

	private PopupWindow mPopupWindow;
	private Context mContext;
	private TextView mTitle;
	private TextView mMsg;
	private View mView;
	private Button mOk;
	private Button mCancel;
	private LinearLayout mLayoutTitle;
	private ScrollView mLayoutMessage;
	private RelativeLayout mLayoutBody;
	private ImageView mIcon;

	/**
	 * Uses the app_alert layout, with zero sizes that fall back to the dimension resources.
	 */
	public JAlertDialog1(Context context) {
		this(context, R.layout.app_alert, 0, 0);
	}

	public JAlertDialog1(Context context, int layoutId) {
		this(context, layoutId, 0, 0);
	}

	/**
	 * Width or height equal to 0 is replaced by dialog_width_1 or dialog_height_1, and any other
	 * value is passed to addView unchanged. Every id looked up below must exist in the layout with
	 * the cast type. Otherwise a ClassCastException is thrown at once, or a NullPointerException
	 * is thrown at first use.
	 */
	public JAlertDialog1(Context context, int layoutId, int width, int height) {
		mContext = context;
		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (0 == width) {
			width = mContext.getResources().getDimensionPixelSize(
					R.dimen.dialog_width_1);
		}
		if (0 == height) {
			height = mContext.getResources().getDimensionPixelSize(
					R.dimen.dialog_height_1);
		}

		mView = li.inflate(layoutId, null);
		// Lets the content view take focus in touch mode, which the Back-key listener below relies
		// on.
		mView.setFocusableInTouchMode(true);
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.setBackgroundResource(R.color.halftransparent);
		layout.setGravity(Gravity.CENTER);

		// The outer layer fills the popup while the dialog view keeps the fixed size, and gravity
		// CENTER centres it.
		layout.addView(mView, width, height);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int scrWidth = dm.widthPixels;//width
		int scrHeight = dm.heightPixels;//height
		// Sizing the popup to the display's pixel size lets the translucent layer cover the
		// screen. setFocusable routes key events into the popup.
		mPopupWindow = new PopupWindow(layout, scrWidth, scrHeight);
		mPopupWindow.setFocusable(true);
		mLayoutBody = (RelativeLayout) mView.findViewById(R.id.body);
		mLayoutTitle = (LinearLayout) mView.findViewById(R.id.item_title);
		mTitle = (TextView) mView.findViewById(R.id.title);
		mIcon = (ImageView) mView.findViewById(R.id.icon);
		// The item_discript view must be a ScrollView in layouts used with this class.
		mLayoutMessage = (ScrollView) mView
				.findViewById(R.id.item_discript);
		mMsg = (TextView) mView.findViewById(R.id.input_text_title);
		
		mOk = (Button) mView.findViewById(R.id.dlg_ok);
		mCancel = (Button) mView.findViewById(R.id.dlg_cancel);

		// Both buttons close the popup by default. Passing a listener to setOKClick or
		// setCancelClick overwrites this, so that listener must close the dialog.
		mOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		

		// Returns true only for Back on ACTION_DOWN, which dismisses. Everything else falls
		// through unhandled.
		mView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (KeyEvent.KEYCODE_BACK == keyCode) {
						dismiss();
						return true;
					}
				}
				return false;
			}
		});
	}

	public void setBackground(int resId) {
		mView.setBackgroundResource(resId);
	}

	public JAlertDialog1 setBodyPadding(int left, int top, int right, int bottom) {
		mLayoutBody.setPadding(left, top, right, bottom);
		return this;
	}

	public JAlertDialog1 setIcon(int resId) {
		mIcon.setImageResource(resId);
		mIcon.setVisibility(View.VISIBLE);
		mLayoutTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog1 setTitle(String title) {
		mTitle.setText(title);
		mLayoutTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog1 setTitle(int strId) {
		mTitle.setText(strId);
		mLayoutTitle.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * Keeps arbitrary caller data on the title view, and getTag returns it.
	 */
	public JAlertDialog1 setTag(Object tag) {
		mTitle.setTag(tag);
		return this;
	}

	public Object getTag() {
		return mTitle.getTag();
	}

	public JAlertDialog1 setMessage(String msg) {
		mMsg.setText(msg);
		return this;
	}
	
	/**
	 * Moves the message text to the top-left corner instead of the layout's own gravity.
	 */
	public void setAlign() {
		mMsg.setGravity(Gravity.TOP|Gravity.LEFT);
	}

	public JAlertDialog1 setMessage(int strId) {
		mMsg.setText(strId);
		return this;
	}

	public JAlertDialog1 setMessage(CharSequence sequence) {
		mMsg.setText(sequence);
		return this;
	}

	/**
	 * With a null listener the current handler, at first the dismissing one, stays, though the
	 * button still becomes visible.
	 */
	public JAlertDialog1 setOKClick(final View.OnClickListener l) {
		if (null != l) {
			mOk.setOnClickListener(l);
		}
		mOk.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog1 setOKText(String msg) {
		mOk.setText(msg);
		return this;
	}
	
	public JAlertDialog1 setCancelText(String msg) {
		mCancel.setText(msg);
		return this;
	}

	/**
	 * Ignores null, so an earlier listener cannot be cleared this way.
	 */
	public JAlertDialog1 setOnDismissListener(final PopupWindow.OnDismissListener listener) {
		if (null != listener) {
			mPopupWindow.setOnDismissListener(listener);
		}
		
		return this;
	}

	public JAlertDialog1 setOKClick(int strId, final View.OnClickListener l) {
		mOk.setText(strId);
		if (null != l) {
			mOk.setOnClickListener(l);
		}
		mOk.setVisibility(View.VISIBLE);
		return this;
	}

	public PopupWindow getWindow() {
		return mPopupWindow;
	}

	public View findViewById(int id) {
		return mView.findViewById(id);
	}

	public JAlertDialog1 setOKEnable() {
		mOk.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog1 setCancelClick(final View.OnClickListener l) {
		if (null != l) {
			mCancel.setOnClickListener(l);
		}
		mCancel.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog1 setCancelClick(int strId, final View.OnClickListener l) {
		mCancel.setText(strId);
		if (null != l) {
			mCancel.setOnClickListener(l);
		}
		mCancel.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog1 setCancelEnable() {
		mCancel.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * Hides the message text and adds the view to the ScrollView. A ScrollView accepts one direct
	 * child, so this only works while it has none. A second call throws IllegalStateException.
	 */
	public JAlertDialog1 setView(View view) {
		mMsg.setVisibility(View.GONE);
		mLayoutMessage.addView(view);
		return this;
	}

	/**
	 * The anchor's window is used to attach the popup, centred with zero offset. Focus mode is set
	 * again in case dismiss() cleared it.
	 */
	public JAlertDialog1 show(View resview) {
		mView.setFocusableInTouchMode(true);
		mPopupWindow.showAtLocation(resview, Gravity.CENTER, 0, 0);
		return this;
	}

	/**
	 * Clears touch-mode focus and then closes. show() turns it back on.
	 */
	public void dismiss() {
		mView.setFocusableInTouchMode(false);
		mPopupWindow.dismiss();
	}

	/**
	 * Same as dismiss().
	 */
	public void cancel() {
		dismiss();
	}

	/**
	 * Returns this, since construction already happened in the constructor.
	 */
	public JAlertDialog1 create() {
		return this;
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}
}
