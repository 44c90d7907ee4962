package com.book.set;

import android.content.Context;
import android.content.SharedPreferences;

import com.book.ui.R;

/**
 * The reader's and the shelf's settings, kept in SharedPreferences. Themes: 1 white, 2 green,
 * 3 night, 4 coffee (the default), 5 purple.
 */
public class Setting {
	private static final long UPDATE_INTERVAL = 30 * 60 * 1000;
	private static Setting mInstance;
	private Context mContext;
	private SharedPreferences mPref;

	private Setting(Context context) {
		mContext = context;
		mPref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	public synchronized static Setting getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (mInstance == null || mInstance.mContext != app)
			mInstance = new Setting(app);
		return mInstance;
	}

	private void put(String key, int value) {
		mPref.edit().putInt(key, value).commit();
	}

	private void put(String key, boolean value) {
		mPref.edit().putBoolean(key, value).commit();
	}

	public int getTheme() {
		return mPref.getInt("theme", 4);
	}

	public void setTheme(int theme) {
		put("theme", theme);
	}

	/**
	 * The theme kept by setLastTheme, 0 when none was kept.
	 */
	public int getLastTheme() {
		return mPref.getInt("last_theme", 0);
	}

	public void setLastTheme() {
		put("last_theme", getTheme());
	}

	public int getBackground() {
		switch (getTheme()) {
		case 1:
			return R.drawable.read_bg_white_1;
		case 2:
			return R.drawable.read_bg_green_1;
		case 3:
			return R.drawable.read_bg_black_1;
		case 5:
			return R.drawable.read_bg_gray_1;
		default:
			return R.drawable.read_bg_sheep_1;
		}
	}

	/**
	 * The text colour of the theme, as a colour value.
	 */
	public int getTextColor() {
		int id;
		switch (getTheme()) {
		case 1:
			id = R.color.novel_reader_whiteskin_color;
			break;
		case 2:
			id = R.color.novel_reader_greenskin_color;
			break;
		case 3:
			id = R.color.novel_reader_blackskin_color;
			break;
		case 5:
			id = R.color.novel_reader_grayskin_color;
			break;
		default:
			id = R.color.novel_reader_sheepskin_color;
			break;
		}
		return mContext.getResources().getColor(id);
	}

	public int getTextSize() {
		return mPref.getInt("text_size", mContext.getResources().getDimensionPixelSize(R.dimen.read_page_text_size));
	}

	public void writeTextSize(int size) {
		put("text_size", size);
	}

	/**
	 * Brightness 1..255.
	 */
	public int getLightBright() {
		return mPref.getInt("light", 128);
	}

	public void writeLightBright(int light) {
		put("light", light);
	}

	public int getLastBright() {
		return mPref.getInt("last_light", getLightBright());
	}

	public void setLastBright() {
		put("last_light", getLightBright());
	}

	/**
	 * True on the first call only: the reader's help shows once.
	 */
	public boolean isFirstRead() {
		return once("first_read");
	}

	/**
	 * True when the flag is still unset, which it is from now on.
	 */
	private boolean once(String key) {
		boolean first = mPref.getBoolean(key, true);
		if (first)
			put(key, false);
		return first;
	}

	/**
	 * The density image chapters are drawn at; the screen's until it is zoomed.
	 */
	public int getDensity() {
		return mPref.getInt("density", mContext.getResources().getDisplayMetrics().densityDpi);
	}

	public void setDensity(int density) {
		if (density > 0)
			put("density", density);
	}

	/**
	 * True until the card has been searched once; clearFirstFileSearch asks for a new search.
	 */
	public boolean isFirstFileSearch() {
		return once("first_file_search");
	}

	public void clearFirstFileSearch() {
		put("first_file_search", true);
	}

	public String getBookCardPath() {
		return mPref.getString("card_path", null);
	}

	public void setBookCardPath(String path) {
		mPref.edit().putString("card_path", path).commit();
	}

	public void clearBookCardPath() {
		mPref.edit().remove("card_path").commit();
	}

	/**
	 * How CardBook lists the card: 0 the scanned books, 1 folders.
	 */
	public int getCardShow() {
		return mPref.getInt("card_show", 0);
	}

	public void setCardShow(int type) {
		put("card_show", type);
	}

	/**
	 * Whether the card was scanned before this call; it counts as scanned from now on.
	 */
	public boolean isCardScan() {
		boolean scanned = mPref.getBoolean("card_scan", false);
		put("card_scan", true);
		return scanned;
	}

	/**
	 * Records this start; true when the shelf's update check is due, that is on the first start
	 * and when the one before was more than half an hour ago.
	 */
	public boolean setAppStartTime() {
		long now = System.currentTimeMillis();
		long last = mPref.getLong("start_time", 0);
		mPref.edit().putLong("start_time", now).commit();
		return now - last > UPDATE_INTERVAL;
	}
}
