/*
 * Downloads per-site font and filter colors in the background and stores them through
 * DataProvider. The request carries the color date DataProvider already holds; the reply passes
 * through Util.getDeCode, is split on "<item>" into entries and each entry on "<split>" into
 * fields, and all parsed entries are saved in one addSiteColor call.
 */
package com.book.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.book.data.Book;
import com.book.data.DataProvider;

import java.net.URL;
import java.util.Vector;

public class SiteUtil {
	private Context mContext;

	public SiteUtil(Context context) {
		mContext = context;
	}

	public void start() {
		// start returns at once; the work runs on the AsyncTask's background thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String path = String
							.format("http://app1.sitehost.example/apps.aspx?apid=1&fucid=506&date=%d",
									DataProvider.getInstance(mContext)
											.getColorDate());
					URL url = new URL(path);
					String sXml = Http.downloadXml(mContext, url, false, null,
							null, null);
					if (sXml != null && sXml.length() > 0) {
						sXml = Util.getDeCode(sXml);
						String[] detail = sXml.split("<item>");
						if (detail != null && detail.length > 0) {
							Vector<Book.SiteColor> vecContent = new Vector<Book.SiteColor>();
							String[] fields;
							for (int i = 0; i < detail.length; i++) {
								if (detail[i] != null && detail[i].length() > 0) {
									fields = detail[i].split("<split>");
									// Entries need at least four fields, site id, font color,
									// filter color and date; shorter ones are skipped and extras
									// ignored.
									if (fields != null && fields.length > 3) {
										Book.SiteColor siteColor = new Book().new SiteColor();
										siteColor.SiteID = Data.getInt(fields[0]);
										siteColor.FontColor = fields[1];
										siteColor.FilterColor = fields[2];
										siteColor.Date = Data.getInt(fields[3]);
										vecContent.add(siteColor);
									}
								}
							}
							DataProvider.getInstance(mContext).addSiteColor(
									vecContent);
						}
					}
				} catch (Exception e) {
					// Failures are logged and not reported to the caller.
					Log.e("Color", e.toString());
				}
				return null;
			}
		}.execute();
	}
}
