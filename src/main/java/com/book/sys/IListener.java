/*
 * Declares callbacks for initialization and for moving to next or previous.
 */
package com.book.sys;

public interface IListener {
	void onInit();
	void onNextPage();
	void onPrevPage();
}
