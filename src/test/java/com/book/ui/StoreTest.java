/*
 * Robolectric tests drive the store tab: setUp builds a fresh phone and takes the SearchBook
 * activity that BookShift shows on tab 1, list(n) finds the nth list by its id, and tap(n) waits
 * for that list's rows before clicking row 0 and returning the intent it started. One test checks
 * that the radio tabs move the SwitchView and that each list's row and the search box open their
 * screens with the right extras. The other checks that an empty search only toasts.
 */
package com.book.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.book.data.SearchAdpter;
import com.book.sys.SwitchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The store tab's radio tabs, its list rows and its search box. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private SearchBook store;

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
		store = (SearchBook) TestSupport.shift(1).getCurrentActivity();
	}

	private ListView list(int n) {
		return (ListView) TestSupport.find(store, "book_menu_item_title_" + n);
	}

	/** Taps row 0 of list n and returns the screen it starts. */
	private Intent tap(int n) {
		final ListView list = list(n);
		// The rows load in the background, so the test waits until the list holds a SearchAdpter
		// with at least one child before tapping.
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() instanceof SearchAdpter && list.getChildCount() > 0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		return TestSupport.started();
	}

	@Test
	public void tabsSwitchListsAndTapsOpenTheirScreens() {
		SwitchView content = (SwitchView) TestSupport.find(store, "content");
		TestSupport.find(store, "book_menu_item_3").performClick();
		// Menu item 3 shows screen 2 and item 2 shows screen 1, since the screens count from 0.
		assertEquals(2, content.getCurrentScreen());
		TestSupport.find(store, "book_menu_item_2").performClick();
		assertEquals(1, content.getCurrentScreen());

		Intent book = tap(1);
		assertEquals(SearchResult.class.getName(), book.getComponent().getClassName());
		assertEquals("九霄剑帝", book.getStringExtra("words"));
		Intent site = tap(2);
		assertEquals(Ranking.class.getName(), site.getComponent().getClassName());
		assertEquals(1, site.getIntExtra("siteid", 0));
		assertEquals("青云书院", site.getStringExtra("sitename"));
		assertEquals("1,2,0", site.getStringExtra("topnum"));
		Intent cls = tap(3);
		assertEquals(BookClass.class.getName(), cls.getComponent().getClassName());
		assertEquals(1, cls.getIntExtra("classid", 0));
		assertEquals("玄幻", cls.getStringExtra("classname"));

		((TextView) TestSupport.find(store, "searchkey")).setText("九霄");
		TestSupport.find(store, "search_button").performClick();
		Intent search = TestSupport.started();
		assertEquals(SearchResult.class.getName(), search.getComponent().getClassName());
		assertEquals("九霄", search.getStringExtra("words"));
	}

	@Test
	public void emptySearchOnlyToasts() {
		TestSupport.find(store, "search_button").performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		// The toast is the only effect, so no activity is started and started() returns null.
		assertNull(TestSupport.started());
	}
}
