/*
 * Robolectric tests of BookShift's MENU-key menu and of what the app starts by itself. Each test
 * opens the shelf tab and idles half a second, then presses MENU and clicks a menu row by its
 * index in the content view: 0 local books, 1 feedback, 2 share, 3 about. They check the started
 * intent, toasts, dialog views found by id and the feedback the server recorded, as well as the
 * launch's own update check, the stored site colours and the exit prompt on BACK.
 */
package com.book.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.book.data.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;

/** BookShift's MENU-key menu and what the app starts by itself (update check, site colours). */
@RunWith(RobolectricTestRunner.class)
public class BookShiftMenuTest {
	private BookShift shift;

	@Before
	public void setUp() throws Exception {
		TestSupport.phone();
		// The 500 ms of idling after opening lets the launch's own work begin before any test
		// acts.
		shift = TestSupport.shift(0);
		TestSupport.idle(500);
	}

	/**
	 * A full key press, down then up, goes straight to the activity.
	 */
	private void key(int code) {
		shift.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		shift.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Opens the menu with MENU, clicks the row at index in the content view, then idles 100 ms so
	 * the click's effects land before the test checks them.
	 */
	private void menuItem(int index) {
		key(KeyEvent.KEYCODE_MENU);
		((android.view.ViewGroup) TestSupport.find(shift, "content")).getChildAt(index).performClick();
		TestSupport.idle(100);
	}

	@Test
	public void menuKeyOpensAndClosesTheMenuAndLocalBooksOpensCardBook() {
		View menu = TestSupport.find(shift, "book_main_menu");
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// A second MENU press hides the menu again, as GONE rather than INVISIBLE.
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(View.GONE, menu.getVisibility());
		menuItem(0);
		assertEquals(CardBook.class.getName(), TestSupport.started().getComponent().getClassName());
		// Choosing a row also closes the menu.
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void feedbackReachesTheServerAndAnEmptyOneIsRefused() {
		menuItem(1);
		// OK with the input still empty must be refused with the edit-error toast.
		TestSupport.findAny("dlg_ok").performClick();
		assertEquals(shift.getString(R.string.user_feed_back_edit_error), ShadowToast.getTextOfLatestToast());
		((TextView) TestSupport.findAny("input_text_value")).setText("书架能否按书名排序？");
		TestSupport.findAny("dlg_ok").performClick();
		// The typed text must reach the server's feedback record, and the success toast must
		// follow.
		assertTrue(TestSupport.waitFor(() -> BookServer.feedback().contains("书架能否按书名排序？")));
		assertTrue(TestSupport.waitFor(() -> shift.getString(R.string.user_fedd_back_send_sucess)
				.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void shareSendsAMessage() {
		menuItem(2);
		Intent sms = TestSupport.started();
		// Share starts an SMS compose intent whose body begins with the app name.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").startsWith(shift.getString(R.string.app_name)));
	}

	@Test
	public void aboutChecksForUpdatesAndShowsTheNewVersion() {
		// the launch's own update dialog goes first, so only About's check can show the version
		assertTrue(TestSupport.waitFor(() -> TestSupport.screen().contains("小说阅读 2.0")));
		// Cancelling the launch's update dialog removes the version text, so its return after
		// About's update button can only come from that check.
		TestSupport.findAny("dlg_cancel").performClick();
		assertFalse(TestSupport.screen().contains("小说阅读 2.0"));
		menuItem(3);
		TestSupport.findAny("update").performClick();
		assertTrue(TestSupport.waitFor(() -> TestSupport.screen().contains("小说阅读 2.0")));
	}

	@Test
	public void updateCheckWithoutAnAnswerSaysThereIsNone() {
		// With the server down before About opens, the check gets no answer and reports the app as
		// up to date.
		TestSupport.serverDown();
		menuItem(3);
		TestSupport.findAny("update").performClick();
		assertTrue(TestSupport.waitFor(() -> TestSupport.screen().contains("当前已经是最新版本!")));
	}

	@Test
	public void theStartChecksForUpdatesAndStoresTheSiteColours() {
		assertTrue(TestSupport.waitFor(() -> TestSupport.screen().contains("小说阅读 2.0")));
		// The colours can arrive after the activity is up, so the test waits until site 2 has an
		// entry before reading its font colour.
		assertTrue(TestSupport.waitFor(() -> DataProvider.getInstance(shift).getSiteColor(2) != null));
		assertEquals("#1a1a40", DataProvider.getInstance(shift).getSiteColor(2).FontColor);
	}

	@Test
	public void backAsksBeforeTheAppExits() {
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(TestSupport.screen().contains(shift.getString(R.string.exit_message)));
		// BACK only asks; the activity finishes only after the dialog's OK.
		assertFalse(shift.isFinishing());
		TestSupport.findAny("dlg_ok").performClick();
		assertTrue(shift.isFinishing());
	}
}
