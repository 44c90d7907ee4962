/*
 * Writes a three-chapter UMD with UmdWriter into a temporary file, reads it back with UMDFile, and
 * checks the header fields, the cover bytes and the splitting into paragraphs, including a
 * paragraph that spans two compressed blocks. It also checks isFirst/isLast after each getContent
 * call and a null result for chapter indexes outside 0..2.
 */
package com.book.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UMDFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String repeat(char c, int n) {
		return new String(new char[n]).replace('\0', c);
	}

	@Test
	public void readsInfoChaptersAcrossBlocksAndCover() throws Exception {
		String first = "第一章\u2029开头\r\n第二段\u2029";
		// The first block holds 16384 chars; "跨块段落..." starts 10 chars before its end.
		String across = "跨块段落" + repeat('字', 40);
		// The first chapter is 12 chars, so the filler of 16384-12-11 = 16361 chars ends at char
		// 16373, and after the separator the spanning paragraph starts at 16374. 16384 UTF-16
		// chars are the 32768 bytes of one block, so its 44 chars run into the second block.
		String second = repeat('甲', 16384 - first.length() - 11) + "\u2029" + across + "\u2029" + repeat('乙', 9000);
		byte[] cover = { (byte) 0xFF, (byte) 0xD8, 7, 8, 9 };
		File f = tmp.newFile("book.umd");
		UmdWriter.write(f, "书名", "作者", "出版社", new String[] { "一", "二", "三" },
				new String[] { first, second, "最后一章" }, cover);

		UMDFile umd = new UMDFile();
		umd.read(f.getPath());
		assertEquals(1, umd.getBookInfo().type);
		assertEquals("书名", umd.getBookInfo().title);
		assertEquals("作者", umd.getBookInfo().author);
		assertEquals("出版社", umd.getBookInfo().publisher);
		assertEquals(3, umd.getContentSize());
		assertArrayEquals(cover, umd.getCover());

		assertArrayEquals(new String[] { "第一章", "开头", "第二段" }, umd.getContent(0));
		assertTrue(umd.isFirst());
		assertFalse(umd.isLast());
		String[] mid = umd.getContent(1);
		assertEquals(3, mid.length);
		assertEquals(across, mid[1]);
		assertArrayEquals(new String[] { "最后一章" }, umd.getContent(2));
		assertFalse(umd.isFirst());
		assertTrue(umd.isLast());
		assertNull(umd.getContent(3));
		assertNull(umd.getContent(-1));
	}
}
