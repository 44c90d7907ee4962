/*
 * Checks that BookShift picks its tab from the "tab" extra, both at start (1 gives the store) and
 * on a new intent (0 gives the shelf).
 */
package com.book.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
	public void tabExtraSelectsTheTab() {
		BookShift shift = TestSupport.shift(1);
		assertTrue(shift.getCurrentActivity() instanceof SearchBook);
		shift.onNewIntent(new Intent().putExtra("tab", 0));
		assertTrue(shift.getCurrentActivity() instanceof RecentRead);
	}
}
