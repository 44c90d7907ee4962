/*
 * Shows a fixed web page in a WebView with an optional bottom bar. When the extra "bottom" is
 * false the bar is hidden. Otherwise its two buttons open BookShift on tab 0 or 1 and close this
 * activity.
 */
package com.book.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.book.util.Util;

public class BookCorp extends baseActivity {
	private WebView mWebView;
	private View mBottom;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_corp);
		mWebView = (WebView)findViewById(R.id.body);
		mWebView.loadUrl("http://www.company.example/corp/embedded.html");
		mBottom = findViewById(R.id.bottom);
		// The extra defaults to true, so the bar shows unless a caller passes false.
		if (!getIntent().getBooleanExtra("bottom", true)) {
			mBottom.setVisibility(View.GONE);
		} else {
			findViewById(R.id.left_bar).setOnClickListener(new mClick());
			findViewById(R.id.right_bar).setOnClickListener(new mClick());
			findViewById(R.id.novel_reader_tools).setBackgroundResource(R.drawable.shift_head_pressed);
		}
	}
	/**
	 * Left opens tab 0 and right opens tab 1. finish then removes this activity, so Back from
	 * BookShift does not return here.
	 */
	void startIntent(boolean left) {
		if (left) {
			Intent intent = new Intent(BookCorp.this, BookShift.class);
			intent.putExtra("tab", 0);
			startActivity(intent);
		} else {
			Intent intent = new Intent(BookCorp.this, BookShift.class);
			intent.putExtra("tab", 1);
			startActivity(intent);
		}
		Util.overridePendingTransition(BookCorp.this, R.anim.left_in,
				R.anim.left_out);
		finish();
	}
	class mClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_bar:
				startIntent(true);
				break;
			case R.id.right_bar:
				startIntent(false);
				break;
			}
		}
	}
}
