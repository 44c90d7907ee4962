package com.book.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.zip.Inflater;

/**
 * Reads a UMD e-book: magic 89 9B 9A DE, then '#' segments (kind, flag, length, data) and '$'
 * segments (check number, length, data) up to the 0x0C end segment. A '$' segment whose check
 * number matches the 0x81..0x87 '#' segment before it belongs to that segment (chapter offsets,
 * cover, block list...); any other '$' segment is a zlib content block, and the blocks in file order
 * make the UTF-16LE text. read never throws: a broken file leaves getBookInfo() null and no
 * chapters.
 */
public class UMDFile {
	public static class BookInfo {
		public int type;
		public String title;
		public String author;
		public String publisher;
	}

	private BookInfo mInfo;
	private int[] mOffsets;
	private byte[] mText;
	private byte[] mCover;
	private int mChapter;

	public void read(String path) {
		mInfo = null;
		mOffsets = null;
		mText = null;
		mCover = null;
		try {
			File file = new File(path);
			byte[] b = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(b);
			} finally {
				in.close();
			}
			if ((b[0] & 0xFF) != 0x89 || (b[1] & 0xFF) != 0x9B || (b[2] & 0xFF) != 0x9A || (b[3] & 0xFF) != 0xDE)
				return;
			BookInfo info = new BookInfo();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[32768];
			int kind = 0, check = 0, pos = 4;
			while (pos < b.length) {
				if (b[pos] == '#') {
					kind = IntergerUtil.getShort(Arrays.copyOfRange(b, pos + 1, pos + 3));
					int len = b[pos + 4] & 0xFF;
					byte[] data = Arrays.copyOfRange(b, pos + 5, pos + len);
					pos += len;
					check = data.length >= 4 ? getInt(data, data.length - 4) : 0;
					if (kind == 0x01)
						info.type = data[0] & 0xFF;
					else if (kind == 0x02)
						info.title = new String(data, "UTF-16LE");
					else if (kind == 0x03)
						info.author = new String(data, "UTF-16LE");
					else if (kind == 0x08)
						info.publisher = new String(data, "UTF-16LE");
					else if (kind == 0x0C)
						break;
				} else if (b[pos] == '$') {
					int segCheck = getInt(b, pos + 1);
					int len = getInt(b, pos + 5);
					byte[] data = Arrays.copyOfRange(b, pos + 9, pos + len);
					pos += len;
					if (kind >= 0x81 && kind <= 0x87 && segCheck == check) {
						if (kind == 0x83) {
							mOffsets = new int[data.length / 4];
							for (int i = 0; i < mOffsets.length; i++)
								mOffsets[i] = getInt(data, i * 4);
						} else if (kind == 0x82) {
							mCover = data;
						}
						kind = 0;
					} else {
						Inflater inflater = new Inflater();
						inflater.setInput(data);
						while (!inflater.finished()) {
							int n = inflater.inflate(buf);
							if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
								break;
							text.write(buf, 0, n);
						}
						inflater.end();
					}
				} else {
					break;
				}
			}
			mText = text.toByteArray();
			mInfo = info;
		} catch (Exception e) {
			e.printStackTrace();
			mOffsets = null;
			mCover = null;
		}
	}

	private static int getInt(byte[] b, int off) {
		return IntergerUtil.getInt(Arrays.copyOfRange(b, off, off + 4));
	}

	public BookInfo getBookInfo() {
		return mInfo;
	}

	public int getContentSize() {
		return mOffsets == null ? 0 : mOffsets.length;
	}

	public byte[] getCover() {
		return mCover;
	}

	/**
	 * Paragraphs of chapter `chapter` (from 0), split at U+2029 and "\r\n"; null out of range.
	 * The index is remembered for isFirst/isLast.
	 */
	public String[] getContent(int chapter) {
		mChapter = chapter;
		if (mText == null || chapter < 0 || chapter >= getContentSize())
			return null;
		int start = Math.min(mOffsets[chapter], mText.length);
		int end = chapter + 1 < mOffsets.length ? Math.min(mOffsets[chapter + 1], mText.length) : mText.length;
		try {
			return new String(mText, start, Math.max(end - start, 0), "UTF-16LE").split("\u2029|\r\n");
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isFirst() {
		return mChapter <= 0;
	}

	public boolean isLast() {
		return mChapter >= getContentSize() - 1;
	}
}
