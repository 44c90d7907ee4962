package com.book.sys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.book.ui.R;

/**
 * Paging bar: previous, "current/total", next. Previous and next only tell the listener; the
 * caller sets the index after the page has loaded. A tap on the index opens a jump dialog.
 */
public class PageNavigatorView extends LinearLayout implements View.OnClickListener {
	private TextView mPrevLink;
	private TextView mPageIndex;
	private TextView mNextLink;
	private View mParent;
	private PageNavigatorInfo mInfo;
	private OnPageChangedListener mListener;

	public class PageNavigatorInfo {
		public int mCurrentIndex;
		public int mTotalCount;
		public String mPrevLink;
		public String mNextLink;
		public String mPageJumpUrl;
	}

	public interface OnPageChangedListener {
		void onPrevLinkClick();

		void onNextLinkClick();

		void onCurrentIndexChanged();
	}

	public PageNavigatorView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.page_navigator, this);
		mPrevLink = (TextView) findViewById(R.id.btnPrevLink);
		mPageIndex = (TextView) findViewById(R.id.btnPageIndex);
		mNextLink = (TextView) findViewById(R.id.btnNextLink);
		mPrevLink.setOnClickListener(this);
		mPageIndex.setOnClickListener(this);
		mNextLink.setOnClickListener(this);
		mInfo = new PageNavigatorInfo();
		updateViews();
	}

	/**
	 * The view the jump dialog is shown over.
	 */
	public void setParent(View parent) {
		mParent = parent;
	}

	public void setPageNavigatorInfo(PageNavigatorInfo info) {
		mInfo = info;
		updateViews();
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mListener = listener;
	}

	public int getCurrentIndex() {
		return mInfo.mCurrentIndex;
	}

	public void setCurrentIndex(int index) {
		mInfo.mCurrentIndex = index;
		updateViews();
	}

	public void setTotalCount(int count) {
		mInfo.mTotalCount = count;
		updateViews();
	}

	/**
	 * Previous is off on the first page, next on the last.
	 */
	private void updateViews() {
		mPrevLink.setText(mInfo.mPrevLink);
		mNextLink.setText(mInfo.mNextLink);
		mPageIndex.setText(mInfo.mCurrentIndex + "/" + mInfo.mTotalCount);
		mPrevLink.setEnabled(mInfo.mCurrentIndex > 1);
		mNextLink.setEnabled(mInfo.mCurrentIndex < mInfo.mTotalCount);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPrevLink:
			mListener.onPrevLinkClick();
			break;
		case R.id.btnNextLink:
			mListener.onNextLinkClick();
			break;
		case R.id.btnPageIndex:
			showJumpDialog();
			break;
		}
	}

	/**
	 * The user types a page or steps it with increment/decrement (kept within 1..total). OK sets
	 * the index and reports it, unless it is the current page.
	 */
	private void showJumpDialog() {
		final JAlertDialog dialog = new JAlertDialog(getContext());
		View view = LayoutInflater.from(getContext()).inflate(R.layout.number_picker, null);
		final EditText input = (EditText) view.findViewById(R.id.timepicker_input);
		input.setText(String.valueOf(mInfo.mCurrentIndex));
		input.selectAll();
		view.findViewById(R.id.increment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				input.setText(String.valueOf(inRange(readPage(input) + 1)));
			}
		});
		view.findViewById(R.id.decrement).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				input.setText(String.valueOf(inRange(readPage(input) - 1)));
			}
		});
		dialog.setTitle(R.string.novel_dir_list_turn);
		dialog.setView(view);
		dialog.setOKClick(new View.OnClickListener() {
			public void onClick(View v) {
				int page = readPage(input);
				dialog.dismiss();
				if (page != mInfo.mCurrentIndex) {
					setCurrentIndex(page);
					mListener.onCurrentIndexChanged();
				}
			}
		});
		dialog.setCancelEnable();
		dialog.show(mParent);
	}

	/**
	 * The typed page, brought into 1..total; the current page when nothing valid is typed.
	 */
	private int readPage(EditText input) {
		try {
			return inRange(Integer.parseInt(input.getText().toString().trim()));
		} catch (NumberFormatException e) {
			return mInfo.mCurrentIndex;
		}
	}

	private int inRange(int page) {
		if (page > mInfo.mTotalCount)
			page = mInfo.mTotalCount;
		if (page < 1)
			page = 1;
		return page;
	}
}
