/*
 * Robolectric tests that open BookShift on the store tab (1) or the shelf tab (0) and check what
 * the book server's replies put on screen: the store's three home lists, a site list in which one
 * site has no rankings, the data-error toast when the server is down, and the update mark on
 * shelved books. Each test starts from TestSupport.phone() and waits on the UI with waitFor
 * instead of asserting at once. The waitFor result is asserted, so a list that never fills fails
 * the test.
 */
package com.book.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import com.book.data.DataProvider;
import com.book.data.SearchAdpter;
import com.book.util.Util;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs that reach the book server: the store's home lists and the shelf's update check. */
@RunWith(RobolectricTestRunner.class)
public class BookServerJobsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
	}

	/**
	 * A list counts as loaded only once its adapter is a SearchAdpter and it has at least one row
	 * drawn; an empty list or one still on another adapter is not loaded.
	 */
	private static boolean loaded(ListView list) {
		return list.getAdapter() instanceof SearchAdpter && list.getChildCount() > 0;
	}

	@Test
	public void storeShowsMostReadBooksSitesAndClasses() {
		SearchBook store = (SearchBook) TestSupport.shift(1).getCurrentActivity();
		// The three home lists are found by resource name and kept in a final array so the waitFor
		// lambda can read them.
		final ListView[] lists = { (ListView) TestSupport.find(store, "book_menu_item_title_1"),
				(ListView) TestSupport.find(store, "book_menu_item_title_2"),
				(ListView) TestSupport.find(store, "book_menu_item_title_3") };
		// All three lists must be loaded before any text is checked, since each one may fill at a
		// different time.
		assertTrue(TestSupport.waitFor(() -> loaded(lists[0]) && loaded(lists[1]) && loaded(lists[2])));
		assertTrue(TestSupport.texts(lists[0]).contains("[玄幻]九霄剑帝(云中客)"));
		assertTrue(TestSupport.texts(lists[1]).contains("青云书院"));
		assertTrue(TestSupport.texts(lists[2]).contains("都市风云录 | 城南旧事新编"));
	}

	// A site without rankings comes as two fields (the reply the stand-in gives for an empty tops).
	@Test
	public void storeListsTheSitesAfterOneWithoutRankings() throws Exception {
		// Entries are split by <item> and fields by <split>. The middle entry ends in an empty
		// field, and a plain String.split drops trailing empty strings, so it yields only two
		// fields; the entry after it must still be listed.
		String reply = "1<split>青云书院<split>1,2,0<item>2<split>墨香阁<split><item>3<split>星河小说网<split>1,0";
		// The reply is saved Base64-encoded under the URL of that request before the store opens,
		// so the store's site list is built from it.
		Util.saveFileString("http://app1.books.example/apps.aspx?apid=1&fucid=3",
				Base64.getEncoder().encodeToString(reply.getBytes("UTF-8")), null);
		SearchBook store = (SearchBook) TestSupport.shift(1).getCurrentActivity();
		final ListView sites = (ListView) TestSupport.find(store, "book_menu_item_title_2");
		// Waiting for the last site shows that parsing went past the short entry; the short entry
		// itself must then be listed as well.
		assertTrue(TestSupport.waitFor(() -> loaded(sites) && TestSupport.texts(sites).contains("星河小说网")));
		assertTrue(TestSupport.texts(sites).contains("墨香阁"));
	}

	@Test
	public void storeWithTheServerUnreachableShowsTheDataError() {
		// The server goes down before the store opens, so the store's first request already fails.
		TestSupport.serverDown();
		TestSupport.shift(1);
		// The test waits for any toast, then requires its text to be the read_data_error string.
		assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(TestSupport.context().getString(R.string.read_data_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shelfMarksABookWithNewChapters() {
		// Book 1004 is shelved with a stored last chapter id, book 1002 with 0; exactly one shelf
		// row may carry the update mark.
		TestSupport.shelve(1004, 1004002);
		TestSupport.shelve(1002, 0);
		final RecentRead shelf = (RecentRead) TestSupport.shift(0).getCurrentActivity();
		assertTrue(TestSupport.waitFor(() -> TestSupport.texts(shelf.getWindow().getDecorView()).contains("更新")));
		String screen = TestSupport.texts(shelf.getWindow().getDecorView()).toString();
		// Splitting the screen text on the mark followed by a comma gives one more piece than the
		// number of marks, so one piece minus one must equal 1. The whole screen text is the
		// failure message.
		assertEquals(screen, 1, screen.split("更新,").length - 1);
		// The check must also write the newer last chapter id into the book table, read back here
		// for book 1004.
		Cursor c = DataProvider.getInstance(shelf).getData("book", new String[] { "last_chapter_id" }, "book_id = 1004", null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1004003, c.getInt(0));
		c.close();
		// Once the mark shows, the checking-in-progress text must be gone.
		assertFalse(screen.contains("正在检查书籍更新"));
	}
}
