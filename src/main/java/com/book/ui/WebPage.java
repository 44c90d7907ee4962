package com.book.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.book.sys.EditUrl;
import com.book.sys.TitleBar;

/**
 * Shows a web page (extras url, bookname, title) under a TitleBar. A tap on the title swaps the
 * bar for an EditUrl where another address can be typed.
 */
public class WebPage extends baseActivity {
	private TitleBar mTitleBar;
	private WebView mWebView;
	private EditUrl mEditUrl;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_page);
		mTitleBar = (TitleBar) findViewById(R.id.titlebar);
		mWebView = (WebView) findViewById(R.id.body);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				view.stopLoading();
				view.loadDataWithBaseURL(failingUrl,
						getErrorPage(view.getContext(), failingUrl, true).toString(),
						"text/html", "utf-8", failingUrl);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				mTitleBar.setProgress(newProgress);
			}

			public void onReceivedTitle(WebView view, String title) {
				mTitleBar.setTitle(title);
			}
		});
		setTitle(getIntent().getStringExtra("bookname"));
		mTitleBar.setTitle(getIntent().getStringExtra("title"));
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * The bar shows refresh again once loading is stopped.
	 */
	public void stopLoading() {
		mWebView.stopLoading();
		mTitleBar.setProgress(100);
	}

	public void reload() {
		mWebView.reload();
	}

	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * Puts the edit bar, holding the page's address, in place of the title bar.
	 */
	public void editUrl() {
		if (mEditUrl == null) {
			mEditUrl = new EditUrl(this);
			ViewGroup parent = (ViewGroup) mTitleBar.getParent();
			parent.addView(mEditUrl, parent.indexOfChild(mTitleBar), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		mEditUrl.setUrlText(mWebView.getUrl());
		mTitleBar.setVisibility(View.GONE);
		mEditUrl.setVisibility(View.VISIBLE);
		mEditUrl.setFocus();
	}

	public void loadUrl(String url) {
		url = URLUtil.guessUrl(url);
		mTitleBar.setTitle(url);
		mWebView.loadUrl(url);
	}

	/**
	 * Safe to call when the edit bar is already closed (BACK calls it on key down and up).
	 */
	public void closeEditUrl() {
		if (mEditUrl != null && mEditUrl.getVisibility() == View.VISIBLE) {
			mEditUrl.hideFocus();
			mEditUrl.setVisibility(View.GONE);
			mTitleBar.setVisibility(View.VISIBLE);
			mWebView.requestFocus();
		}
	}

	/**
	 * The page shown when a url fails to load: title and message from http_error_msg. With
	 * showUrl the failing address follows as a link that loads it again.
	 */
	public static StringBuilder getErrorPage(Context context, String url, boolean showUrl) {
		String[] msg = context.getResources().getStringArray(R.array.http_error_msg);
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><title>").append(msg[0]).append("</title></head><body>");
		sb.append("<h3>").append(msg[0]).append("</h3><p>").append(msg[1]).append("</p>");
		if (showUrl) {
			String link = TextUtils.htmlEncode(url);
			sb.append("<p><a href=\"").append(link).append("\">").append(link).append("</a></p>");
		}
		sb.append("</body></html>");
		return sb;
	}
}
