/*
 * Robolectric tests for the three WebView screens: each test starts SearchResult, BookCorp or
 * WebPage through TestSupport and inspects its WebView through Robolectric shadows, such as the
 * last loaded URL, the installed clients and the JavaScript interfaces. The WebView does not run
 * the page script here. So fetch() downloads the same page over HTTP, call() pulls the argument of
 * each controller call out of that script, and the test makes those calls on the "controller"
 * bridge object itself. Results are checked on the title views, on the intents that
 * TestSupport.started() returns and on isFinishing().
 */
package com.book.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.sys.TitleBar;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search results, the corp page and the web page: the WebView screens. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
	}

	/**
	 * Looks the view up by its id name and casts it, so a ClassCastException means the id names
	 * some other kind of view.
	 */
	private static WebView web(Activity a, String id) {
		return (WebView) TestSupport.find(a, id);
	}

	/**
	 * Reads the novel_cover_title view, which these screens use as the title line that the tests
	 * compare.
	 */
	private static String title(Activity a) {
		return ((TextView) TestSupport.find(a, "novel_cover_title")).getText().toString();
	}

	/** The page the stand-in serves for that address. */
	private static String fetch(String url) throws Exception {
		// The address is opened over the JVM's own HTTP stack, so the reply comes from whatever
		// server answers that host. The whole body is decoded as UTF-8, and an I/O error fails the
		// test.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String call(String page, String method) {
		// Matches the method name, "(", an optional quote, then captures everything up to the next
		// quote or ")". For example "window.controller.setCount(1);" yields "1", and
		// "openBook(1001)" yields "1001". Only the first match is used, so with several links
		// openBook gives the first book's id.
		Matcher m = Pattern.compile(method + "\\('?([^')]*)'?\\)").matcher(page);
		// The method name is the assertion message, so a page without that call fails naming the
		// missing call.
		assertTrue(method, m.find());
		return m.group(1);
	}

	/** A tap on the title bar at x: the stop/refresh button right of the title, else the title. */
	private static void tap(View bar, float x) {
		// Both events share the same downTime; the up event is stamped 50 ms later at the same x
		// and y=10, which the title bar treats as a tap at x.
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
	}

	/**
	 * A full down/up pair is sent through the activity, so its key handling sees a complete press
	 * of the back key.
	 */
	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void searchPageRunsTheControllerBridge() throws Exception {
		SearchResult result = TestSupport.start(SearchResult.class, new Intent().putExtra("words", "九霄"));
		WebView web = web(result, "searchresult_page");
		String url = shadowOf(web).getLastLoadedUrl();
		// The query is the UTF-8 percent-encoding of the words extra, and no kt parameter is added
		// when the author extra is absent.
		assertEquals("http://app1.books.example/booksearch.aspx?key=%E4%B9%9D%E9%9C%84", url);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("正在搜索“九霄”…", title(result));

		// what the stand-in's page script calls
		String page = fetch(url);
		SearchResult.ReadingJSInterface controller = (SearchResult.ReadingJSInterface) shadowOf(web).getJavascriptInterface("controller");
		// The script passes the key Base64-encoded, so decodeString must give the original words
		// back for the page heading.
		assertEquals("九霄", controller.decodeString(call(page, "decodeString")));
		controller.setCount(Integer.parseInt(call(page, "setCount")));
		// The title is only compared after idling, so the test still passes if setCount applies
		// the title change through posted work.
		TestSupport.idle(100);
		assertEquals("“九霄”共找到1本书", title(result));
		// The id comes from the first result link, and it must reach BookInfo unchanged as the int
		// extra bookid.
		controller.openBook(Integer.parseInt(call(page, "openBook")));
		Intent info = TestSupport.started();
		assertEquals(BookInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(1001, info.getIntExtra("bookid", 0));

		TestSupport.find(result, "novel_reader_tools").performClick();
		assertEquals(BookCorp.class.getName(), TestSupport.started().getComponent().getClassName());
		// The left bar opens the shelf on tab 0 and also finishes the search screen. The finish is
		// only checked after this click.
		TestSupport.find(result, "left_bar").performClick();
		Intent shelf = TestSupport.started();
		assertEquals(BookShift.class.getName(), shelf.getComponent().getClassName());
		assertEquals(0, shelf.getIntExtra("tab", -1));
		assertTrue(result.isFinishing());
	}

	@Test
	public void authorSearchWithNoBookSaysNoneFound() throws Exception {
		SearchResult result = TestSupport.start(SearchResult.class, new Intent().putExtra("words", "莫问").putExtra("author", true));
		String url = shadowOf(web(result, "searchresult_page")).getLastLoadedUrl();
		// With the author extra set, the search address ends with kt=2, and the reply then matches
		// on author rather than book name.
		assertTrue(url, url.endsWith("&kt=2"));
		SearchResult.ReadingJSInterface controller = (SearchResult.ReadingJSInterface) shadowOf(web(result, "searchresult_page"))
				.getJavascriptInterface("controller");
		controller.setCount(Integer.parseInt(call(fetch(url), "setCount")));
		TestSupport.idle(100);
		assertEquals("没有找到“莫问”的相关书籍", title(result));
	}

	@Test
	public void loadErrorShowsTheErrorPage() {
		SearchResult result = TestSupport.start(SearchResult.class, new Intent().putExtra("words", "九霄"));
		WebView web = web(result, "searchresult_page");
		// Error code -2 is a host-lookup failure. The screen's WebViewClient answers by loading
		// its own error HTML through loadDataWithBaseURL, which is read back here.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://app1.books.example/booksearch.aspx?key=x");
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("网页无法打开") && html.contains("请检查网络连接"));
		// The search screen's error page must carry no link, unlike WebPage's page below.
		assertFalse(html, html.contains("<a "));

		// the web page's error page also links the failing address
		WebPage page = TestSupport.start(WebPage.class, new Intent().putExtra("url", "http://www.qingyun.example/x.html"));
		web = page.getWebView();
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://www.qingyun.example/x.html");
		html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("网页无法打开") && html.contains("<a href=\"http://www.qingyun.example/x.html\">"));
	}

	@Test
	public void corpPageAndItsBar() throws Exception {
		BookCorp corp = TestSupport.start(BookCorp.class, new Intent());
		String url = shadowOf(web(corp, "body")).getLastLoadedUrl();
		assertTrue(fetch(url).contains("关于书城"));
		// The right bar opens tab 1 and finishes the corp screen, yet a later left-bar click still
		// starts the shelf on tab 0.
		TestSupport.find(corp, "right_bar").performClick();
		Intent store = TestSupport.started();
		assertEquals(BookShift.class.getName(), store.getComponent().getClassName());
		assertEquals(1, store.getIntExtra("tab", -1));
		assertTrue(corp.isFinishing());
		TestSupport.find(corp, "left_bar").performClick();
		assertEquals(0, TestSupport.started().getIntExtra("tab", -1));
	}

	@Test
	public void webPageStopsReloadsAndLoadsATypedAddress() throws Exception {
		// the extras Page's novel_reader_web gives
		String source = "http://www.qingyun.example/book/1001/1001001.html";
		WebPage page = TestSupport.start(WebPage.class, new Intent().putExtra("url", source).putExtra("bookname", "九霄剑帝")
				.putExtra("title", "第一章 山村少年"));
		TestSupport.idle(100);
		WebView web = page.getWebView();
		assertEquals(source, shadowOf(web).getLastLoadedUrl());
		assertTrue(fetch(source).contains("第一章"));
		TitleBar bar = (TitleBar) TestSupport.find(page, "titlebar");
		assertEquals("第一章 山村少年", ((TextView) TestSupport.find(page, "page_title")).getText().toString());
		ImageView stop = (ImageView) TestSupport.find(page, "page_stop");

		// A progress of 40, so still loading, must show the stop drawable. Tapping 5 px from the
		// right edge of the bar hits that button: the first tap stops and swaps in the refresh
		// drawable, and the second reloads exactly once.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertSame(bar.mBrowserStop, stop.getDrawable());
		tap(bar, bar.getWidth() - 5);
		assertSame(bar.mBrowserRefrush, stop.getDrawable());
		tap(bar, bar.getWidth() - 5);
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// A tap at x=20 lands on the title, which opens the address edit bar prefilled with the
		// current URL.
		tap(bar, 20);
		TextView edit = (TextView) TestSupport.find(page, "edit_url");
		assertTrue(edit.isShown());
		assertEquals(source, edit.getText().toString());
		edit.setText("www.moxiang.example");
		((View) edit.getParent()).findViewById(R.id.page_stop).performClick();
		assertEquals("http://www.moxiang.example/", shadowOf(web).getLastLoadedUrl());
		assertFalse(edit.isShown());
		assertTrue(bar.isShown());
	}

	@Test
	public void backClosesTheEditBarBeforeLeaving() {
		WebPage page = TestSupport.start(WebPage.class, new Intent().putExtra("url", "http://www.qingyun.example/book/1001/1001001.html"));
		TestSupport.idle(100);
		View bar = TestSupport.find(page, "titlebar");
		tap(bar, 20);
		TestSupport.idle(100);
		View edit = TestSupport.find(page, "edit_url");
		assertTrue(edit.isShown());
		// The first back press only swaps the edit bar back to the title bar; the second lets the
		// activity finish.
		back(page);
		assertFalse(edit.isShown());
		assertTrue(bar.isShown());
		assertFalse(page.isFinishing());
		back(page);
		assertTrue(page.isFinishing());
	}

	// The search pages stay in the search view; a link leading out of the book server opens in
	// WebPage, which has no "controller" bridge.
	@Test
	public void searchLinksToOutsidePagesOpenInTheWebPage() {
		SearchResult result = TestSupport.start(SearchResult.class, new Intent().putExtra("words", "九霄"));
		WebView web = web(result, "searchresult_page");
		WebViewClient client = shadowOf(web).getWebViewClient();
		String author = "http://app1.books.example/booksearch.aspx?key=%E4%BA%91%E4%B8%AD%E5%AE%A2&kt=2";
		// Both links return true, so the WebView never navigates by itself. A book-server address
		// is loaded into the same view with loadUrl, and no activity starts.
		assertTrue(client.shouldOverrideUrlLoading(web, author));
		assertEquals(author, shadowOf(web).getLastLoadedUrl());
		assertNull(TestSupport.started());

		String source = "http://www.qingyun.example/book/1001/1001001.html";
		assertTrue(client.shouldOverrideUrlLoading(web, source));
		// The outside address is not loaded here, because the last load is still the author
		// search; instead WebPage gets it as its url extra.
		assertEquals(author, shadowOf(web).getLastLoadedUrl());
		Intent open = TestSupport.started();
		assertEquals(WebPage.class.getName(), open.getComponent().getClassName());
		assertEquals(source, open.getStringExtra("url"));
	}
}
