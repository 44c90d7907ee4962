/*
 * Declares a positional adapter: count, string item, id and view.
 */
package com.book.sys;

import android.view.View;

public interface IAdapter {
	int getCount();
	String getItem(int position);
	long getItemId(int position);
	View getView(int position);
}
