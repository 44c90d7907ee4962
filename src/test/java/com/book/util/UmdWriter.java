/*
 * Builds the whole file in a byte buffer and writes it in one go. Header fields go out as '#'
 * segments. Chapter offsets, chapter titles, the block list and the cover are each a '#' segment
 * naming the check number of the '$' data segment that follows it. The text is compressed in
 * slices, each slice written as a '$' segment whose check number goes into the block list. The
 * static counter sCheck supplies those check numbers and is shared by all calls.
 */
package com.book.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/**
 * Test helper: writes a text UMD (shared/umd-format.md) with title, author, publisher, chapter
 * offsets and titles, zlib content blocks of 32 KiB (a 0xF1 segment between blocks), the block
 * list, an optional JPEG cover and the end segment. Chapters are joined as given.
 */
public class UmdWriter {
	/**
	 * It is pre-incremented, so the first check number is 0x3001. It is never reset, so later
	 * write calls in the same JVM continue from the last number used.
	 */
	private static int sCheck = 0x3000;

	public static void write(File f, String title, String author, String publisher,
			String[] chapterTitles, String[] chapterTexts, byte[] coverOrNull) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] { (byte) 0x89, (byte) 0x9B, (byte) 0x9A, (byte) 0xDE });
		// The first data byte, 1, is the book type that UMDFileTest reads back.
		hash(o, 0x01, new byte[] { 1, 0x34, 0x12 });
		hash(o, 0x02, utf16(title));
		hash(o, 0x03, utf16(author));
		hash(o, 0x08, utf16(publisher));
		ByteArrayOutputStream text = new ByteArrayOutputStream(), offsets = new ByteArrayOutputStream(), titles = new ByteArrayOutputStream();
		for (int i = 0; i < chapterTexts.length; i++) {
			// Each offset is the byte position of the chapter in the joined UTF-16LE text,
			// recorded before that chapter is appended; a 12-char first chapter puts the second at
			// 24.
			le(offsets, text.size());
			text.write(utf16(chapterTexts[i]));
			byte[] t = utf16(chapterTitles[i]);
			titles.write(t.length);
			titles.write(t);
		}
		byte[] all = text.toByteArray();
		hash(o, 0x0B, le(new ByteArrayOutputStream(), all.length).toByteArray());
		announced(o, 0x83, new byte[0], offsets.toByteArray());
		announced(o, 0x84, new byte[0], titles.toByteArray());
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		// Each 32768-byte slice is deflated on its own, and the last slice may be shorter. A 0xF1
		// segment with 16 zero bytes comes before every block except the first.
		for (int p = 0; p < all.length; p += 32768) {
			if (p > 0)
				hash(o, 0xF1, new byte[16]);
			Deflater d = new Deflater();
			d.setInput(all, p, Math.min(32768, all.length - p));
			d.finish();
			byte[] buf = new byte[65536];
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			while (!d.finished())
				z.write(buf, 0, d.deflate(buf));
			d.end();
			le(blocks, dollar(o, ++sCheck, z.toByteArray()));
		}
		announced(o, 0x81, new byte[0], blocks.toByteArray());
		if (coverOrNull != null)
			announced(o, 0x82, new byte[] { 1 }, coverOrNull);
		// The end segment itself is 9 bytes ('#', 2 kind, 0, length, 4 data), so o.size()+9 is the
		// final file length that it records.
		hash(o, 0x0C, le(new ByteArrayOutputStream(), o.size() + 9).toByteArray());
		FileOutputStream out = new FileOutputStream(f);
		out.write(o.toByteArray());
		out.close();
	}

	private static byte[] utf16(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	/**
	 * Writes v little-endian; write(int) keeps only the low 8 bits of each shift. It returns o so
	 * calls can be chained.
	 */
	private static ByteArrayOutputStream le(ByteArrayOutputStream o, int v) {
		for (int i = 0; i < 4; i++)
			o.write(v >>> (8 * i));
		return o;
	}

	private static void hash(ByteArrayOutputStream o, int kind, byte[] data) {
		o.write('#');
		o.write(kind);
		o.write(kind >>> 8);
		o.write(0);
		// The single length byte counts the data plus the 5 header bytes written above.
		o.write(data.length + 5);
		o.write(data, 0, data.length);
	}

	private static int dollar(ByteArrayOutputStream o, int check, byte[] data) {
		o.write('$');
		le(o, check);
		// The recorded length includes the 9 header bytes: '$', 4 bytes of check number and 4
		// bytes of length.
		le(o, data.length + 9);
		o.write(data, 0, data.length);
		return check;
	}

	// A '#' segment whose data ends with the check number of the '$' segment that follows it.
	private static void announced(ByteArrayOutputStream o, int kind, byte[] head, byte[] data) {
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write(head, 0, head.length);
		hash(o, kind, le(h, ++sCheck).toByteArray());
		dollar(o, sCheck, data);
	}
}
