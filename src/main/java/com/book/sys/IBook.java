/*
 * Supplies pages as a count plus one view per position.
 */
package com.book.sys;

import android.view.View;

public interface IBook {
	int getCount();
	View getView(int position);
}
