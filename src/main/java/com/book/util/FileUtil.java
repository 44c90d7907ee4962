/*
 * Loads a text file into a read-only memory-mapped buffer, guesses its character encoding from the
 * file's start, and serves either byte ranges or the whole text split into lines. readFile must
 * run first: it sets the file, encoding, buffer and length that readBytes and getFileContent read,
 * and returns this so calls can chain. Static helpers clear a book's cache directory on a
 * background thread and delete database records, or drop records whose file on storage has
 * disappeared.
 */
package com.book.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.book.data.DataProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.mozilla.intl.chardet.CharsetDetector;

public class FileUtil {
	private File book_file = null;
	private MappedByteBuffer m_mbBuf = null;

	private int m_mbBufLen = 0;

	/**
	 * Charset name used to decode the whole buffer; stays "utf-8" if detection throws.
	 */
	private String encode = "utf-8";

	public FileUtil() {

	}

	/**
	 * Deletes the cache directory for a book id of 1 or more: each direct child file first, then
	 * the directory itself; errors are only logged.
	 */
	class deleteExistTxt extends Thread {
		private int mBookID = 0;

		public deleteExistTxt(int BookID) {
			mBookID = BookID;
		}

		@Override
		public void run() {
			if (mBookID >= 1) {
				String existPath = Util.getCachePath(String.valueOf(mBookID));
				try {
					File mFile = new File(existPath);
					if (mFile.exists()) {
						File children[] = mFile.listFiles();
						if (children != null && children.length > 0) {
							for (File child : children) {
								if (child.exists()) {
									child.delete();
								}
							}
						}
						mFile.delete();
					}
				} catch (Exception e) {
					Log.e("FDelete", e.toString());
				}
			}
		}
	}

	public FileUtil readFile(String filePath) {
		try {
			book_file = new File(filePath);
			detectEncode();
			long fileLength = book_file.length();
			m_mbBufLen = (int) fileLength;
			FileChannel fc = new RandomAccessFile(book_file, "r").getChannel();
			m_mbBuf = fc.map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
			// Closing the channel leaves the mapping usable. Exceptions are only logged, and this
			// is still returned.
			fc.close();
		} catch (Exception e) {
			Log.e("File", e.toString());
		}
		return this;
	}

	private void detectEncode() {
		try {
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(book_file));
			CharsetDetector cd = new CharsetDetector();
			encode = cd.detectChineseCharset(bis, 5 * 1024, "utf-8");
			bis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] readBytes(int start, int len) {
		byte[] bytes = null;
		// Returns null when nothing is mapped or the range runs past the end, e.g. start 100 and
		// len 50 on a 120-byte file gives 150 > 120.
		if (m_mbBuf != null && (start + len <= m_mbBufLen)) {
			bytes = new byte[len];
			// start is a position in the file, not an offset into the array
			m_mbBuf.position(start);
			m_mbBuf.get(bytes, 0, len);
		}
		return bytes;
	}

	public String[] getFileContent() {
		String str = FileContent();
		String strSp[] = null;
		if (str != null && str.length() > 0) {
			// CRLF is replaced before bare LF so one line break yields one marker: "a\r\nb\nc"
			// splits into "a", "b", "c". Any literal "<br>" already in the text also splits, and
			// split drops trailing empty lines.
			str = str.replaceAll("\r\n", "<br>");
			str = str.replaceAll("\n", "<br>");
			strSp = str.split("<br>");
		}
		return strSp;
	}


	private String FileContent() {
		String content = null;
		try {
			if (m_mbBuf != null && m_mbBufLen >= 1) {
				byte[] bbuf = new byte[m_mbBufLen];
				// Rewinds because readBytes leaves the shared buffer's position elsewhere.
				m_mbBuf.position(0);
				m_mbBuf.get(bbuf);
				content = new String(bbuf, encode);
			}
		} catch (Exception e) {
			Log.e("Content", e.toString());
		}
		return content;
	}

	public static boolean deleteBook(Context mContext, final int BookID,
			String path) {
		boolean result = false;
		if (BookID > 0) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					String existPath = Util.getCachePath("" + BookID);
					try {
						File mFile = new File(existPath);
						if (mFile.exists()) {
							File children[] = mFile.listFiles();
							if (children != null && children.length > 0) {
								for (File child : children) {
									if (child.exists()) {
										child.delete();
									}
								}
							}
							mFile.delete();
						}
					} catch (Exception e) {
						Log.e("FDelete", e.toString());
					}
					return null;
				}

			}.execute();
			// The result reflects only the database deletion; the background file deletion may
			// still be running when this returns.
			result = DataProvider.getInstance(mContext).deleteBook(BookID);
		} else {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Ids of 0 or below use a cache folder prefixed with "b", e.g. id -3 gives
					// "b-3", and the record is removed through deleteCardBook with path.
					String existPath = Util.getCachePath("b" + BookID);
					try {
						File mFile = new File(existPath);
						if (mFile.exists()) {
							File children[] = mFile.listFiles();
							if (children != null && children.length > 0) {
								for (File child : children) {
									if (child.exists()) {
										child.delete();
									}
								}
							}
							mFile.delete();
						}
					} catch (Exception e) {
						Log.e("FDelete", e.toString());
					}
					return null;
				}

			}.execute();
			result = DataProvider.getInstance(mContext).deleteCardBook(BookID, path);
		}
		return result;
	}

	public static boolean isFileExistCard(Context mContext, int BookID,
			String filePath) {
		boolean iExists = false;
		try {
			// Without an SD path the file cannot be checked, so the book is reported present.
			if (Util.getSDPath() == null) {
				return true;
			}
			File sdFile = new File(filePath);
			if (!sdFile.exists()) {
				// A missing file removes the book record and returns false; an exception also
				// returns false.
				DataProvider.getInstance(mContext).deleteBook(BookID);
			} else {
				iExists = true;
			}
		} catch (Exception e) {
			iExists = false;
			Log.e("FDelete", e.toString());
		}
		return iExists;
	}

	public static boolean isFileExist(Context mContext, int File_ID,
			String filePath) {
		boolean iExists = false;
		try {
			if (Util.getSDPath() == null) {
				return true;
			}
			File sdFile = new File(filePath);
			if (!sdFile.exists()) {
				// Same check as isFileExistCard, but a missing file removes a card record keyed by
				// File_ID.
				DataProvider.getInstance(mContext).deleteCard(File_ID);
			} else {
				iExists = true;
			}
		} catch (Exception e) {
			iExists = false;
			Log.e("FDelete", e.toString());
		}
		return iExists;
	}

	public static void deleteChapter(int BookID, int ChapterID) {
		File mFile;
		String sPath = Util.getChapterPath(BookID, ChapterID);
		if (sPath != null && !(sPath.length() == 0)) {
			try {
				mFile = new File(sPath);
				if (mFile.exists()) {
					mFile.delete();
				}
			} catch (Exception e) {
				Log.e("File", e.toString());
			}
		}
	}
}
