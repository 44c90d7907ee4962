/*
 * Robolectric tests of CardBook, the screen that lists book files found on the SD card. setUp
 * writes a fixed card: txt and umd files in folders, a txt at the root and an mp3, each with its
 * own size and modification time, so the scan result, folder counts and the time, size and name
 * orders are known in advance. Helpers open the screen, wait for the scan spinner, read row titles
 * and click views by id. Tests then check the shelf and the cardbook table through the shared
 * DataProvider.
 */
package com.book.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.book.data.DataProvider;
import com.book.set.Setting;
import com.book.util.UmdWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The local-file screen: scan, folders, search, sort, add/remove, open. */
@RunWith(RobolectricTestRunner.class)
public class CardBookTest {
	private File sd;
	private DataProvider dp;

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
		dp = DataProvider.getInstance(TestSupport.context());
		sd = Environment.getExternalStorageDirectory();
		// Times are set so each sort order differs: by time the UMD (slot 4) is newest, then the
		// wuxia txt (3), readme (2) and Alpha (1).
		file("books/wuxia/剑来.txt", 3000, 3);
		// The UMD book has one chapter and no cover; its time is set after writing, since writing
		// would change it.
		UmdWriter.write(new File(sd, "books/雪中.umd"), "雪中", "林小楼", "出版社", new String[] { "一" },
				new String[] { "天下大雪。" }, null);
		new File(sd, "books/雪中.umd").setLastModified(1000000000000L + 4 * 1000000);
		file("novels/Alpha.txt", 9000, 1);
		file("readme.txt", 10, 2);
		// The mp3 is not a book: the scan leaves it out, and it shows only when browsing folders.
		file("music/song.mp3", 500, 4);
	}

	/** A file of size bytes, modified at the n-th of four times. */
	private File file(String name, int size, int n) throws Exception {
		// Names include subfolders, so parent folders are made first.
		File f = new File(sd, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		// Each time is a fixed base plus n million ms, so a larger n is a later file.
		f.setLastModified(1000000000000L + n * 1000000);
		return f;
	}

	/**
	 * Runs the activity through its start-up lifecycle with no intent extras.
	 */
	private static CardBook open() {
		return Robolectric.buildActivity(CardBook.class).setup().get();
	}

	/** Waits for the whole-card scan: its spinner shows, then goes. */
	private static void scanned(CardBook card) {
		// Both waits are needed: waiting only for GONE could pass at once, before the scan has
		// even begun.
		View spinner = TestSupport.find(card, "anim_book");
		TestSupport.waitFor(() -> spinner.getVisibility() == View.VISIBLE);
		TestSupport.waitFor(() -> spinner.getVisibility() == View.GONE);
	}

	private static ListView list(CardBook card) {
		return (ListView) TestSupport.find(card, "list");
	}

	private static List<String> names(CardBook card) {
		// Idles first so the list has laid out its rows; only rows drawn as children are read.
		TestSupport.idle(100);
		List<String> out = new ArrayList<String>();
		ListView list = list(card);
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) TestSupport.find(list.getChildAt(i), "title")).getText().toString());
		return out;
	}

	private static View row(CardBook card, String name) {
		ListView list = list(card);
		// Returns null when no row has that title, so a find on the result would then fail.
		int i = names(card).indexOf(name);
		return i < 0 ? null : list.getChildAt(i);
	}

	private static void click(CardBook card, String id) {
		TestSupport.find(card, id).performClick();
		TestSupport.idle(200);
	}

	private static String title(CardBook card) {
		return ((TextView) TestSupport.find(card, "title")).getText().toString();
	}

	/**
	 * left_icon opens the search field, and searchresult_page runs the search with the key typed
	 * in.
	 */
	private static void search(CardBook card, String key) {
		click(card, "left_icon");
		((EditText) TestSupport.find(card, "searchkey")).setText(key);
		click(card, "searchresult_page");
	}

	@Test
	public void fromTheShelfScanAddAndOpen() {
		BookShift shift = TestSupport.shift(0);
		TestSupport.idle(200);
		RecentRead shelf = (RecentRead) shift.getCurrentActivity();
		// page_stop on the shelf starts CardBook; the test builds the activity from that very
		// intent.
		TestSupport.find(shelf, "page_stop").performClick();
		Intent started = TestSupport.started();
		assertEquals(CardBook.class.getName(), started.getComponent().getClassName());

		CardBook card = Robolectric.buildActivity(CardBook.class, started).setup().get();
		scanned(card);
		List<String> names = names(card);
		// Four books, since the mp3 is left out, and the title reports the count.
		assertEquals(4, names.size());
		assertTrue(names.containsAll(List.of("剑来.txt", "雪中.umd", "Alpha.txt", "readme.txt")));
		assertEquals("共4本", title(card));

		((CheckBox) TestSupport.find(row(card, "雪中.umd"), "increment")).performClick();
		// Ticking the UMD row's checkbox adds the book to the shelf: a toast confirms it and the
		// open shelf list shows the file name.
		assertEquals("已添加到书架", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> TestSupport.texts(TestSupport.find(shelf, "list")).contains("雪中.umd"));
		assertTrue(TestSupport.texts(TestSupport.find(shelf, "list")).contains("雪中.umd"));

		// Tapping a row's icon opens the reader.
		TestSupport.find(row(card, "Alpha.txt"), "book_icon").performClick();
		Intent page = TestSupport.started();
		assertEquals(Page.class.getName(), page.getComponent().getClassName());
		// Adding the same file again returns the id it already has; a card book's id is negative
		// and matches the bookid the reader was started with.
		int id = dp.addBook("Alpha.txt", new File(sd, "novels/Alpha.txt").getPath(), 9000);
		assertTrue(id < 0);
		assertEquals(id, page.getIntExtra("bookid", 0));
	}

	@Test
	public void refreshRescansTheCardOnlyWhenAsked() throws Exception {
		CardBook card = open();
		scanned(card);
		// Reopening after a new file was written shows the stored list, not a rescan: the new file
		// is absent and the count stays four.
		card.finish();
		file("novels/Gamma.txt", 20, 1);
		card = open();
		TestSupport.idle(300);
		assertFalse(names(card).contains("Gamma.txt"));
		assertEquals(4, names(card).size());
		// Only the update button rescans the card.
		click(card, "update");
		scanned(card);
		assertTrue(names(card).contains("Gamma.txt"));
	}

	@Test
	public void foldersBrowseGoUpAndAreRemembered() throws Exception {
		CardBook card = open();
		scanned(card);
		// barbutton switches to folder view of the card root: three folders and the root txt.
		click(card, "barbutton");
		TestSupport.waitFor(() -> names(card).size() == 4);
		assertTrue(names(card).containsAll(List.of("books", "music", "novels", "readme.txt")));
		View music = row(card, "music");
		// A folder row shows its file count; music holds just the mp3.
		assertTrue(TestSupport.texts(music).contains("共1个文件"));
		TestSupport.find(music, "book_icon").performClick();
		TestSupport.waitFor(() -> names(card).equals(List.of("song.mp3")));
		View song = row(card, "song.mp3");
		// Files that are not books get no shelf checkbox, and opening one gives the
		// unsupported-format toast with no activity started.
		assertEquals(View.GONE, TestSupport.find(song, "increment").getVisibility());
		TestSupport.find(song, "book_icon").performClick();
		assertEquals("不支持的文件格式", ShadowToast.getTextOfLatestToast());
		assertNull(TestSupport.started());

		// novel_reader_homepage returns to the card root, and the root's path becomes the title.
		click(card, "novel_reader_homepage");
		TestSupport.waitFor(() -> names(card).size() == 4);
		assertEquals(sd.getPath(), title(card));
		TestSupport.find(row(card, "books"), "book_icon").performClick();
		String books = new File(sd, "books").getPath();
		// Entering a folder stores it as the card path setting and records its books in the
		// cardbook table, here one row with filetype=1 for the UMD file.
		TestSupport.waitFor(() -> books.equals(Setting.getInstance(card).getBookCardPath()));
		TestSupport.waitFor(() -> rows("filetype=1 and bookname='雪中.umd'") == 1);
		card.finish();

		// A fresh CardBook opens in the remembered folder, titled with its path, and its bar
		// button now offers the whole-card scan.
		CardBook again = open();
		assertEquals(books, title(again));
		assertEquals("全盘扫描", ((TextView) TestSupport.find(again, "barbutton")).getText().toString());
		assertTrue(names(again).containsAll(List.of("wuxia", "雪中.umd")));
	}

	/**
	 * Counts cardbook rows that match a raw SQL where clause, closing the cursor before returning.
	 */
	private int rows(String where) {
		Cursor c = dp.getData("cardbook", new String[] { "_id" }, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void searchByNameNeedsAKeyword() {
		CardBook card = open();
		scanned(card);
		// An empty key is refused with a toast and no search is run.
		search(card, "");
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		search(card, "雪");
		// Results begin with a back row; clicking it at position 0 brings back the full list of
		// four.
		assertEquals(List.of("返回", "雪中.umd"), names(card));
		assertEquals("共1本", title(card));
		list(card).performItemClick(list(card).getChildAt(0), 0, 0);
		assertEquals(4, names(card).size());
		search(card, "zzz");
		// With no match only the back row remains, and the empty-result text view is shown.
		assertEquals(List.of("返回"), names(card));
		assertEquals(View.VISIBLE, TestSupport.find(card, "text").getVisibility());
	}

	@Test
	public void sortByTimeSizeAndName() {
		CardBook card = open();
		scanned(card);
		// right_icon opens the sort choices; they are reopened before each choice.
		click(card, "right_icon");
		click(card, "order_time");
		// By time, newest first: set-up slots 4, 3, 2, then 1.
		assertEquals(List.of("雪中.umd", "剑来.txt", "readme.txt", "Alpha.txt"), names(card));
		click(card, "right_icon");
		// The order already in use is disabled among the choices.
		assertFalse(TestSupport.find(card, "order_time").isEnabled());
		click(card, "order_size");
		// By size, largest first: 9000 bytes, 3000 bytes, the UMD file, then 10 bytes.
		assertEquals(List.of("Alpha.txt", "剑来.txt", "雪中.umd", "readme.txt"), names(card));
		click(card, "right_icon");
		click(card, "order_name");
		// By name: the Latin names come before the Chinese ones.
		assertEquals(List.of("Alpha.txt", "readme.txt", "剑来.txt", "雪中.umd"), names(card));
	}

	@Test
	public void uncheckingRemovesTheBookFromTheShelf() {
		String path = new File(sd, "readme.txt").getPath();
		// Shelving readme.txt before the scan makes its row start ticked.
		int id = dp.addBook("readme.txt", path, 10);
		CardBook card = open();
		scanned(card);
		CheckBox box = (CheckBox) TestSupport.find(row(card, "readme.txt"), "increment");
		assertTrue(box.isChecked());
		box.performClick();
		assertEquals("从书架中移出", ShadowToast.getTextOfLatestToast());
		// Unticking removes the shelf record, while the cardbook row stays, with bookadd=0.
		TestSupport.waitFor(() -> dp.getRecent(id) == null);
		assertEquals(null, dp.getRecent(id));
		assertEquals(1, rows("bookadd=0 and bookname='readme.txt'"));
	}
}
