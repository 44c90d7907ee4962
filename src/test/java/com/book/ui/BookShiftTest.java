package com.book.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.book.data.Book;
import com.book.data.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookShiftTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
	}

	@Test
	public void shelfListsAStoredBook() {
		Book.BookInfo info = new Book().new BookInfo();
		info.BookID = 1002;
		info.BookName = "青衫行";
		info.BookAuthor = "顾长歌";
		info.BookChapterCount = 10;
		DataProvider.getInstance(TestSupport.context()).addRecent(info);
		Book.ReadRecent read = DataProvider.getInstance(TestSupport.context()).getRecent(1002);
		read.CurrentChapter = 3;
		read.ReadPosition = 1;
		DataProvider.getInstance(TestSupport.context()).updateRecent(read);

		BookShift shift = TestSupport.shift(0);
		TestSupport.idle(200);
		assertEquals(0, shift.getTabHost().getCurrentTab());
		RecentRead shelf = (RecentRead) shift.getCurrentActivity();
		ListView list = (ListView) TestSupport.find(shelf, "list");
		String texts = TestSupport.texts(list).toString();
		assertTrue(texts, texts.contains("青衫行"));
		assertTrue(texts, texts.contains("30%"));
		assertTrue(TestSupport.texts(shelf.getWindow().getDecorView()).contains("我的书架(1)"));
	}

	@Test
	public void tabExtraSelectsTheTab() {
		BookShift shift = TestSupport.shift(1);
		assertTrue(shift.getCurrentActivity() instanceof SearchBook);
		shift.onNewIntent(new Intent().putExtra("tab", 0));
		assertTrue(shift.getCurrentActivity() instanceof RecentRead);
	}
}
