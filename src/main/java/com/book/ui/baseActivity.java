package com.book.ui;

import android.app.Activity;

/**
 * The common base of the app's screens.
 */
public class baseActivity extends Activity {
}
