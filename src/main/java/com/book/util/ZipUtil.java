/*
 * Round-trips strings through GZIP: compress gzips the default-charset bytes and maps each
 * compressed byte to one char via ISO-8859-1, and uncompress reverses that mapping before
 * inflating. ISO-8859-1 maps all 256 byte values one-to-one, which keeps the trip lossless. Null
 * or empty input comes back unchanged from both.
 */
package com.book.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {
	/** 

	     * 构造函数 

	     */

	    public ZipUtil() {

	    }

	    /** 

	     * 压缩 

	     * @param str
	     */

	    public static String compress(String str) throws IOException {

	        if (str == null || str.length() == 0) {

	            return str;

	        }

	        ByteArrayOutputStream out = new ByteArrayOutputStream();

	        GZIPOutputStream gzip = new GZIPOutputStream(out);

	        gzip.write(str.getBytes());

	        gzip.close();

	        return out.toString("ISO-8859-1");

	    }

	 

	    /** 

	     * 解压缩 

	     * @param str
	     */

	    public static String uncompress(String str) throws IOException {

	        if (str == null || str.length() == 0) {

	            return str;

	        }

	        ByteArrayOutputStream out = new ByteArrayOutputStream();

	        // Must use the same ISO-8859-1 mapping as compress, or the gzip bytes are corrupted.
	        ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));

	        GZIPInputStream gunzip = new GZIPInputStream(in);

	        byte[] buffer = new byte[256];

	        int n;

	        while ((n = gunzip.read(buffer)) >= 0) {

	            out.write(buffer, 0, n);

	        }

	        // toString()使用平台默认编码，也可以显式的指定如toString("GBK")

	        return out.toString();

	    }
}
