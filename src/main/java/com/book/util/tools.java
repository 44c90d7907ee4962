package com.book.util;

public class tools {

	/**
	 * cur of total as a whole percent with "%", e.g. 1 of 3 gives "33%"; a total of 0 or less gives
	 * "0%".
	 */
	public static String myPercent(int cur, int total) {
		if (total <= 0)
			return "0%";
		return (int) (cur * 100L / total) + "%";
	}

	/**
	 * The first len characters of text, with ".." when it was longer; null stays null.
	 */
	public static String subString(String text, int len) {
		if (text == null || text.length() <= len)
			return text;
		return text.substring(0, len) + "..";
	}
}
