/*
 * Builds a dialog-like overlay from a PopupWindow: the inflated layout sits at a fixed size in the
 * middle of a screen-sized, half-transparent RelativeLayout, and that layer becomes the popup
 * content. Chainable setters fill in title, icon, message, buttons or a custom view and return the
 * same instance before show() is called. OK, Cancel and the Back key all close the popup by
 * default, and show() and dismiss() switch touch-mode focus on and off.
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
import android.widget.TextView;

import com.book.ui.R;

public class JAlertDialog {

	private PopupWindow mPopupWindow;
	private Context mContext;
	private TextView mTitle;
	private TextView mMsg;
	private View mView;
	private Button mOk;
	private Button mCancel;
	private LinearLayout mLayoutTitle;
	private RelativeLayout mLayoutMessage;
	private RelativeLayout mLayoutBody;
	private ImageView mIcon;

	/**
	 * Zero width and height pick the default dialog dimension resources.
	 */
	public JAlertDialog(Context context) {
		this(context, R.layout.app_alert, 0, 0);
	}

	public JAlertDialog(Context context, int layoutId) {
		this(context, layoutId, 0, 0);
	}

	/**
	 * Zero is a sentinel for the dimension resources, so it never yields an empty dialog. The
	 * layout needs views with ids body, item_title, title, icon, item_discript, input_text_title,
	 * dlg_ok and dlg_cancel of the cast types: a wrong type throws ClassCastException, and a
	 * missing one throws NullPointerException here or in a later setter.
	 */
	public JAlertDialog(Context context, int layoutId, int width, int height) {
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
		// Touch-mode focus lets the content view hold focus, so its key listener below can receive
		// the Back key.
		mView.setFocusableInTouchMode(true);
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.setBackgroundResource(R.color.halftransparent);
		layout.setGravity(Gravity.CENTER);

		layout.addView(mView, width, height);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int scrWidth = dm.widthPixels;//width
		int scrHeight = dm.heightPixels;//height
		// The popup spans the whole display in pixels, so the translucent layer covers everything
		// behind the dialog. Making it focusable gives it key input.
		mPopupWindow = new PopupWindow(layout, scrWidth, scrHeight);
		mPopupWindow.setFocusable(true);
		mLayoutBody = (RelativeLayout) mView.findViewById(R.id.body);
		mLayoutTitle = (LinearLayout) mView.findViewById(R.id.item_title);
		mTitle = (TextView) mView.findViewById(R.id.title);
		mIcon = (ImageView) mView.findViewById(R.id.icon);
		mLayoutMessage = (RelativeLayout) mView
				.findViewById(R.id.item_discript);
		mMsg = (TextView) mView.findViewById(R.id.input_text_title);
		mOk = (Button) mView.findViewById(R.id.dlg_ok);
		mCancel = (Button) mView.findViewById(R.id.dlg_cancel);

		// These default handlers only close the popup. setOKClick and setCancelClick replace them,
		// so a caller's listener has to dismiss the dialog itself.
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
		

		// Only the Back key on ACTION_DOWN is consumed. Other keys and the ACTION_UP return false
		// and pass on.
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

	public JAlertDialog setBodyPadding(int left, int top, int right, int bottom) {
		mLayoutBody.setPadding(left, top, right, bottom);
		return this;
	}

	public JAlertDialog setIcon(int resId) {
		mIcon.setImageResource(resId);
		mIcon.setVisibility(View.VISIBLE);
		mLayoutTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog setTitle(String title) {
		mTitle.setText(title);
		mLayoutTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog setTitle(int strId) {
		mTitle.setText(strId);
		mLayoutTitle.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * The tag is stored on the title view, so any object can be attached to the dialog and read
	 * back with getTag.
	 */
	public JAlertDialog setTag(Object tag) {
		mTitle.setTag(tag);
		return this;
	}

	public Object getTag() {
		return mTitle.getTag();
	}

	public JAlertDialog setMessage(String msg) {
		mMsg.setText(msg);
		return this;
	}

	public JAlertDialog setMessage(int strId) {
		mMsg.setText(strId);
		return this;
	}

	public JAlertDialog setMessage(CharSequence sequence) {
		mMsg.setText(sequence);
		return this;
	}

	/**
	 * A null listener keeps the handler already set (by default the dismissing one), but the
	 * button is still made visible.
	 */
	public JAlertDialog setOKClick(final View.OnClickListener l) {
		if (null != l) {
			mOk.setOnClickListener(l);
		}
		mOk.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog setOKText(String msg) {
		mOk.setText(msg);
		return this;
	}
	
	public JAlertDialog setCancelText(String msg) {
		mCancel.setText(msg);
		return this;
	}

	/**
	 * A null listener is ignored, and any earlier one stays in place.
	 */
	public JAlertDialog setOnDismissListener(final PopupWindow.OnDismissListener listener) {
		if (null != listener) {
			mPopupWindow.setOnDismissListener(listener);
		}
		
		return this;
	}

	public JAlertDialog setOKClick(int strId, final View.OnClickListener l) {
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

	public JAlertDialog setOKEnable() {
		mOk.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog setCancelClick(final View.OnClickListener l) {
		if (null != l) {
			mCancel.setOnClickListener(l);
		}
		mCancel.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog setCancelClick(int strId, final View.OnClickListener l) {
		mCancel.setText(strId);
		if (null != l) {
			mCancel.setOnClickListener(l);
		}
		mCancel.setVisibility(View.VISIBLE);
		return this;
	}

	public JAlertDialog setCancelEnable() {
		mCancel.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * Hides the message text and appends the view to the item_discript container. Each call adds
	 * another child.
	 */
	public JAlertDialog setView(View view) {
		mMsg.setVisibility(View.GONE);
		mLayoutMessage.addView(view);
		return this;
	}

	/**
	 * The anchor only supplies the window to attach to, so it must already be attached. The popup
	 * is centred with no offset, and focus mode is restored after an earlier dismiss().
	 */
	public JAlertDialog show(View resview) {
		mView.setFocusableInTouchMode(true);
		mPopupWindow.showAtLocation(resview, Gravity.CENTER, 0, 0);
		return this;
	}

	/**
	 * Touch-mode focus is cleared before closing, and show() sets it again.
	 */
	public void dismiss() {
		mView.setFocusableInTouchMode(false);
		mPopupWindow.dismiss();
	}

	/**
	 * Same as dismiss(), with no separate cancel listener.
	 */
	public void cancel() {
		dismiss();
	}

	/**
	 * Returns the same instance, because the constructor has already built everything.
	 */
	public JAlertDialog create() {
		return this;
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}
}
