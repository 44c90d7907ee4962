/*
 * Shows keyword search results as a web page in a WebView and keeps a title line in step with the
 * result count. search builds the query URL, loads it and shows the progress bar, which
 * sunWebChromeClient hides at 100 percent. Page scripts call back through ReadingJSInterface,
 * registered as controller: openBook opens BookInfo, decodeString turns Base64 into text, and
 * setCount passes the count to mHandler, which sets the title on the UI thread. Links to the
 * search host load in place, and sunWebViewClient sends all others to WebPage.
 */
package com.book.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.book.sys.AutoEdit;
import com.book.sys.webView;
import com.book.util.UncaughtExceptionHandler;
import com.book.util.Util;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.bouncycastle.util.encoders.Base64Encoder;

public class SearchResult extends baseActivity {
 

	/**
	 * The obj of this message holds the count passed to setCount.
	 */
	private static final int MSG_SET_COUNT=1;
 
	private webView mWebView;

	/**
	 * The current keyword, which setText reuses when the count arrives.
	 */
	private String mWords;
	private TextView mTitle;
	private ProgressBar mProgressBar;
 
	private AutoEdit mEdit;
 
	class sunWebChromeClient extends WebChromeClient {

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			// Returning false refuses page requests to open a new window.
			return false;
		}

		public void onProgressChanged(WebView view, int newProgress) {
			// The bar stays visible for any progress below 100.
			if(newProgress == 100) 
				mProgressBar.setVisibility(View.INVISIBLE);
			else 
				mProgressBar.setVisibility(View.VISIBLE);
		}

		public void onReceivedTitle(WebView view, String title) {
		}
		
		@Override
		public void onShowCustomView(View view,
				android.webkit.WebChromeClient.CustomViewCallback callback) {
		}
		
		@Override
		public void onHideCustomView() {
		}
	}

	class sunWebViewClient extends WebViewClient {
 
	    /**
	     * Only plain http links to the search host load in place; everything else, including https
	     * to that host, opens WebPage with the url extra. Returning true means the WebView itself
	     * does not load the link.
	     */
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {	
			Uri uri = Uri.parse(url);
			if ("http".equals(uri.getScheme()) && "app1.books.example".equals(uri.getHost())) {
				view.loadUrl(url);
			} else {
				Intent it = new Intent(SearchResult.this, WebPage.class);
				it.putExtra("url", url);
				startActivity(it);
				Util.overridePendingTransition(SearchResult.this, R.anim.left_in, R.anim.left_out);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			 // Restarts the cookie sync timer as each page begins.
			 CookieSyncManager.getInstance().resetSync();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
		    // Replaces the failed page with WebPage's error page and uses the failing URL as both
		    // base and history URL. A null failingUrl falls back to the WebView's current URL.
		    view.stopLoading();
		    if (failingUrl == null) failingUrl = view.getUrl();
		    view.loadDataWithBaseURL(failingUrl, 
		    		WebPage.getErrorPage(view.getContext(), failingUrl, false).toString(), 
		    		"text/html", "utf-8", failingUrl);
	    }

		
		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
		}
	}

	/**
	 * Page JavaScript calls these methods off the UI thread, so setCount goes through mHandler
	 * instead of setting mTitle directly.
	 */
	final class ReadingJSInterface {
		private Context mContext;
  

		private Base64Encoder encode=new Base64Encoder();
 
		public ReadingJSInterface(Context c) {
			mContext = c;
		}
 
		public void openBook(int bookid) {
			
			// Opens BookInfo with the id as the bookid extra, started through the given context.
			Intent it=new Intent(mContext,BookInfo.class);
			it.putExtra("bookid", bookid);
			mContext.startActivity(it);
			 
			Util.overridePendingTransition(SearchResult.this,R.anim.left_in, R.anim.left_out);
		}

		public void setCount(int count) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_COUNT,count));
			
		}
		
		// Returns the Base64-decoded text, or the input unchanged if decoding fails or yields nothing
		public String decodeString(String text) {
			// Null or empty input is returned unchanged.
			if(text!=null&&text.length()>0){
			ByteArrayOutputStream decoded=new ByteArrayOutputStream(); 
			try{
				encode.decode(text ,decoded);
				if(decoded!=null&&decoded.size()>0){
					// Decoded bytes are read as UTF-8; a decoding exception is only logged and
					// leaves text as passed in.
					text=new String(decoded.toByteArray(),"utf-8");
				}
			}catch(Exception e){
				Log.e("Search", e.toString());
			}finally{
				try{
					// The finally block closes the stream on both paths and also logs close
					// failures.
					decoded.close();
				}catch(Exception e){
					Log.e("Search", e.toString());
				}
			}
			}
			
			return text;
		}
	}

	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_SET_COUNT:
				setText(msg.obj);
				
				break;
			}
		}
		
	};
	
	class mClick implements View.OnClickListener {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.search_button:
				// An empty box does nothing; otherwise the keyboard is hidden and a non-author
				// search runs.
				if (mEdit.getText() != null && mEdit.getText().length() > 0) {
					hideKeyBoard();
					search(mEdit.getText().toString(), false);
				}
				break;
			case R.id.left_bar:
				// Goes back to the book tab of BookShift and closes this screen.
				startIntent(true);
				break;
			
			case R.id.novel_reader_tools:
				Intent it=new Intent(SearchResult.this,BookCorp.class);
				startActivity(it);
				break;
			}
		}
	}
 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(SearchResult.this));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_result);
 
		mEdit = (AutoEdit) findViewById(R.id.searchkey);
 
		mTitle = (TextView) findViewById(R.id.novel_cover_title);
		mProgressBar=(ProgressBar) findViewById(R.id.progressbar);
		findViewById(R.id.search_button).setOnClickListener(new mClick());
		mWebView = (webView) findViewById(R.id.searchresult_page);
		
		
		final ReadingJSInterface rjsi=new ReadingJSInterface(this);
		
		mWebView.setWebChromeClient(new sunWebChromeClient());
		mWebView.setWebViewClient(new sunWebViewClient());
		// Page scripts reach ReadingJSInterface as window.controller.
		mWebView.addJavascriptInterface(rjsi, "controller");
		
		mWords = getIntent().getStringExtra("words"); 
		findViewById(R.id.left_bar).setOnClickListener(new mClick());

		findViewById(R.id.right_bar).setBackgroundResource(R.drawable.shift_head_pressed);

		findViewById(R.id.novel_reader_tools).setOnClickListener(new mClick());
		// When true, search appends kt=2 to the query.
		boolean author=getIntent().getBooleanExtra("author", false);
		search(mWords,author);
		
		mEdit.clearFocus();
		
	}
 
	public void finish() {
		super.finish();
	}
 
	void startIntent(boolean isBook) {
 
		// isBook picks tab 0 or 1 of BookShift; this activity then finishes, using the right-side
		// slide animations.
		if (isBook) {
			Intent it = new Intent(this, BookShift.class);
			it.putExtra("tab", 0);
			startActivity(it);
		} else {
			Intent it = new Intent(this, BookShift.class);
			it.putExtra("tab", 1);
			startActivity(it);
		}
 
		Util.overridePendingTransition(SearchResult.this, R.anim.right_in,
				R.anim.right_out);
		finish();
	}
 
	private void search(String words,boolean author) {
		 
		mProgressBar.setVisibility(View.VISIBLE);
		StringBuilder sb=new StringBuilder();
		// The one-argument URLEncoder.encode uses the platform default charset; a space in the
		// keyword becomes a plus sign in key.
		sb.append(String.format("http://app1.books.example/booksearch.aspx?key=%s",URLEncoder.encode(words)));
		if(author){
			sb.append("&kt=2");
		}
		
		mWebView.loadUrl(sb.toString());
		// The box and mWords are set to match, so a later count update names this keyword.
		mEdit.setText(words);
		mWords=words;
		// The title shows the in-progress text until setCount reports a count.
		mTitle.setText(getResources().getString(R.string.search_result_start_text,words));
		mWebView.requestFocus();
	}
 
 
	private void setText(Object count){
		if(count!=null){
			// The count is compared as text: 0 picks the no-results string, and any other value
			// picks the string that shows the count and keyword.
			if(!"0".equals(count.toString())){
				mTitle.setText(getResources().getString(R.string.search_result_end_text,mWords,count));	
	 
			}else{
				mTitle.setText(getResources().getString(R.string.search_result_no_text,mWords));
			}
			
		}
	}

	@Override
	protected void onResume() {
		// Platform notifications are switched on only when application.isCmwap() is true, and
		// onStop switches them off under the same check.
		if(application.getInstance().isCmwap())WebView.enablePlatformNotifications();
	    super.onResume();
	}
	
	@Override
	protected void onStop() {
		if(application.getInstance().isCmwap())WebView.disablePlatformNotifications();
	    super.onStop();
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {
 
		// Back closes this screen on key down and skips the default back handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			finish();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the focused view's window token; nothing happens if no
		// view has focus.
		View v = this.getCurrentFocus();
		if (v != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
