package com.book.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.book.data.Book;
import com.book.data.DataProvider;
import com.book.sys.SwitchView;
import com.book.util.Data;
import com.book.util.UmdWriter;
import com.book.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The store's lists: a site's rankings, a class's books, a book's details and its directory. */
@RunWith(RobolectricTestRunner.class)
public class StoreListsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
	}

	private static String texts(View v) {
		return TestSupport.texts(v).toString();
	}

	private static boolean shows(View v, String text) {
		return TestSupport.texts(v).contains(text);
	}

	private static void tapRow(ListView list, int pos) {
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, 0);
	}

	// SearchBook starts Ranking with the site's id, name and topnum.
	@Test
	public void rankingShowsTheSitesListsAndOpensABook() {
		Ranking rank = TestSupport.start(Ranking.class, new Intent().putExtra("siteid", 1).putExtra("sitename", "青云书院").putExtra("topnum", "1,2,0"));
		final ListView week = (ListView) TestSupport.find(rank, "book_menu_item_title_1");
		final ListView month = (ListView) TestSupport.find(rank, "book_menu_item_title_2");
		final ListView total = (ListView) TestSupport.find(rank, "book_menu_item_title_3");
		assertTrue(TestSupport.waitFor(() -> shows(week, "[都市]都市风云录(林小楼)") && shows(month, "01") && shows(total, "03")));
		assertEquals("[[玄幻]九霄剑帝(云中客), [都市]都市风云录(林小楼), [历史]大唐长安夜(苏慕白)]", names(month));
		assertEquals("[[玄幻]九霄剑帝(云中客), [历史]大唐长安夜(苏慕白), [都市]都市风云录(林小楼)]", names(total));
		assertTrue(shows(TestSupport.find(rank, "bartitle"), "青云书院"));

		TestSupport.find(rank, "book_menu_item_3").performClick();
		assertEquals(2, ((SwitchView) TestSupport.find(rank, "content")).getCurrentScreen());
		tapRow(total, 1);
		Intent open = TestSupport.started();
		assertEquals(SearchResult.class.getName(), open.getComponent().getClassName());
		assertEquals("大唐长安夜", open.getStringExtra("words"));
	}

	private static String names(ListView list) {
		java.util.List<String> out = new java.util.ArrayList<String>();
		for (String t : TestSupport.texts(list))
			if (t.startsWith("["))
				out.add(t);
		return out.toString();
	}

	// Site 3 has no month list: its tab is hidden, and the total tab still shows the total list.
	@Test
	public void rankingShowsOnlyTheTabsTopnumNames() {
		Ranking rank = TestSupport.start(Ranking.class, new Intent().putExtra("siteid", 3).putExtra("sitename", "星河小说网").putExtra("topnum", "1,0"));
		assertEquals(View.VISIBLE, TestSupport.find(rank, "book_menu_item_1").getVisibility());
		assertEquals(View.GONE, TestSupport.find(rank, "book_menu_item_2").getVisibility());
		assertEquals(View.VISIBLE, TestSupport.find(rank, "book_menu_item_3").getVisibility());
		final ListView total = (ListView) TestSupport.find(rank, "book_menu_item_title_3");
		assertTrue(TestSupport.waitFor(() -> shows(total, "04")));
		TestSupport.find(rank, "book_menu_item_3").performClick();
		SwitchView content = (SwitchView) TestSupport.find(rank, "content");
		// the flipper's screen 2 is the total list
		assertEquals(2, content.getCurrentScreen());
		assertEquals(2 * content.getWidth(), total.getLeft());
		assertTrue(texts(total).contains("[玄幻]天荒纪元2(无名氏)"));
	}

	// SearchBook starts BookClass with the class id and name; the all list has 63 books.
	@Test
	public void bookClassPagesTheAllListAndJumpsToATypedPage() {
		BookClass cls = TestSupport.start(BookClass.class, new Intent().putExtra("classid", 1).putExtra("classname", "玄幻"));
		final View hotBar = TestSupport.find(cls, "left_bar"), allBar = TestSupport.find(cls, "right_bar");
		final ListView all = (ListView) TestSupport.find(cls, "book_menu_item_title_2");
		assertTrue(TestSupport.waitFor(() -> shows(allBar, "1/2") && shows(hotBar, "1/1")));
		assertTrue(texts(TestSupport.find(cls, "book_menu_item_title_1")).contains("龙渊古卷(石敢当)"));
		assertTrue(texts(all).contains("天荒纪元1(无名氏)"));
		// one page of hot books: both links off; page 1 of 2: previous off, next on
		assertFalse(TestSupport.find(hotBar, "btnPrevLink").isEnabled());
		assertFalse(TestSupport.find(hotBar, "btnNextLink").isEnabled());
		assertFalse(TestSupport.find(allBar, "btnPrevLink").isEnabled());
		assertTrue(TestSupport.find(allBar, "btnNextLink").isEnabled());

		TestSupport.find(cls, "book_menu_item_2").performClick();
		TestSupport.find(allBar, "btnNextLink").performClick();
		assertTrue(TestSupport.waitFor(() -> shows(allBar, "2/2") && shows(all, "51")));
		assertTrue(texts(all).contains("天荒纪元48(无名氏)"));
		assertTrue(TestSupport.find(allBar, "btnPrevLink").isEnabled());
		assertFalse(TestSupport.find(allBar, "btnNextLink").isEnabled());

		TestSupport.find(allBar, "btnPrevLink").performClick();
		assertTrue(TestSupport.waitFor(() -> shows(allBar, "1/2") && shows(all, "01")));

		// the jump dialog: a page past the last is brought back to the last
		TestSupport.find(allBar, "btnPageIndex").performClick();
		((TextView) TestSupport.findAny("timepicker_input")).setText("9");
		TestSupport.findAny("dlg_ok").performClick();
		assertTrue(TestSupport.waitFor(() -> shows(allBar, "2/2") && shows(all, "51")));

		tapRow(all, 0);
		Intent open = TestSupport.started();
		assertEquals(SearchResult.class.getName(), open.getComponent().getClassName());
		assertEquals("天荒纪元48", open.getStringExtra("words"));
	}

	// SearchResult's openBook starts BookInfo with the book id.
	@Test
	public void bookInfoShowsTheBookItsCoverAndItsButtons() {
		BookInfo info = TestSupport.start(BookInfo.class, new Intent().putExtra("bookid", 1001));
		View root = info.getWindow().getDecorView();
		assertTrue(TestSupport.waitFor(() -> shows(root, "九霄剑帝") && TestSupport.find(root, "progressbar").getVisibility() == View.GONE));
		String shown = texts(root);
		for (String t : new String[] { "玄幻", "云中客", "连载中", "2024-06-01 20:30", "第75章 剑道精进", "山村少年叶寒偶得古剑，自此踏上修行之路，一剑破九霄。", "开始阅读" })
			assertTrue(t + " in " + shown, shown.contains(t));
		// the cover is downloaded: the stand-in draws it in the class's colour
		final ImageView cover = (ImageView) TestSupport.find(root, "novel_cover_image");
		assertTrue(TestSupport.waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(40, 50) == 0xff8a4b2f));

		Intent open = click(root, "novel_cover_author");
		assertEquals(SearchResult.class.getName(), open.getComponent().getClassName());
		assertEquals("云中客", open.getStringExtra("words"));
		assertTrue(open.getBooleanExtra("author", false));
		open = click(root, "novel_cover_category");
		assertEquals(BookClass.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("classid", 0));
		assertEquals("玄幻", open.getStringExtra("classname"));
		open = click(root, "novel_cover_latestchapter");
		assertEquals(Page.class.getName(), open.getComponent().getClassName());
		assertEquals(1001, open.getIntExtra("bookid", 0));
		assertEquals(1001075, open.getIntExtra("chapterid", 0));
		assertTrue(open.getBooleanExtra("readnew", false));
		open = click(root, "novel_cover_dir");
		assertEquals(BookDir.class.getName(), open.getComponent().getClassName());
		assertEquals(1001, open.getIntExtra("bookid", 0));
		assertEquals("九霄剑帝", open.getStringExtra("bookname"));
		open = click(root, "novel_cover_read");
		assertEquals(Page.class.getName(), open.getComponent().getClassName());
		assertEquals(1001, open.getIntExtra("bookid", 0));
		assertTrue(info.isFinishing());
	}

	// With the SD card out the cover is still downloaded and shown.
	@Test
	public void bookInfoShowsTheCoverWithTheCardOut() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		BookInfo info = TestSupport.start(BookInfo.class, new Intent().putExtra("bookid", 1001));
		final ImageView cover = (ImageView) TestSupport.find(info, "novel_cover_image");
		assertTrue(TestSupport.waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(40, 50) == 0xff8a4b2f));
	}

	private static Intent click(View root, String id) {
		TestSupport.find(root, id).performClick();
		return TestSupport.started();
	}

	// A book on the shelf that is being read shows from its stored record, with "continue reading".
	@Test
	public void bookInfoOfABookBeingReadOffersToContinue() {
		DataProvider dp = DataProvider.getInstance(TestSupport.context());
		Book.BookInfo book = new Book().new BookInfo();
		book.BookID = 1004;
		book.BookName = "都市风云录";
		book.BookAuthor = "林小楼";
		book.BookState = "连载中";
		dp.addRecent(book);
		Book.ReadRecent read = dp.getRecent(1004);
		read.LastReadTime = System.currentTimeMillis();
		dp.updateRecent(read);

		BookInfo info = TestSupport.start(BookInfo.class, new Intent().putExtra("bookid", 1004));
		View root = info.getWindow().getDecorView();
		assertTrue(TestSupport.waitFor(() -> shows(root, "都市风云录")));
		assertTrue(texts(root), shows(root, "继续阅读"));
		assertTrue(shows(root, "林小楼"));
	}

	// Page starts BookDir with the book, its name and the chapter being read ("index").
	@Test
	public void bookDirOpensAtThePageOfTheChapterAndPages() {
		BookDir dir = TestSupport.start(BookDir.class, new Intent().putExtra("bookid", 1001).putExtra("bookname", "九霄剑帝").putExtra("index", 60));
		final View bar = TestSupport.find(dir, "bottom");
		final ListView list = dir.getListView();
		assertTrue(TestSupport.waitFor(() -> shows(bar, "2/2") && shows(list, "第60章 剑道精进")));
		assertEquals(25, list.getCount());
		// chapter 60 is row 10 of page 2, shown at the top
		assertEquals(9, list.getFirstVisiblePosition());
		assertTrue(shows(list, "60"));

		TestSupport.find(bar, "btnPrevLink").performClick();
		assertTrue(TestSupport.waitFor(() -> shows(bar, "1/2") && shows(list, "01")));
		assertTrue(texts(list).contains("第一章 山村少年"));
		assertFalse(TestSupport.find(bar, "btnPrevLink").isEnabled());

		tapRow(list, 2);
		Intent open = TestSupport.started();
		assertEquals(Page.class.getName(), open.getComponent().getClassName());
		assertEquals(1001, open.getIntExtra("bookid", 0));
		assertEquals(1001003, open.getIntExtra("chapterid", 0));
		assertTrue(open.getBooleanExtra("readnew", false));
		assertEquals(null, open.getStringExtra("file"));
		assertTrue(dir.isFinishing());
	}

	// A card TXT's chapters are found by scanning the file; a row opens Page at the chapter's offset.
	@Test
	public void bookDirScansACardTxtForItsChapters() throws Exception {
		File txt = new File(Environment.getExternalStorageDirectory(), "剑.txt");
		String text = "序言文字\r\n第一章 出山\r\n正文一\r\n第二章 下山\r\n正文二\r\n";
		FileOutputStream out = new FileOutputStream(txt);
		out.write(text.getBytes("GBK"));
		out.close();
		int id = DataProvider.getInstance(TestSupport.context()).addBook("剑", txt.getPath(), txt.length());

		BookDir dir = TestSupport.start(BookDir.class, new Intent().putExtra("bookid", id).putExtra("bookname", "剑"));
		final ListView list = dir.getListView();
		assertTrue(TestSupport.waitFor(() -> shows(list, "第二章 下山")));
		assertEquals(2, list.getCount());
		tapRow(list, 1);
		Intent open = TestSupport.started();
		assertEquals(id, open.getIntExtra("bookid", 0));
		assertEquals(2, open.getIntExtra("chapterid", 0));
		assertEquals("序言文字\r\n第一章 出山\r\n正文一\r\n".getBytes("GBK").length, open.getLongExtra("position", -1));
		assertEquals("txt", open.getStringExtra("file"));
	}

	// A card UMD lists its volumes; a row opens Page at that chapter, counted from 0.
	@Test
	public void bookDirListsTheVolumesOfACardUmd() throws Exception {
		File umd = new File(Environment.getExternalStorageDirectory(), "山.umd");
		UmdWriter.write(umd, "山", "某人", "", new String[] { "一", "二", "三" }, new String[] { "甲\u2029", "乙\u2029", "丙\u2029" }, null);
		int id = DataProvider.getInstance(TestSupport.context()).addBook("山", umd.getPath(), umd.length());

		BookDir dir = TestSupport.start(BookDir.class, new Intent().putExtra("bookid", id).putExtra("bookname", "山"));
		final ListView list = dir.getListView();
		assertTrue(TestSupport.waitFor(() -> shows(list, "第3卷")));
		tapRow(list, 1);
		Intent open = TestSupport.started();
		assertEquals(id, open.getIntExtra("bookid", 0));
		assertEquals(1, open.getIntExtra("chapterid", -1));
		assertEquals("umd", open.getStringExtra("file"));
	}

	// With the server unreachable the directory says so instead of showing a list.
	@Test
	public void bookDirWithTheServerUnreachableShowsTheError() {
		TestSupport.serverDown();
		BookDir dir = TestSupport.start(BookDir.class, new Intent().putExtra("bookid", 1001).putExtra("bookname", "九霄剑帝"));
		assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(dir.getString(R.string.read_data_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, dir.getListView().getVisibility());
		assertEquals(View.GONE, TestSupport.find(dir, "bottom").getVisibility());
		assertTrue(shows(TestSupport.find(dir, "empty"), dir.getString(R.string.book_dir_no_list_hint)));
	}

	// A page tap changes the rows the list shows only on the UI thread: a tap on a row before the
	// new page comes still opens the book that row shows.
	@Test
	public void bookClassKeepsTheShownPageUntilTheNextOneComes() {
		BookClass cls = TestSupport.start(BookClass.class, new Intent().putExtra("classid", 1).putExtra("classname", "玄幻"));
		final View allBar = TestSupport.find(cls, "right_bar");
		final ListView all = (ListView) TestSupport.find(cls, "book_menu_item_title_2");
		assertTrue(TestSupport.waitFor(() -> shows(allBar, "1/2") && shows(all, "九霄剑帝(云中客)")));
		TestSupport.find(cls, "book_menu_item_2").performClick();
		// the page's task runs on its own thread and is done when the tap returns
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		TestSupport.find(allBar, "btnNextLink").performClick();
		tapRow(all, 0);
		assertEquals("九霄剑帝", TestSupport.started().getStringExtra("words"));
		assertTrue(TestSupport.waitFor(() -> shows(allBar, "2/2") && shows(all, "51")));
	}

	// Opened at its last page, the directory asks the server for it, not a copy saved before the
	// newest chapter came.
	@Test
	public void bookDirAtTheLastPageShowsTheNewestChapter() throws Exception {
		TestSupport.shelve(1001, 0);
		String last = "http://app1.books.example/apps.aspx?apid=1&fucid=8&psize=50&bid=1001&p=2";
		String reply;
		try (InputStream in = new URL(last).openStream()) {
			reply = new String(Base64.getDecoder().decode(in.readAllBytes()), "UTF-8");
		}
		String older = reply.replaceFirst(Data.ITEM + "[^<]*" + Data.SPLIT + "[^<]*" + Data.COUNT, Data.COUNT);
		Util.saveFileString(last, Base64.getEncoder().encodeToString(older.getBytes("UTF-8")), "1001");
		// the task runs as soon as it is started
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BookDir dir = TestSupport.start(BookDir.class, new Intent().putExtra("bookid", 1001).putExtra("bookname", "九霄剑帝").putExtra("index", 75));
		final ListView list = dir.getListView();
		assertTrue(TestSupport.waitFor(() -> shows(TestSupport.find(dir, "bottom"), "2/2")));
		assertEquals(25, list.getCount());
	}

	// A UTF-8 TXT with lone line feeds, and lines of odd byte length, still splits into its chapters.
	@Test
	public void bookDirScansATxtWithLoneLineFeeds() throws Exception {
		File txt = new File(Environment.getExternalStorageDirectory(), "雪.txt");
		FileOutputStream out = new FileOutputStream(txt);
		out.write("序\n第一章 出山\n正文一\n第二章 下山\n正文二\n".getBytes("UTF-8"));
		out.close();
		int id = DataProvider.getInstance(TestSupport.context()).addBook("雪", txt.getPath(), txt.length());

		BookDir dir = TestSupport.start(BookDir.class, new Intent().putExtra("bookid", id).putExtra("bookname", "雪"));
		final ListView list = dir.getListView();
		assertTrue(TestSupport.waitFor(() -> shows(list, "第二章 下山")));
		assertEquals(2, list.getCount());
	}
}
