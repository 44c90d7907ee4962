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
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The request carries the stored color date. The reply is split into records
					// on "<item>" and into fields on "<split>".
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
							String[] dt;
							for (int i = 0; i < detail.length; i++) {
								if (detail[i] != null && detail[i].length() > 0) {
									dt = detail[i].split("<split>");
									// Records with fewer than four fields are skipped.
									if (dt != null && dt.length > 3) {
										Book book = new Book();
										// SiteColor is an inner class, so it needs an enclosing
										// Book instance.
										Book.SiteColor mBook = book.new SiteColor();
										mBook.SiteID = Data.getInt(dt[0]);
										mBook.FontColor = dt[1];
										mBook.FilterColor = dt[2];
										mBook.Date = Data.getInt(dt[3]);
										vecContent.add(mBook);
									}
								}
							}
							// Runs even when no record parsed, passing an empty vector. Any
							// earlier exception skips it and is only logged.
							DataProvider.getInstance(mContext).addSiteColor(
									vecContent);
						}
					}
				} catch (Exception e) {
					Log.e("Color", e.toString());
				}
				return null;
			}
		}.execute();
	}
}
