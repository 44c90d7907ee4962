/*
 * Robolectric tests of Page, the reader, on a 320x533dp hdpi portrait screen (480x800 pixels),
 * opened with the extras the other screens pass: a bookid for shelved SD files and online books, a
 * chapterid for an image chapter, or a file URI from another app. Helpers write and shelve SD
 * files, store online books, open the reader and wait for text, and read the shown lines from the
 * page factory's private m_lines by reflection. Tests drive the reader with taps, keys, menu
 * clicks and broadcasts, then check the lines, the drawn bitmaps by counting pixels near a colour,
 * settings, shelf rows, cached chapter files, and the download service's toasts and notification.
 */
package com.book.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.book.data.Book;
import com.book.data.DataProvider;
import com.book.set.Setting;
import com.book.sys.CirView;
import com.book.util.Data;
import com.book.util.UmdWriter;
import com.book.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader (Page) started with the extras the shelf, CardBook, BookInfo and BookDir give it, on
 * the start's 480x800 screen, with the book server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-port-hdpi")
public class PageTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
	}

	/** A file on the SD card, added to the shelf as CardBook does; returns its book id. */
	static int cardBook(String name, byte[] data) throws Exception {
		// Written at the card root. The shelf row gets the file's real length, so the stream is
		// closed before addBook is called.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return DataProvider.getInstance(TestSupport.context()).addBook(f.getName(), f.getPath(), f.length());
	}

	/**
	 * Each paragraph is 第, its number, 段, the word three times and CRLF, so paragraph 1 begins
	 * with 第1段 and the word, and tests match that prefix. For example, text(2, "ab") gives
	 * "第1段ababab\r\n第2段ababab\r\n".
	 */
	static String text(int paragraphs, String word) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= paragraphs; i++)
			sb.append("第").append(i).append("段").append(word).append(word).append(word).append("\r\n");
		return sb.toString();
	}

	static ActivityController<Page> open(Intent intent) {
		// After setup() the helper waits until the page shows lines, so later checks see text
		// rather than a blank page.
		ActivityController<Page> c = Robolectric.buildActivity(Page.class, intent).setup();
		TestSupport.waitFor(() -> !lines(c.get()).isEmpty());
		return c;
	}

	static ActivityController<Page> open(int bookId) {
		return open(new Intent(TestSupport.context(), Page.class).putExtra("bookid", bookId));
	}

	/** The lines of the page shown. */
	@SuppressWarnings("unchecked")
	static List<String> lines(Page page) {
		try {
			// m_lines is private, so it is read by reflection from whatever class pagefactory is.
			// The live list is returned, so callers that need a snapshot copy it.
			Field f = page.pagefactory.getClass().getDeclaredField("m_lines");
			f.setAccessible(true);
			return (List<String>) f.get(page.pagefactory);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Stores an online book as BookInfo does (fucid=7, then addRecent). */
	static void store(int bookId) {
		DataProvider.getInstance(TestSupport.context()).addRecent(new Data().getBookInfoDetail(TestSupport.context(), bookId));
	}

	static String shown(Page page) {
		return lines(page).toString();
	}

	static void click(Page page, String id) {
		TestSupport.find(page, id).performClick();
	}

	static void touch(Page page, float x, float y) {
		// A tap is a down and an up at one point, 50 ms apart, sent to the decor view, then 100 ms
		// of idling so the page can turn.
		long now = SystemClock.uptimeMillis();
		page.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		page.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestSupport.idle(100);
	}

	/** Pixels of bitmap within 12 of colour in each channel. */
	static int count(Bitmap b, int colour) {
		// Only RGB is compared, within 12 per channel, so pixels blended near the colour still
		// count and alpha is ignored.
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int p = b.getPixel(x, y);
				if (Math.abs(Color.red(p) - Color.red(colour)) < 12 && Math.abs(Color.green(p) - Color.green(colour)) < 12
						&& Math.abs(Color.blue(p) - Color.blue(colour)) < 12)
					n++;
			}
		return n;
	}

	static void key(Page page, int code) {
		// Keys go to the decor view as a full press, then 100 ms of idling.
		page.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		page.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		TestSupport.idle(100);
	}

	@Test
	public void txtOpensPagedAndKeepsItsPlace() throws Exception {
		// 200 GBK paragraphs fill several pages, and reading them right depends on the file's
		// charset being found.
		int id = cardBook("gbk.txt", text(200, "山村少年偶得古剑").getBytes("GBK"));
		ActivityController<Page> c = open(id);
		List<String> first = List.copyOf(lines(c.get()));
		assertTrue(first.toString(), first.get(0).startsWith("第1段山村少年"));
		// The tap on the right side turns to the next page, so the first line must change.
		touch(c.get(), 440, 400); // closes the first-run help
		touch(c.get(), 440, 400);
		String second = lines(c.get()).get(0);
		assertNotEquals(first.get(0), second);
		// A tap on the left side goes back to exactly the first page's lines.
		touch(c.get(), 40, 400);
		assertEquals(first, lines(c.get()));
		// Volume down pages forward like a right-side tap, and the read position is saved to the
		// shelf row.
		key(c.get(), KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(second, lines(c.get()).get(0));
		assertTrue(DataProvider.getInstance(TestSupport.context()).getRecent(id).ReadPosition > 0);
		// After the reader is destroyed, reopening must land on the second page from the saved
		// ReadPosition.
		c.pause().stop().destroy();

		assertEquals(second, lines(open(id).get()).get(0));

		// A UTF-8 file must read right as well.
		int utf = cardBook("utf8.txt", text(3, "一剑破九霄").getBytes("UTF-8"));
		assertTrue(lines(open(utf).get()).get(0).startsWith("第1段一剑破九霄"));
	}

	@Test
	public void umdOpensByChapterAndFillsItsShelfRow() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "山海.umd");
		// The cover bytes begin like a JPEG header; the shelf row must keep them byte for byte.
		byte[] cover = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
		UmdWriter.write(f, "山海经异闻", "墨染", "出版社", new String[] { "一", "二", "三" },
				new String[] { "第一章\u2029青丘之山", "第二章\u2029九尾之狐", "第三章\u2029终" }, cover);
		int id = DataProvider.getInstance(TestSupport.context()).addBook(f.getName(), f.getPath(), f.length());
		Page page = open(id).get();
		// Chapter text is split at U+2029, so each chapter shows as its heading line and one
		// paragraph.
		assertEquals(List.of("第一章", "青丘之山"), lines(page));

		click(page, "novel_reader_nextChapter");
		TestSupport.waitFor(() -> lines(page).contains("九尾之狐"));
		assertEquals(List.of("第二章", "九尾之狐"), lines(page));

		Book.ReadRecent row = DataProvider.getInstance(TestSupport.context()).getRecent(id);
		assertEquals("山海经异闻", row.BookName);
		assertEquals("墨染", row.AuthorName);
		// The shelf row is filled from the UMD: title, author, 3 chapters, and current chapter
		// index 1 after one step forward.
		assertEquals(3, row.TotalChapter);
		assertEquals(1, row.CurrentChapter);
		assertArrayEquals(cover, row.Icon);
		// the row keeps its path code, so the card still finds it by the file's path
		assertEquals(id, DataProvider.getInstance(TestSupport.context()).addBook(f.getName(), f.getPath(), f.length()));
	}

	@Test
	public void onlineChapterIsCachedAndFollowsTheReplysIds() throws Exception {
		store(1001);
		Page page = open(1001).get();
		assertTrue(shown(page), shown(page).contains("青山脚下有个小村子"));
		// The first chapter's file exists in the chapter cache once it has been shown.
		assertTrue(new File(Util.getChapterPath(1001, 1001001)).exists());

		click(page, "novel_reader_nextChapter");
		TestSupport.waitFor(() -> shown(page).contains("叶寒把古剑带回家中"));
		assertTrue(shown(page), shown(page).contains("叶寒把古剑带回家中"));

		// With the network off, going back and then forward again reads the cached chapters; the
		// next, never-fetched chapter fails with the network toast and the page stays on the
		// second chapter.
		TestSupport.network(false);
		click(page, "novel_reader_prevChapter");
		TestSupport.waitFor(() -> shown(page).contains("青山脚下"));
		assertTrue(shown(page), shown(page).contains("青山脚下"));
		click(page, "novel_reader_nextChapter");
		TestSupport.waitFor(() -> shown(page).contains("叶寒把古剑带回家中"));
		click(page, "novel_reader_nextChapter");
		TestSupport.idle(500);
		assertTrue(ShadowToast.showedToast("网络连接失败，请检查网络设置"));
		assertTrue(shown(page), shown(page).contains("叶寒把古剑带回家中"));
	}

	@Test
	public void imageChapterPagesItsImagesInTheLastDaySkin() throws Exception {
		store(1008);
		// The night skin is chosen before the reader opens.
		Setting.getInstance(TestSupport.context()).setTheme(3);
		// chapterid opens chapter 1008002, the image chapter, directly.
		Page page = Robolectric.buildActivity(Page.class, new Intent(TestSupport.context(), Page.class)
				.putExtra("bookid", 1008).putExtra("chapterid", 1008002)).setup().get();
		int font = Color.parseColor("#1a1a40");
		// Image pages are drawn into mNextPageBitmap; any pixel in the site's font colour means an
		// image band is on it.
		assertTrue(TestSupport.waitFor(() -> page.mNextPageBitmap != null && count(page.mNextPageBitmap, font) > 0));
		int first = count(page.mNextPageBitmap, font);
		// night skin has no image pages: the coffee skin is drawn, its text colour in the footer
		assertTrue(count(page.mNextPageBitmap, Color.parseColor("#f4e6c8")) > 100000);
		assertTrue(count(page.mNextPageBitmap, Color.parseColor("#3d2b1a")) > 30);
		// Paging forward must show more ink than the first page did.
		key(page, KeyEvent.KEYCODE_VOLUME_DOWN);
		TestSupport.waitFor(() -> count(page.mNextPageBitmap, font) > first);
		assertTrue(count(page.mNextPageBitmap, font) > first);
	}

	@Test
	public void keysAndMenuTurnPagesAndChapters() throws Exception {
		store(1001);
		Page page = open(1001).get();
		// Volume down reaches the next chapter's text, and volume up goes back to the first
		// chapter's.
		key(page, KeyEvent.KEYCODE_VOLUME_DOWN);
		TestSupport.waitFor(() -> shown(page).contains("叶寒把古剑带回家中"));
		assertTrue(shown(page), shown(page).contains("叶寒把古剑带回家中"));
		key(page, KeyEvent.KEYCODE_VOLUME_UP);
		TestSupport.waitFor(() -> shown(page).contains("青山脚下"));
		assertTrue(shown(page), shown(page).contains("青山脚下"));

		key(page, KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, TestSupport.find(page, "book_main_menu").getVisibility());
		// The jump-chapter entry starts BookDir with the book id, the book name and index 1.
		click(page, "novel_reader_jumpChapter");
		Intent dir = TestSupport.started();
		assertEquals(BookDir.class.getName(), dir.getComponent().getClassName());
		assertEquals(1001, dir.getIntExtra("bookid", 0));
		assertEquals("九霄剑帝", dir.getStringExtra("bookname"));
		assertEquals(1, dir.getIntExtra("index", 0));
	}

	@Test
	public void skinsFontAndBrightnessChangeThePageAndAreKept() throws Exception {
		int id = cardBook("skin.txt", text(100, "青山脚下有个小村子").getBytes("GBK"));
		Page page = open(id).get();
		// The "update" view is the first-run help here; a tap hides it, and it stays hidden on
		// later opens.
		View help = TestSupport.find(page, "update");
		assertEquals(View.VISIBLE, help.getVisibility());
		touch(page, 240, 400);
		assertEquals(View.GONE, help.getVisibility());
		// coffee, the default skin: its background and its text colour on the page drawn
		Bitmap b = page.mCurPageBitmap;
		int pixels = b.getWidth() * b.getHeight();
		// More than half the pixels in the background colour, plus over 500 in the text colour,
		// identify the skin.
		assertTrue(count(b, Color.parseColor("#f4e6c8")) > pixels / 2);
		assertTrue(count(b, Color.parseColor("#3d2b1a")) > 500);

		key(page, KeyEvent.KEYCODE_MENU);
		click(page, "novel_reader_changeskin");
		assertEquals(View.VISIBLE, TestSupport.find(page, "novel_reader_skindialog").getVisibility());
		// The green skin is theme 2, and no pixel may keep the coffee text colour afterwards.
		click(page, "novel_reader_greenskin_button");
		assertEquals(2, Setting.getInstance(page).getTheme());
		assertTrue(count(b, Color.parseColor("#cfe8cc")) > pixels / 2);
		assertTrue(count(b, Color.parseColor("#1d3b1d")) > 500);
		assertEquals(0, count(b, Color.parseColor("#3d2b1a")));

		// The mode button switches to night (theme 3) and back to the skin in use before, here 2.
		click(page, "novel_reader_mode");
		assertEquals(3, Setting.getInstance(page).getTheme());
		assertTrue(count(b, Color.parseColor("#1c1c1c")) > pixels / 2);
		assertTrue(count(b, Color.parseColor("#8c8c8c")) > 500);
		click(page, "novel_reader_mode");
		assertEquals(2, Setting.getInstance(page).getTheme());

		int size = Setting.getInstance(page).getTextSize();
		int chars = lines(page).get(0).length();
		// Zooming in raises the text size by 2, so fewer characters fit on the first line.
		click(page, "novel_reader_zoomin");
		assertEquals(size + 2, Setting.getInstance(page).getTextSize());
		assertTrue(lines(page).get(0).length() < chars);
		key(page, KeyEvent.KEYCODE_MENU);

		int light = Setting.getInstance(page).getLightBright();
		View decor = page.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		// An upward drag from y=400 to y=350 in 10-pixel steps with rising event times. The
		// overlay's percentage expects the setting raised by 10 and scaled from 0..255 to whole
		// percent: a brightness of 100 would show (110 * 100) / 255 = 43, i.e. "43%".
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0));
		for (int y = 390; y >= 350; y -= 10)
			decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 400 - y, MotionEvent.ACTION_MOVE, 240, y, 0));
		assertEquals(View.VISIBLE, TestSupport.find(page, "novel_reader_lightin_1").getVisibility());
		assertEquals((light + 10) * 100 / 255 + "%", ((TextView) TestSupport.find(page, "number")).getText().toString());
		// Lifting the finger saves the new brightness, hides the overlay as INVISIBLE, and the
		// menu must then be gone.
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 240, 350, 0));
		TestSupport.idle(200);
		assertEquals(light + 10, Setting.getInstance(page).getLightBright());
		assertEquals(View.INVISIBLE, TestSupport.find(page, "novel_reader_lightin_1").getVisibility());
		assertEquals(View.GONE, TestSupport.find(page, "book_main_menu").getVisibility());

		// A new reader for the same book opens with the help hidden and the green skin's text
		// colour, so both settings were kept.
		Page again = open(id).get();
		assertEquals(View.GONE, TestSupport.find(again, "update").getVisibility());
		assertTrue(count(again.mCurPageBitmap, Color.parseColor("#1d3b1d")) > 500);
	}

	@Test
	public void wholeBookDownloadShowsProgressAndItsNotification() throws Exception {
		store(1001);
		Page page = open(1001).get();
		// Opening the online book starts a whole-book download: a toast, the progress circle, and
		// a BookDownloaderService intent that the test then runs itself.
		TestSupport.idle(1000);
		assertTrue(ShadowToast.showedToast("wifi浏览模式，内容缓存中.."));
		assertEquals(View.VISIBLE, TestSupport.find(page, "progress").getVisibility());
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BookDownloaderService.class.getName(), start.getComponent().getClassName());
		// Robolectric does not run started services itself, so the service is created and given
		// startCommand here.
		Robolectric.buildService(BookDownloaderService.class, start).create().startCommand(0, 1);
		assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("缓存完成，已进入离线阅读模式")));
		assertEquals(View.GONE, TestSupport.find(page, "progress").getVisibility());
		// mAngle is private; a value above 1 shows the circle advanced before it was hidden.
		Field angle = CirView.class.getDeclaredField("mAngle");
		angle.setAccessible(true);
		assertTrue((Integer) angle.get(TestSupport.find(page, "progress")) > 1);
		// A late chapter's cache file and Complete=1 on the shelf row must follow the finish
		// toast.
		assertTrue(TestSupport.waitFor(() -> new File(Util.getChapterPath(1001, 1001075)).exists()));
		assertEquals(1, DataProvider.getInstance(page).getRecent(1001).Complete);

		// The notification's id is the book id; the wait lasts until its item_title reads 100%.
		NotificationManager nm = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
		// the last chapters' threads may still be reporting
		assertTrue(TestSupport.waitFor(() -> "100%".equals(((TextView) TestSupport.find(
				shadowOf(nm).getNotification(1001).contentView.apply(page, null), "item_title")).getText().toString())));
		Notification n = shadowOf(nm).getNotification(1001);
		View row = n.contentView.apply(page, null);
		assertEquals("九霄剑帝", ((TextView) TestSupport.find(row, "title")).getText().toString());
		// Sending its content intent cancels the notification.
		n.contentIntent.send();
		TestSupport.idle(100);
		assertNull(shadowOf(nm).getNotification(1001));
	}

	@Test
	public void downloadStoppedWhileItsProgressIsQueuedHidesTheCircle() throws Exception {
		store(1001);
		Page page = open(1001).get();
		// Two progress broadcasts back to back, the second with stop=1. Once the main looper has
		// run both, the circle must be hidden, so the queued progress update must not bring it
		// back.
		page.sendBroadcast(new Intent("com.book.ui.down_cache").putExtra("bookid", 1001).putExtra("total", 75).putExtra("current", 3).putExtra("stop", 0));
		// what the service sends when the network goes mid-download
		page.sendBroadcast(new Intent("com.book.ui.down_cache").putExtra("bookid", 1001).putExtra("total", 0).putExtra("current", 0).putExtra("stop", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, TestSupport.find(page, "progress").getVisibility());
	}

	/** Opens the book, starts the download it asks for and waits till its chapter list is handed to the main thread. */
	static ServiceController<BookDownloaderService> download(int bookId) throws Exception {
		// Opens the book, idles a second, then runs the requested download service. The loop polls
		// up to 500 times, 20 ms apart (about 10 s), while the main looper is idle, and leaves
		// queued work unrun for the caller.
		store(bookId);
		open(bookId);
		TestSupport.idle(1000);
		ServiceController<BookDownloaderService> service = Robolectric.buildService(BookDownloaderService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(20);
		return service;
	}

	@Test
	public void wholeBookDownloadLeavesTheMainThreadFree() throws Exception {
		download(1001);
		// Running only the queued main-thread work must not complete the book: Complete stays 0
		// until the downloads finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, DataProvider.getInstance(TestSupport.context()).getRecent(1001).Complete);
		assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("缓存完成，已进入离线阅读模式")));
		assertEquals(1, DataProvider.getInstance(TestSupport.context()).getRecent(1001).Complete);
	}

	@Test
	public void downloadCutOffByTheServerIsNotShownComplete() throws Exception {
		download(1001);
		// Cutting the server mid-download must give the failure toast only and leave Complete at
		// 0.
		TestSupport.serverDown();
		assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("缓存失败，请检查网络是否正确")));
		assertFalse(ShadowToast.showedToast("缓存完成，已进入离线阅读模式"));
		assertEquals(0, DataProvider.getInstance(TestSupport.context()).getRecent(1001).Complete);
	}

	@Test
	public void bookAskedForAgainAfterItsDownloadEndedIsDownloaded() throws Exception {
		// The proxy port is saved before serverDown, and restoring it later brings the server
		// back.
		String port = System.getProperty("http.proxyPort");
		ServiceController<BookDownloaderService> service = download(1001);
		TestSupport.serverDown();
		assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("缓存失败，请检查网络是否正确")));
		System.setProperty("http.proxyPort", port);
		// Opening the book again asks for a new download; the same service gets that intent as
		// start id 2 and must now finish the book.
		open(1001);
		service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
		assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("缓存完成，已进入离线阅读模式")));
		assertEquals(1, DataProvider.getInstance(TestSupport.context()).getRecent(1001).Complete);
	}

	@Test
	public void coverWebAndBarsLeadToInfoPageShelfAndStore() throws Exception {
		store(1001);
		Page page = open(1001).get();
		// The cover opens BookInfo for the book, and the web button opens WebPage with the
		// chapter's URL, the book name and the chapter title.
		click(page, "novel_reader_cover");
		Intent info = TestSupport.started();
		assertEquals(BookInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(1001, info.getIntExtra("bookid", 0));
		click(page, "novel_reader_web");
		Intent web = TestSupport.started();
		assertEquals(WebPage.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.qingyun.example/book/1001/1001001.html", web.getStringExtra("url"));
		assertEquals("九霄剑帝", web.getStringExtra("bookname"));
		assertEquals("第一章 山村少年", web.getStringExtra("title"));

		// left_bar goes to BookShift's shelf tab (0) and finishes the reader; right_bar, on a
		// fresh reader, goes to the store tab (1).
		click(page, "left_bar");
		Intent shelf = TestSupport.started();
		assertEquals(BookShift.class.getName(), shelf.getComponent().getClassName());
		assertEquals(0, shelf.getIntExtra("tab", -1));
		assertTrue(page.isFinishing());
		Page other = open(1001).get();
		click(other, "right_bar");
		assertEquals(1, TestSupport.started().getIntExtra("tab", -1));
	}

	@Test
	public void fileHandedOverByAnotherAppOpens() throws Exception {
		File txt = new File(Environment.getExternalStorageDirectory(), "Download/外来.txt");
		txt.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(txt);
		out.write(text(5, "画师墨染提笔").getBytes("GBK"));
		out.close();
		// The manifest must route VIEW intents for both .txt and .umd file URIs to Page, resolved
		// with no flags.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(txt));
		ResolveInfo to = TestSupport.context().getPackageManager().resolveActivity(view, 0);
		assertEquals(Page.class.getName(), to.activityInfo.name);
		Intent umd = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(txt.getParent(), "b.umd")));
		assertEquals(Page.class.getName(), TestSupport.context().getPackageManager().resolveActivity(umd, 0).activityInfo.name);

		// The intent is aimed at the resolved activity; the file, never shelved, gets a card row
		// under its own name.
		Page page = open(view.setClassName(TestSupport.context(), to.activityInfo.name)).get();
		assertTrue(shown(page), lines(page).get(0).startsWith("第1段画师墨染提笔"));
		assertEquals("外来.txt", DataProvider.getInstance(page).getCardRecent(txt).BookName);
	}

	@Test
	public void aNewIntentForAnotherOnlineBookOpensThatBook() throws Exception {
		store(1001);
		store(1002);
		ActivityController<Page> c = open(1001);
		Page page = c.get();
		assertTrue(shown(page), shown(page).contains("青山脚下"));
		// newIntent on the running reader switches books, and the new book's shelf row records its
		// first chapter as current.
		c.newIntent(new Intent(TestSupport.context(), Page.class).putExtra("bookid", 1002));
		TestSupport.waitFor(() -> shown(page).contains("秦羽自幼体弱"));
		assertTrue(shown(page), shown(page).contains("秦羽自幼体弱"));
		assertEquals(1002001, DataProvider.getInstance(page).getRecent(1002).CurrentChpaterID);
	}

	@Test
	public void utf16BeTxtWithLatinTextReadsAndPagesBack() throws Exception {
		// UTF-16BE text behind an FE FF byte order mark; 60 English lines fill more than one page.
		String t = "";
		for (int i = 1; i <= 60; i++)
			t += "Chapter " + i + " the young man climbed the green hill at dawn.\r\n";
		byte[] be = t.getBytes("UTF-16BE");
		byte[] data = new byte[be.length + 2];
		data[0] = (byte) 0xFE;
		data[1] = (byte) 0xFF;
		System.arraycopy(be, 0, data, 2, be.length);
		Page page = open(cardBook("be.txt", data)).get();
		List<String> first = List.copyOf(lines(page));
		assertTrue(first.toString(), first.get(0).contains("Chapter 1 the young man"));
		touch(page, 440, 400); // closes the first-run help
		touch(page, 440, 400);
		// After a page forward the first line still begins at a line start, and going back
		// restores the first page exactly.
		assertTrue(shown(page), lines(page).get(0).startsWith("Chapter "));
		touch(page, 40, 400);
		assertEquals(first, lines(page));
	}

	@Test
	public void txtWhoseFirst4kAreAsciiIsReadInItsCharset() throws Exception {
		// Builds exactly 4096 ASCII bytes: 4094 preface characters, cut mid-line, plus CRLF, so
		// the GBK text starts right after the first 4 KB.
		StringBuilder preface = new StringBuilder();
		while (preface.length() < 4096)
			preface.append("Preface ").append(preface.length()).append(" of the book.\r\n");
		byte[] head = preface.substring(0, 4094).concat("\r\n").getBytes("US-ASCII");
		byte[] gbk = text(60, "山村少年偶得古剑").getBytes("GBK");
		byte[] data = new byte[head.length + gbk.length];
		System.arraycopy(head, 0, data, 0, head.length);
		System.arraycopy(gbk, 0, data, head.length, gbk.length);
		int id = cardBook("preface.txt", data);
		Book.ReadRecent row = DataProvider.getInstance(TestSupport.context()).getRecent(id);
		// The saved position is moved to the GBK part, so the first page starts with Chinese text,
		// which reads right only if the charset was taken from beyond the ASCII head.
		row.ReadPosition = head.length;
		DataProvider.getInstance(TestSupport.context()).updateRecent(row);
		Page page = open(id).get();
		assertTrue(shown(page), lines(page).get(0).startsWith("第1段山村少年"));
	}

	/** Caches page 1 of chapter 1008002 as GifUtil does: blocks {top, bottom, colour} on the site's paper. */
	static void imagePage(int width, int height, int... blocks) throws Exception {
		// Each triple fills rows from top (inclusive) to bottom (exclusive), between x=10 and
		// width-10, with a colour; for example, 100, 160 and the font colour paint 60 rows. The
		// PNG is saved at the cache path of page 1's image, under the book id string.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.parseColor("#fdf6e3"));
		for (int i = 0; i < blocks.length; i += 3)
			for (int y = blocks[i]; y < blocks[i + 1]; y++)
				for (int x = 10; x < width - 10; x++)
					b.setPixel(x, y, blocks[i + 2]);
		FileOutputStream out = new FileOutputStream(Util.getFilePath("http://www.moxiang.example/pic/1008002/1.png", "1008"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Like store plus open, but with chapterid 1008002 and no wait for lines, since the chapter is
	 * made of images.
	 */
	static Page imageChapter() {
		store(1008);
		return Robolectric.buildActivity(Page.class, new Intent(TestSupport.context(), Page.class)
				.putExtra("bookid", 1008).putExtra("chapterid", 1008002)).setup().get();
	}

	@Test
	public void imageInkBelowTheLastBlankRowIsShown() throws Exception {
		int font = Color.parseColor("#1a1a40"), green = Color.rgb(0, 128, 0);
		// The green band covers rows 945 to 1000, the image's bottom edge, below the last blank
		// row; it must still be drawn.
		imagePage(300, 1000, 100, 160, font, 945, 1000, green);
		Page page = imageChapter();
		assertTrue(TestSupport.waitFor(() -> page.mNextPageBitmap != null && count(page.mNextPageBitmap, font) > 0));
		assertTrue(TestSupport.waitFor(() -> count(page.mNextPageBitmap, green) > 1000));
	}

	@Test
	public void imageNarrowerThanHalfTheScreenIsDrawn() throws Exception {
		int font = Color.parseColor("#1a1a40"), green = Color.rgb(0, 128, 0);
		// An image 200 pixels wide is narrower than half the 480-pixel screen, and its green band
		// must still be drawn.
		imagePage(200, 1000, 100, 160, font, 300, 360, green);
		Page page = imageChapter();
		assertTrue(TestSupport.waitFor(() -> page.mNextPageBitmap != null && count(page.mNextPageBitmap, green) > 1000));
	}

	@Test
	public void zoomBeforeTheNextImagesFirstPageStillDrawsIt() throws Exception {
		int font = Color.parseColor("#1a1a40");
		Page page = imageChapter();
		assertTrue(TestSupport.waitFor(() -> page.mNextPageBitmap != null && count(page.mNextPageBitmap, font) > 0));
		// After idling, the first count is taken once the first page has settled.
		TestSupport.idle(1000);
		int first = count(page.mNextPageBitmap, font);
		page.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		page.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		// one message at a time, until the next image is cut into bands and waits to be drawn
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs main-thread tasks one at a time, sleeping 5 ms when the looper is idle, for at most
		// 3000 rounds, until MSG_LOAD_IMAGE is queued; the zoom therefore lands between cutting
		// the image and drawing it.
		for (int i = 0; i < 3000 && !page.mHandler.hasMessages(Page.MSG_LOAD_IMAGE); i++)
			if (main.isIdle())
				Thread.sleep(5);
			else
				main.runOneTask();
		assertTrue(page.mHandler.hasMessages(Page.MSG_LOAD_IMAGE));
		click(page, "novel_reader_zoomin");
		// After the zoom the page must still be drawn, with more ink than the first count.
		assertTrue(TestSupport.waitFor(() -> count(page.mNextPageBitmap, font) > first));
	}

	@Test
	public void imagePagesBackAfterAZoomOnAPageReachedBackward() throws Exception {
		int font = Color.parseColor("#1a1a40"), green = Color.rgb(0, 128, 0), blue = Color.rgb(0, 0, 160);
		// Twenty 60-row blocks, one every 150 rows, on a 3000-row image: block i covers rows
		// 150i+40 to 150i+100, so block 8 covers rows 1240 to 1300.
		int[] blocks = new int[60];
		for (int i = 0; i < 20; i++) {
			blocks[3 * i] = 150 * i + 40;
			blocks[3 * i + 1] = 150 * i + 100;
			blocks[3 * i + 2] = i == 0 ? green : i == 8 ? blue : font; // the first blocks of pages 1 and 2
		}
		imagePage(300, 3000, blocks);
		Page page = imageChapter();
		assertTrue(TestSupport.waitFor(() -> page.mNextPageBitmap != null && count(page.mNextPageBitmap, green) > 0));
		// Forward to the blue page, forward past it, back to it, zoom, then forward and back
		// again. After the last turn back no green may show, so paging back after the zoom must
		// not jump to the first page.
		turn(page, KeyEvent.KEYCODE_VOLUME_DOWN, () -> count(page.mNextPageBitmap, blue) > 0);
		turn(page, KeyEvent.KEYCODE_VOLUME_DOWN, () -> count(page.mNextPageBitmap, blue) == 0);
		turn(page, KeyEvent.KEYCODE_VOLUME_UP, () -> count(page.mNextPageBitmap, blue) > 0);
		click(page, "novel_reader_zoomin");
		turn(page, KeyEvent.KEYCODE_VOLUME_DOWN, () -> count(page.mNextPageBitmap, blue) == 0);
		turn(page, KeyEvent.KEYCODE_VOLUME_UP, () -> count(page.mNextPageBitmap, blue) > 0 || count(page.mNextPageBitmap, green) > 0);
		assertEquals(0, count(page.mNextPageBitmap, green));
	}

	static void turn(Page page, int code, java.util.function.BooleanSupplier shown) {
		// Idles 500 ms so the previous drawing settles, sends the key, then asserts that font ink
		// and the given condition both show.
		TestSupport.idle(500);
		key(page, code);
		assertTrue(TestSupport.waitFor(() -> count(page.mNextPageBitmap, Color.parseColor("#1a1a40")) > 0 && shown.getAsBoolean()));
	}
}
