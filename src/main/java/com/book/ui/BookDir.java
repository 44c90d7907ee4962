/*
 * Shows a book's table of contents as a paged list and opens the chosen chapter in the Page
 * activity. onCreate works out which page of 50 chapters holds the requested chapter and calls
 * getRemoteData, which runs getData on an AsyncTask. For a positive book id getData fetches a
 * chapter page through Data; for a local recent book it builds the list from a UMD file or,
 * through doPrograph, from a text file. Background work reports back only through mHandler
 * messages, which swap adapters, update the page navigator and progress bar, or show the empty
 * hint. Text files are scanned paragraph by paragraph with readParagraphForward and checkTitle,
 * and the titles found are saved with their byte offsets so a later visit reads that index instead
 * of rescanning.
 */
package com.book.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.book.data.Book;
import com.book.data.DataProvider;
import com.book.data.SearchAdpter;
import com.book.sys.PageNavigatorView;
import com.book.util.Data;
import com.book.util.UMDFile;
import com.book.util.UncaughtExceptionHandler;
import com.book.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.mozilla.intl.chardet.CharsetDetector;

public class BookDir extends ListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Message codes handled by mHandler; MSG_LOAD_END and MSG_SHOW_PROGRASS carry a HashMap in
	 * msg.obj, the others carry nothing.
	 */
	private static final int MSG_DATA_ERROR = 4;
	private static final int MSG_LOAD_END = 1;
	private static final int MSG_SHOW_PROVIEW = 5;
	private static final int MSG_SHOW_PROGRASS = 6;
	private static final int MSG_LIST_HIDE = 401;

	private ProgressBar mProgressBar;
	private ProgressBar mPageProgress;
	private TextView mLoadText;

	private TextView mTitle;
	/**
	 * Number of 50-chapter pages. It is seeded in onCreate from DataProvider and replaced by the
	 * loaded BookInfo.PageCount, and getData reads it on the worker thread to decide which
	 * chapter-list call to use.
	 */
	private int pageCount=0;
	private LinearLayout mBottom;
	private View mProgress;
	private PageNavigatorView mPageNavi;

	private ListView mListView;
	private dirAdapter mAdapter;
	private SearchAdpter.EmptyAdapter emptyadapter;

	/**
	 * Built as a field while the activity is constructed, so it runs on the main thread; every
	 * view change requested by getData and doPrograph from the worker thread goes through here.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Load failure hides the list and navigator and shows the empty view with whatever
			// text it already has.
			case MSG_DATA_ERROR:
				((application) getApplication()).showError(BookDir.this);
				mListView.setVisibility(View.GONE);
				mBottom.setVisibility(View.GONE);
				mEmpty.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mProgress.setVisibility(View.GONE);
				break;
			// Used when a local text book yields no chapters or cannot be read; same as the error
			// case but with the no-list hint.
			case MSG_LIST_HIDE:
				mListView.setVisibility(View.GONE);
				mBottom.setVisibility(View.GONE);
				mEmpty.setText(R.string.book_dir_no_list_hint);
				mEmpty.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mProgress.setVisibility(View.GONE);
				break;
			case MSG_LOAD_END:
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				if (map != null) {
					Book.BookInfo bookinfo = (Book.BookInfo) map.get("info");
					// The page was stored boxed as an Integer, so it is parsed back from its
					// string form.
					int index = Integer.parseInt(String.valueOf(map
							.get("page")));
					mBottom.setBackgroundResource(R.drawable.dir_list_page_bg);
					mPageNavi.setVisibility(View.VISIBLE);
					// A fresh adapter per page replaces the empty adapter installed by
					// getRemoteData.
					mAdapter = new dirAdapter(BookDir.this);
					mAdapter.setData(bookinfo, index);
					mListView.setDivider(getResources().getDrawable(
							R.drawable.divider));
					mListView.setAdapter(mAdapter);
					mPageNavi.setTotalCount(bookinfo.PageCount);
					pageCount = bookinfo.PageCount;
					mPageNavi.setCurrentIndex(index);
					mAdapter.notifyDataSetChanged();
					// Only the page holding the requested chapter selects a row. Example:
					// idxChapter 120 gives idxIndex 3 and 120 % 50 = 20, so 0-based row 19 is
					// scrolled to the top; a chapter that is a multiple of 50, such as 100, leaves
					// the list at its top.
					if (index == idxIndex && idxChapter % 50 > 0) {
						int seleID = idxChapter % 50;
						if (seleID > 0)
							seleID -= 1;
						// Guards against a page shorter than the computed row.
						if (seleID < mAdapter.getCount())
							mListView.setSelectionFromTop(seleID, 0);
						else
							mListView.setSelectionFromTop(0, 0);
					}else {
						mListView.setSelectionFromTop(0, 0);
					}
					mProgressBar.setVisibility(View.INVISIBLE);
					mProgress.setVisibility(View.GONE);
				}
				break;
			case MSG_SHOW_PROVIEW:
				mProgress.setVisibility(View.VISIBLE);
				break;
			case MSG_SHOW_PROGRASS:
				HashMap<String, Object> progressData = (HashMap<String, Object>) msg.obj;
				if (progressData != null) {
					int total = Integer.parseInt(progressData.get("total")
							.toString());
					int current = Integer.parseInt(progressData.get("current")
							.toString());
					setPrograss(total,current);
				}
				break;
			}
		}
	};
	private PageNavigatorView.PageNavigatorInfo mPageInfo;
	/**
	 * Each callback reloads the page the navigator points to; prev and next take the navigator's
	 * current index minus or plus one.
	 */
	private PageNavigatorView.OnPageChangedListener mPageChange = new PageNavigatorView.OnPageChangedListener() {

		public void onPrevLinkClick() {
			int index = mPageNavi.getCurrentIndex() - 1;
			getRemoteData(BookID, index);
		}

		public void onNextLinkClick() {
			int index = mPageNavi.getCurrentIndex() + 1;
			getRemoteData(BookID, index);
		}

		@Override
		public void onCurrentIndexChanged() {
			int index = mPageNavi.getCurrentIndex();
			getRemoteData(BookID, index);
		}
	};
	private int BookID;
	/**
	 * idxChapter is the 1-based chapter requested through the intent; idxIndex is the 1-based page
	 * of 50 that contains it.
	 */
	private int idxChapter,idxIndex;

	private TextView mEmpty;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_dir);

		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mTitle = (TextView) findViewById(R.id.novel_cover_title);
		mBottom = (LinearLayout) findViewById(R.id.bottom);
		mEmpty = (TextView) findViewById(R.id.empty);
		String name = getIntent().getStringExtra("bookname");
		if(name != null && name.length() > 0) {
			mTitle.setText(name);
		}
		// A missing bookid yields 0, which getData treats as a local book.
		BookID = getIntent().getIntExtra("bookid", 0);
		idxChapter = getIntent().getIntExtra("index", 1);
		idxIndex = 1;
		// Ceiling division by 50. Example: chapter 120 gives 120 / 50 = 2 plus 1 for the
		// remainder, so page 3; chapter 100 gives page 2; chapters up to 50 stay on page 1.
		if(idxChapter > 1 && idxChapter > 50) {
			idxIndex = idxChapter / 50;
			if(idxChapter % 50 > 0) {
				idxIndex++;
			}
		}
		mListView = getListView();
		mListView.setDivider(null);

		mProgress = findViewById(android.R.id.progress);
		mPageProgress = (ProgressBar) findViewById(R.id.page_progress);
		mLoadText=(TextView) findViewById(R.id.loadtxt);
		findViewById(R.id.dlg_cancel).setOnClickListener(new mClick());
		View mMainView = findViewById(R.id.main_body);
		mPageNavi = new PageNavigatorView(this);
		mPageNavi.setParent(mMainView);
		mBottom.addView(mPageNavi, new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT));
		mAdapter = new dirAdapter(this);

		mListView.setOnItemClickListener(this);

		// The navigator starts at page 1 with no total; the real total is set when a page loads.
		mPageInfo = mPageNavi.new PageNavigatorInfo();
		mPageInfo.mCurrentIndex = 1;
		mPageInfo.mTotalCount = 0;
		mPageInfo.mNextLink = getResources().getString(
				R.string.novel_rank_nextLink);
		mPageInfo.mPrevLink = getResources().getString(
				R.string.novel_rank_prevLink);
		mPageInfo.mPageJumpUrl = "http://app1.library.example/apps.aspx?apid=1&fucid=8&psize=%d&bid=%d&p=%d";
		mPageNavi.setPageNavigatorInfo(mPageInfo);
		mPageNavi.setOnPageChangedListener(mPageChange);
		mPageNavi.setVisibility(View.INVISIBLE);
		// emptyadapter must exist before getRemoteData, which installs it while a page loads.
		emptyadapter=new SearchAdpter().new EmptyAdapter();
		emptyadapter.setCount(0);
		DataProvider data = DataProvider.getInstance(this);
		// pageCount must be set before the first getRemoteData because getData compares the
		// requested page against it. Example: 120 stored chapters give 3 pages; a count of 0
		// leaves pageCount at 0.
		int count = data.getDirPageCount(BookID);
		if(count > 0) {
			pageCount = count  / 50;
			if(count % 50 > 0) {
				pageCount++;
			}
		} 
		getRemoteData(BookID,idxIndex);
	}

	public void finish() {
		super.finish();
	}

	/**
	 * Clears the list and shows the spinner on the calling thread, then loads on a background
	 * AsyncTask; results arrive later as handler messages.
	 */
	private void getRemoteData(final int bookid,final int page) {
		mListView.setDivider(null);
		mListView.setAdapter(emptyadapter);
		mProgressBar.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				getData(bookid,page);
				return null;
			}

		}.execute();
	}

	/**
	 * Runs off the main thread and touches no views; it ends by posting MSG_LOAD_END with the
	 * chapter list on success, or an error or hide message otherwise.
	 */
	void getData(int bookid,int page) {
		if(bookid > 0) {
			Data data = new Data();
			Book.BookInfo bookinfo = null;
			// The last page is fetched with getBookChapterList_new and every earlier page with
			// getBookChapterList_old; while pageCount is 0 every page takes the old call.
			if(page==pageCount){
				bookinfo = data.getBookChapterList_new(this, bookid, page);
			}else{
				bookinfo = data.getBookChapterList_old(this, bookid, page);
			}
			if(bookinfo != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("info", bookinfo);
				map.put("page", page);
				Message msg = mHandler.obtainMessage(MSG_LOAD_END, map);
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(MSG_DATA_ERROR);
			}
		} else {
			// Non-positive ids come from the recent-reading record, whose CoverLink is the local
			// file path passed to getFileType and the readers.
			DataProvider data = DataProvider.getInstance(this);
			Book.ReadRecent recent = data.getRecent(bookid);
			if(recent != null) {
				int type = Util.getFileType(recent.CoverLink);
				if(type == 1) {
					doPrograph(recent);
				} else if(type == 2) {
					UMDFile umd = new UMDFile();
					umd.read(recent.CoverLink);
					int count = umd.getContentSize();
					// One chapter per UMD content entry, all on a single page; ChapterID is
					// 0-based while the displayed name uses i + 1.
					if(count > 0) {
						Book.BookInfo bookinfo = (new Book()).new BookInfo();
						bookinfo.PageCount = 1;
						bookinfo.ChapterList = new ArrayList<Book.Chapter>();
						for(int i = 0 ; i < count ; i++) {
							Book.Chapter chapter = (new Book()).new Chapter();
							chapter.BookID = bookid;
							chapter.ChapterID = i;
							chapter.ChapterName = "第" + (i + 1) + "卷";
							chapter.file = "umd";
							bookinfo.ChapterList.add(chapter);
						}
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("info", bookinfo);
						map.put("page", page);
						Message msg = mHandler.obtainMessage(MSG_LOAD_END, map);
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(MSG_DATA_ERROR);
					}
				} else  {
					mHandler.sendEmptyMessage(MSG_DATA_ERROR);
				}
			} else {
				mHandler.sendEmptyMessage(MSG_DATA_ERROR);
			}
		}
		
	}
	
	/**
	 * Turns byte counts into a 0 to 100 percentage for the scan bar. Example: total 2,000,000 and
	 * current 500,000 give 25; a current past the total is clamped to 100, which also switches the
	 * label to the completion text.
	 */
	void setPrograss(int total,int current) {
		int percent=0;
		if (current <= total) {
			// long arithmetic so large files do not overflow the percentage
			percent = (int) ((long) current * 100 / total);
		} else {
			percent = 100;
		}
		if (percent == 100) {
			mLoadText.setText("扫描章节完成");
		}
		mPageProgress.setProgress(percent);
	}

	/**
	 * Format for the saved chapter index name; the book id fills %d, and the name is handed to
	 * Util.getBookFilePath and Util.saveFileString together with "b" plus the id.
	 */
	public static final String mSavePrograph="file://book-prograph-%d";
	
	/**
	 * Row number shown in the list: the absolute chapter number padded to at least two digits.
	 * Example: row 3 on page 1 gives "03", row 3 on page 2 gives "53".
	 */
	private String getDoubleNumber(int index,int page) {
		int number=getIndex(index,page);
		if((number+"").length()==1){
			return "0"+number;
		}
		return number+"";
	}
	/**
	 * Adds 50 for each earlier page to the 1-based position within the page.
	 */
	private int getIndex(int index,int page) {
		return ((page-1)*50+index);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag is the ViewHolder set in getView; the chapter's book id, chapter id, byte
		// position, name and optional file kind go to Page, and this list then closes.
		if (view != null) {
			Object vh = view.getTag();
			if (vh != null) {
				ViewHolder holder = (ViewHolder) vh;
				if (holder != null) {
					Intent intent = new Intent(this, Page.class);
					intent.putExtra("bookid", holder.bookid);
					intent.putExtra("chapterid", holder.chapterid);
					intent.putExtra("position", holder.position);
					intent.putExtra("chaptername", holder.chaptername);
					intent.putExtra("readnew", true);
					if(holder.file != null) {
						intent.putExtra("file", holder.file);
					}
					startActivity(intent);
					finish();
				}
			}
		}
	}

	/**
	 * Per-row data captured in getView so onItemClick can launch Page without looking the chapter
	 * up again.
	 */
	class ViewHolder {
		TextView id;
		TextView novel_name;
		int bookid;
		int chapterid;
		long position;
		String chaptername;
		String file;
	}

	class dirAdapter extends BaseAdapter {
		private Context mContext;
		private Book.BookInfo mBookInfo;
		/**
		 * 1-based page of the current data, used only for row numbering.
		 */
		private int mIndex;

		public dirAdapter(Context context) {
			mContext = context;
		}

		public void setData(Book.BookInfo bookinfo, int page) {
			mBookInfo = bookinfo;
			mIndex = page;
		}

		@Override
		public int getCount() {
			return mBookInfo != null && mBookInfo.ChapterList != null ? mBookInfo.ChapterList
					.size() : 0;
		}

		@Override
		public Book.Chapter getItem(int index) {
			return mBookInfo.ChapterList.get(index);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			// A new holder is built on every call, recycled views included, so the tag always
			// matches the chapter now shown.
			Book.Chapter chapter = getItem(index);
			if (view == null) {
				LayoutInflater cntInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = cntInflater.inflate(R.layout.book_dir_item, null);
				view.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, getItemHeight()));
			}

			view.setBackgroundResource(R.drawable.novel_rank_listitem);
			ViewHolder holder = new ViewHolder();
			holder.id = (TextView) view.findViewById(R.id.number);
			holder.novel_name = (TextView) view.findViewById(R.id.title);
			holder.chaptername = chapter.ChapterName;
			holder.id.setText(getDoubleNumber(index+1,mIndex));
			holder.novel_name.setText(chapter.ChapterName);
			holder.chapterid=chapter.ChapterID;
			holder.bookid=chapter.BookID;
			holder.position = chapter.CurrentPos;
			ColorStateList rankTitle = mContext.getResources()
					.getColorStateList(R.color.book_rank_title);
			holder.novel_name.setTextColor(rankTitle);
			if(chapter.file != null) {
				holder.file = chapter.file;
			}
			view.setTag(holder);
			return view;
		}

		public int getItemHeight() {
			return mContext.getResources().getDimensionPixelSize(
					R.dimen.list_item_height);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		int keyCode = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				result = true;
				break;
			default:
				result = super.dispatchKeyEvent(event);
				break;
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	
	/**
	 * Builds the chapter list for a local text book. If a saved index exists it is read back;
	 * otherwise the whole file is mapped and scanned for title lines, and the titles with their
	 * byte offsets are saved as that index. Either way the list has a single page and the method
	 * posts MSG_LOAD_END or MSG_LIST_HIDE.
	 */
	void doPrograph(Book.ReadRecent bk) {
		if(bk != null) {
			String indexName = String.format(mSavePrograph, bk.BookID);
			String path = Util.getBookFilePath(indexName, "b" + bk.BookID);
			File indexFile = new File(path);
			if(indexFile.exists() && indexFile.isFile()) {
				try {
					Book.BookInfo bookinfo = (new Book()).new BookInfo();
					bookinfo.PageCount = 1;
					bookinfo.ChapterList = new ArrayList<Book.Chapter>();
					BufferedInputStream bin = new BufferedInputStream(
							new FileInputStream(path));
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(bin), 10240);
					String s;
					String ID = null;
					// ChapterID counts from 1 in reading order.
					int index = 1;
					// saved index alternates chapter title lines and byte offset lines
					while ((s = reader.readLine()) != null) {
						// Blank lines are skipped; a title without a following numeric offset line
						// stops reading, keeping the chapters read so far.
						if(s.length() > 0) {
							Book.Chapter chapter = (new Book()).new Chapter();
							chapter.BookID = bk.BookID;
							chapter.ChapterID = index;
							chapter.ChapterName = s;
							String readLong = reader.readLine();
							if(readLong != null && readLong.length() > 0) {
								ID = readLong.trim();
								if(Pattern.matches("\\d{1,}\\.?\\d*?", ID)) {
									chapter.CurrentPos = Long.parseLong(ID);
									chapter.file = "txt";
									bookinfo.ChapterList.add(chapter);
									index++;
								} else {
									break;
								}
							} else {
								break;
							}
						}
					};		
					reader.close();
					bin.close();
					if(bookinfo.ChapterList.size() > 0) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("info", bookinfo);
						map.put("page", 1);
						Message msg = mHandler.obtainMessage(MSG_LOAD_END, map);
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(MSG_LIST_HIDE);
					}
					
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_LIST_HIDE);
					e.printStackTrace();
				}
				System.gc();
				System.runFinalization();
			} else {
				File file = new File(bk.CoverLink);
				if (file.exists() && file.isFile()) {
					try {
						mHandler.sendEmptyMessage(MSG_SHOW_PROVIEW);
						BufferedInputStream bin = new BufferedInputStream(
								new FileInputStream(file));
						// Detects the encoding from the first 5 KB with utf-8 as the fallback; if
						// this throws, m_strCharsetName keeps its previous value.
						m_strCharsetName = (new CharsetDetector())
								.detectChineseCharset(bin, 5 * 1024, "utf-8");
						bin.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						// Maps the whole file read-only; a mapped buffer stays usable after its
						// RandomAccessFile is closed.
						m_mbBufLen = (int) file.length();
						RandomAccessFile raf = new RandomAccessFile(file, "r");
						m_mbBuf = raf.getChannel()
								.map(FileChannel.MapMode.READ_ONLY, 0,
										m_mbBufLen);
						raf.close();
						StringBuilder builder = new StringBuilder();
						Book.BookInfo bookinfo = (new Book()).new BookInfo();
						bookinfo.PageCount = 1;
						bookinfo.ChapterList = new ArrayList<Book.Chapter>();
						int index = 1;
						// m_mbBufEnd is the running byte offset. Each pass advances it by the
						// paragraph length, which is at least 2 while this condition holds, so the
						// loop always moves forward. The cancel button sets mStop to end it early,
						// and titles found so far are still saved and shown.
						while (m_mbBufEnd < m_mbBufLen - 1 && !mStop) {
							String paraStr = null;
							byte[] para;
							para = readParagraphForward(m_mbBufEnd);
							try {
								paraStr = new String(para, m_strCharsetName);
								// Line breaks and tabs are stripped and titles are cut to 30
								// characters before testing and storage.
								paraStr = paraStr
										.replaceAll("\n", "")
										.replaceAll("\r", "")
										.replaceAll("\t", "").trim();
								if(paraStr.length() > 30) {
									paraStr = paraStr.substring(0, 30);
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							if(checkTitle(paraStr)) {
								// Each title is written as two CRLF-ended lines, title then
								// starting byte offset, the layout the saved-index branch reads
								// back.
								builder.append(paraStr + "\r\n");
								builder.append(m_mbBufEnd + "\r\n");
								
								Book.Chapter chapter = (new Book()).new Chapter();
								chapter.BookID = bk.BookID;
								chapter.ChapterID = index;
								chapter.ChapterName = paraStr;
								chapter.CurrentPos = m_mbBufEnd;
								chapter.file = "txt";
								bookinfo.ChapterList.add(chapter);
								index++;
							}
							m_mbBufEnd += para.length;
							// A progress update is posted after every paragraph with the file
							// length and the offset reached.
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("total", m_mbBufLen);
							map.put("current", m_mbBufEnd);
							Message msg = mHandler.obtainMessage(
									MSG_SHOW_PROGRASS, map);
							mHandler.sendMessage(msg);
						}
						// An empty builder means no titles were found, so nothing is saved.
						if(builder.length() > 5) {
							Util.saveFileString(indexName, builder.toString(), "b" + bk.BookID);
						}
						if(bookinfo.ChapterList.size() > 0) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("info", bookinfo);
							map.put("page", 1);
							Message msg = mHandler.obtainMessage(MSG_LOAD_END, map);
							mHandler.sendMessage(msg);
						} else {
							mHandler.sendEmptyMessage(MSG_LIST_HIDE);
						}
						System.gc();
						System.runFinalization();
					} catch (Exception e) {
						mHandler.sendEmptyMessage(MSG_LIST_HIDE);
						e.printStackTrace();
					}
				} else {
					mHandler.sendEmptyMessage(MSG_LIST_HIDE);
				}
			}
		} else {
			mHandler.sendEmptyMessage(MSG_LIST_HIDE);
		}
	}
	
	/**
	 * Accepts 1 to 50 characters that either start with 第 and contain 章, 回, 节 or 卷 (tried in that
	 * order) before index 9, or have . or 、 as the second character. Example: 第12章 has 章 at index
	 * 3 and passes; 1.Start passes on its dot; plain prose fails.
	 */
	boolean checkTitle(String str) {
		boolean result = false;
		if(str.length() > 0 && str.length() < 51) {
			if(str.startsWith("第")) {
				int value = str.indexOf("章");
				if(value == -1) {
					value = str.indexOf("回");
				}
				if(value == -1) {
					value = str.indexOf("节");
				}
				if(value == -1) {
					value = str.indexOf("卷");
				}
				if(value != -1 && value < 9) {
					result = true;
				}
			} else if(str.length() > 1) {
				String tmp = str.substring(1, 2);
				result = tmp.equals(".") || tmp.equals("、");
			} 
		}
		return result;
	}
	
	/**
	 * Scan state shared by doPrograph and readParagraphForward: the mapped file, its length, the
	 * offset reached and the detected charset.
	 */
	private MappedByteBuffer m_mbBuf = null;
	private long m_mbBufLen = 0;
	private int m_mbBufEnd = 0;
	private String m_strCharsetName = "UTF-8";
	
	/**
	 * Scans from nFromPos to the end of the next line break and returns the bytes including the
	 * terminator. Bytes are read in pairs from nFromPos; outside UTF-16 a line feed in either byte
	 * of a pair ends the paragraph, so a line of odd byte length still ends at its line feed. The
	 * i - nStart > 2 test means a break found in the very first pair does not end the paragraph,
	 * so a leading newline is not returned alone. At the end of the buffer the remaining bytes up
	 * to the last full pair are returned.
	 */
	protected byte[] readParagraphForward(int nFromPos) {
		int nStart = nFromPos;
		int i = nStart;
		byte b0, b1;
		// UTF-16 text is split on the two-byte line feed in the matching byte order.
		if (m_strCharsetName.equals("UTF-16LE")) {
			while (i < m_mbBufLen - 1) {
				b0 = m_mbBuf.get(i++);
				b1 = m_mbBuf.get(i++);
				if (b0 == 0x0a && b1 == 0x00 && i - nStart > 2) {
					break;
				}
			}
		} else if (m_strCharsetName.equals("UTF-16BE")) {
			while (i < m_mbBufLen - 1) {
				b0 = m_mbBuf.get(i++);
				b1 = m_mbBuf.get(i++);
				if (b0 == 0x00 && b1 == 0x0a && i - nStart > 2) {
					break;
				}
			}
		} else {
			// For other encodings a line feed in b1 ends the paragraph after the pair; one in b0
			// steps back one byte so the paragraph stops right after it. Example: bytes a, b, LF,
			// c from offset 0 reach i = 4, step back to 3 and return a, b, LF.
			while (i < m_mbBufLen - 1) {
				b0 = m_mbBuf.get(i++);
				b1 = m_mbBuf.get(i++);
				if (b1 == 0x0a && i - nStart > 2) {
					break;
				} else if (b0 == 0x0a && i - nStart > 2) {
					i -= 1;
					break;
				}
			}
		}
		// The paragraph is copied byte by byte from the mapped buffer into a new array.
		int nParaSize = i - nStart;
		byte[] buf = new byte[nParaSize];
		for (i = 0; i < nParaSize; i++) {
			buf[i] = m_mbBuf.get(nFromPos + i);
		}
		return buf;
	}
	
	/**
	 * Set by the cancel button on the main thread and read by the scanning loop on the worker
	 * thread.
	 */
	private boolean mStop=false;
	/**
	 * Handles the cancel button in the scan progress view by stopping the scan and hiding that
	 * view.
	 */
	class mClick implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dlg_cancel:
				mStop = true;
				mProgress.setVisibility(View.GONE);
				break;
			}
		}
	}
	
}
