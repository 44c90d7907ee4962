/*
 * An EditText subclass that adds no behaviour beyond passing its context and attributes to
 * EditText.
 */
package com.book.sys;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The search box.
 */
public class AutoEdit extends EditText {

	public AutoEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
