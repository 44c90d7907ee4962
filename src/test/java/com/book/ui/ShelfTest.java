/*
 * Robolectric tests for the shelf tab of BookShift. Each test seeds the DataProvider with an
 * online book or a file on the SD card, then opens the shelf through TestSupport.shift(0). It acts
 * on the shelf's ListView by tap, long press, the manage button or raw touch events, then checks
 * the rows, the started intent, toasts, dialogs and the stored rows. The helpers idle the main
 * looper after each action so the shelf's work has finished before anything is asserted.
 */
package com.book.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.book.data.Book;
import com.book.data.DataProvider;
import com.book.util.UmdWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shelf (tab 0): its list, opening a book, the long-press menu and deleting. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	/**
	 * The store the shelf reads from; tests seed it directly and then check it after the UI acts.
	 */
	private DataProvider dp;

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
		dp = DataProvider.getInstance(TestSupport.context());
	}

	/**
	 * Opens BookShift on tab 0 and idles 200 ms so the tab's screen has started and filled its
	 * list; the cast throws if another screen is current.
	 */
	private RecentRead shelf() {
		BookShift shift = TestSupport.shift(0);
		TestSupport.idle(200);
		return (RecentRead) shift.getCurrentActivity();
	}

	/**
	 * A store book with id 1002; the row read back by id is saved again through updateRecent, and
	 * the tests rely on it then being listed on the shelf.
	 */
	private void onlineBook() {
		Book.BookInfo info = new Book().new BookInfo();
		info.BookID = 1002;
		info.BookName = "青衫行";
		info.BookAuthor = "顾长歌";
		dp.addRecent(info);
		dp.updateRecent(dp.getRecent(1002));
	}

	/** A .txt on the SD card, put on the shelf as CardBook does; returns its book id. */
	private int cardBook(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write("第一章\n天下大雪。\n".getBytes("UTF-8"));
		out.close();
		// The id that addBook returns is the key for every later lookup; the first card book in a
		// fresh store gets -1.
		return dp.addBook(f.getName(), f.getPath(), f.length());
	}

	private static ListView list(RecentRead shelf) {
		return (ListView) TestSupport.find(shelf, "list");
	}

	private static void tap(RecentRead shelf, int pos) {
		ListView list = list(shelf);
		// Uses getChildAt(pos), so pos must be a row visible from the top of the list; the item id
		// passed is 0.
		list.performItemClick(list.getChildAt(pos), pos, 0);
		TestSupport.idle(200);
	}

	private static AlertDialog longPress(RecentRead shelf, int pos) {
		ListView list = list(shelf);
		// Calls the listener directly instead of simulating a press; the result is whatever dialog
		// was shown last.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, 0);
		TestSupport.idle(100);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void cardBookListsNewestFirstWithCoverAuthorAndProgress() throws Exception {
		onlineBook();
		// Gives the card book a later time than the online book, so newest-first puts the UMD in
		// row 0.
		Thread.sleep(5);
		Bitmap bmp = Bitmap.createBitmap(30, 45, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream cover = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, cover);
		File umd = new File(Environment.getExternalStorageDirectory(), "雪中.umd");
		UmdWriter.write(umd, "雪中", "林小楼", "出版社", new String[] { "一", "二" },
				new String[] { "天下大雪。", "春来了。" }, cover.toByteArray());
		Book.ReadRecent card = dp.getRecent(dp.addBook("雪中.umd", umd.getPath(), 1000));
		// what the reader stores for a UMD: author, cover, chapter 1 of 2, page 1 of 5
		card.AuthorName = "林小楼";
		card.Icon = cover.toByteArray();
		card.TotalChapter = 2;
		card.CurrentChapter = 1;
		card.ReadPosition = 1;
		card.PageCount = 5;
		dp.updateRecent(card);

		RecentRead shelf = shelf();
		ListView list = list(shelf);
		// Row 0 must be the UMD with its stored author and progress; the online book falls to row
		// 1.
		assertEquals("[雪中.umd, 林小楼 已读60%]", TestSupport.texts(list.getChildAt(0)).toString());
		assertTrue(TestSupport.texts(list.getChildAt(1)).contains("青衫行"));
		ImageView icon = (ImageView) TestSupport.find(list.getChildAt(0), "book_icon");
		// A width of 30 proves the stored JPEG cover was decoded for the row.
		assertEquals(30, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		// The title carries the count of listed books.
		assertTrue(TestSupport.screen().contains("我的书架(2)"));
	}

	// The first card book gets id -1; a cover stored for it, as BookImage stores one, shows.
	@Test
	public void aCoverStoredForTheFirstCardBookShows() throws Exception {
		int id = cardBook("剑来.txt");
		assertEquals(-1, id);
		ByteArrayOutputStream cover = new ByteArrayOutputStream();
		Bitmap.createBitmap(30, 45, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, cover);
		dp.updateIcon(id, cover.toByteArray());
		// The shelf is opened only after updateIcon, so the list is built with the cover already
		// stored.
		ImageView icon = (ImageView) TestSupport.find(list(shelf()).getChildAt(0), "book_icon");
		assertEquals(30, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void tapOpensTheBookInThePage() throws Exception {
		int id = cardBook("剑来.txt");
		RecentRead shelf = shelf();
		tap(shelf, 0);
		Intent page = TestSupport.started();
		assertEquals(Page.class.getName(), page.getComponent().getClassName());
		assertEquals(id, page.getIntExtra("bookid", 0));
	}

	@Test
	public void aCardBookWhoseFileIsGoneIsRemovedWithTheToast() throws Exception {
		int id = cardBook("剑来.txt");
		RecentRead shelf = shelf();
		// The file goes after the list is built, so the row is still there and only the tap finds
		// the file missing.
		new File(Environment.getExternalStorageDirectory(), "剑来.txt").delete();
		tap(shelf, 0);
		assertNull(TestSupport.started());
		assertEquals(shelf.getString(R.string.file_not_exist_error), ShadowToast.getTextOfLatestToast());
		// Null means the row was removed from the store, not just hidden.
		assertNull(dp.getRecent(id));
		assertFalse(TestSupport.texts(list(shelf)).contains("剑来.txt"));
	}

	@Test
	public void longPressMenuOpensTheDirectory() {
		onlineBook();
		RecentRead shelf = shelf();
		AlertDialog menu = longPress(shelf, 0);
		// An online book's menu has four entries, where a card book's has two; entry 2 is the
		// directory.
		assertEquals(4, menu.getListView().getAdapter().getCount());
		assertEquals("目录", menu.getListView().getAdapter().getItem(2));
		// A null view is enough for the dialog's list to run its click handler.
		menu.getListView().performItemClick(null, 2, 0);
		Intent dir = TestSupport.started();
		assertEquals(BookDir.class.getName(), dir.getComponent().getClassName());
		assertEquals(1002, dir.getIntExtra("bookid", 0));
		assertEquals("青衫行", dir.getStringExtra("bookname"));
	}

	@Test
	public void aCardBookMenuDeletesItButLeavesTheFile() throws Exception {
		int id = cardBook("剑来.txt");
		RecentRead shelf = shelf();
		AlertDialog menu = longPress(shelf, 0);
		assertEquals(2, menu.getListView().getAdapter().getCount());
		// Entry 1 of a card book's menu is delete; it opens the confirm dialog checked below.
		menu.getListView().performItemClick(null, 1, 0);
		TestSupport.idle(100);
		assertTrue(TestSupport.screen().contains("确定要从书架删除《剑来.txt》吗？"));
		TestSupport.findAny("dlg_ok").performClick();
		// The row disappears later, so the test polls rather than asserting at once.
		TestSupport.waitFor(() -> !TestSupport.texts(list(shelf)).contains("剑来.txt"));
		// Unlike a missing file, deleting from the menu keeps the stored row and only sets its
		// last read time to 0.
		assertEquals(0, dp.getRecent(id).LastReadTime);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "剑来.txt").exists());
	}

	@Test
	public void deleteModeAsksAndDeletesTheBook() {
		onlineBook();
		RecentRead shelf = shelf();
		Button manage = (Button) TestSupport.find(shelf, "barbutton");
		// The manage button switches the list into delete mode, shown by the new label and each
		// row's delete mark.
		manage.performClick();
		assertEquals("取消", manage.getText().toString());
		assertEquals(View.VISIBLE, TestSupport.find(list(shelf).getChildAt(0), "delete").getVisibility());
		tap(shelf, 0);
		assertTrue(TestSupport.screen().contains("确定要从书架删除《青衫行》吗？"));
		TestSupport.findAny("dlg_ok").performClick();
		// Waits both for the store to lose the book and for delete mode to end, with the label
		// back to 管理.
		TestSupport.waitFor(() -> dp.getRecent(1002) == null && manage.getText().toString().equals("管理"));
		assertNull(dp.getRecent(1002));
		assertFalse(TestSupport.texts(list(shelf)).contains("青衫行"));
		assertTrue(TestSupport.screen().contains("我的书架"));
		// After the delete the title must no longer show a count of 1.
		assertFalse(TestSupport.screen().contains("我的书架(1)"));
	}

	@Test
	public void aHeldFingerShowsTheMenuWithoutOpeningTheBook() {
		onlineBook();
		ListView list = list(shelf());
		View row = list.getChildAt(0);
		// The centre of row 0, in the list's own coordinates.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding the finger down for 1000 ms is longer than the platform's long-press timeout, so
		// the press becomes a long press before ACTION_UP.
		TestSupport.idle(1000);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		TestSupport.idle(200);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(TestSupport.started());
	}

	@Test
	public void theShelfHearsUpdatesOnceAndNoLongerWhenGone() {
		ActivityController<BookShift> c = Robolectric.buildActivity(BookShift.class,
				new Intent(TestSupport.context(), BookShift.class).putExtra("tab", 0)).setup();
		// Two pause/resume cycles must still leave exactly one update receiver registered.
		c.pause().resume().pause().resume();
		assertEquals(1, listeners("com.book.ui.update"));
		// Destroying the screen must unregister the receiver.
		c.pause().stop().destroy();
		assertEquals(0, listeners("com.book.ui.update"));
	}

	/**
	 * Counts the application's registered receivers whose filter includes the given action.
	 */
	private static int listeners(String action) {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.getIntentFilter().hasAction(action))
				n++;
		return n;
	}
}
