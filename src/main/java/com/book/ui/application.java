package com.book.ui;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

public class application extends Application {
	private static application mInstance;

	/**
	 * The running application; null before it is created.
	 */
	public static application getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		CookieSyncManager.createInstance(this);
	}

	private NetworkInfo getNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public boolean isNetworkUp() {
		NetworkInfo info = getNetwork();
		return info != null && info.isConnected();
	}

	public boolean isWiFi() {
		NetworkInfo info = getNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * A mobile connection through the cmwap access point, which goes through the operator's proxy.
	 */
	public boolean isCmwap() {
		NetworkInfo info = getNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& "cmwap".equalsIgnoreCase(info.getExtraInfo());
	}

	/**
	 * A mobile connection through any wap access point (cmwap, uniwap, 3gwap, ctwap).
	 */
	public boolean isWap() {
		NetworkInfo info = getNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& info.getExtraInfo() != null && info.getExtraInfo().toLowerCase().endsWith("wap");
	}

	public void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A load failed: the network is down, or the data could not be read.
	 */
	public void showError(Context context) {
		showToast(context, isNetworkUp() ? R.string.read_data_error : R.string.net_state_error);
	}

	public void showDataErr(Context context) {
		showToast(context, R.string.read_data_error);
	}

	/**
	 * type 0: already on the first page, 1: already on the last.
	 */
	public void showPageErr(Context context, int type) {
		showToast(context, type == 0 ? R.string.page_data_first_error : R.string.page_data_last_error);
	}

	/**
	 * type 0: no chapter before this one, 1: none after it.
	 */
	public void showContentErr(Context context, int type) {
		showToast(context, type == 0 ? R.string.read_data_first_error : R.string.read_data_last_error);
	}

	public void showVipHint(Context context) {
		Toast.makeText(context, "本章为VIP章节，请到原网站阅读", Toast.LENGTH_LONG).show();
	}

	public void showVipErrHint(Context context) {
		Toast.makeText(context, "VIP章节内容读取失败", Toast.LENGTH_LONG).show();
	}
}
