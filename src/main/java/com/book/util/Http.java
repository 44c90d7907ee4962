package com.book.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {
	private static final int TIMEOUT = 20 * 1000;

	/**
	 * The reply's text. post sends params as the request body; every caller passes (false, null,
	 * null, null), a plain GET. Throws on a network failure or an error status, so callers can
	 * fall back to their cache.
	 */
	public static String downloadXml(Context context, URL url, boolean post, String params,
			String cookie, String charset) throws IOException {
		return new String(request(url, post ? params : null), "utf-8");
	}

	/**
	 * POSTs params (form encoded) to url and returns the reply's text, or null on any failure.
	 */
	public static String httpUrlConnection(Context context, String url, String params) {
		try {
			return new String(request(new URL(url), params), "utf-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The bytes at url; path is where the caller will store them.
	 */
	public static byte[] downByte(Context context, URL url, String path) throws IOException {
		return request(url, null);
	}

	private static byte[] request(URL url, String post) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (post != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(post.getBytes("utf-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				bytes.write(buf, 0, n);
			in.close();
			return bytes.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
