/*
 * Backs the recent-reading list. initData loads every book with last_read_time > 0, newest first,
 * and getView builds one row per book, caching each row by BookID so later calls only patch the
 * update badge and the delete marker. getCount pads the list to at least three rows, and each
 * padding row shows a hidden icon. Callers flag updates with putUpdateBookID and setUpInfo, toggle
 * delete markers with allDelete, delDelete and clearDelete, and drop or reload data with refrush
 * or notifyData. getIDs and getLastChapterIDs expose the IDs of non-card books collected during
 * loading.
 */
package com.book.data;

import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.sys.BookImage;
import com.book.ui.R;
import com.book.ui.RecentRead;
import com.book.util.Util;
import com.book.util.tools;

import java.util.HashMap;
import java.util.Vector;

public class RecentAdpter extends BaseAdapter {

	/**
	 * Row views keyed by BookID. getView reuses these instead of convertView, so each book keeps
	 * one view. initData resets the map, and refrush removes the entry of the book it drops.
	 */
	private HashMap<Integer,View> viewList = new HashMap<Integer, View>();

	private Vector<Book.ReadRecent> recentList;

	/**
	 * One BookItem per loaded book with isCard 0, in load order; null until initData first runs.
	 */
	private Vector<BookItem> mIDs = null;
	
	/**
	 * BookIDs whose delete icon is shown; contains() with an int autoboxes it to compare by value.
	 */
	private Vector<Integer> mDelete = new Vector<Integer>();
	
	/**
	 * Maps a BookID to itself; only the presence of the key is checked.
	 */
	private HashMap<Integer, Integer> mUpdate = new HashMap<Integer, Integer>(); //即时更新的内容

	/**
	 * Keyed by BookInfo.BookID and read in getView by ReadRecent.BookID.
	 */
	private HashMap<Integer, Book.BookInfo> upInfo = new HashMap<Integer, Book.BookInfo>();

	private RecentRead mContext;
	
	int index;

	/**
	 * Loads data right away, so the context must already work for DataProvider lookups and layout
	 * inflation.
	 */
	public RecentAdpter(RecentRead context) {
		mContext = context;
		initData();
	}

	/**
	 * Pairs a book with its last chapter ID so that getIDs and getLastChapterIDs list values in
	 * matching order.
	 */
	class BookItem {
		public int BookID;
		public int LastChpaterID;
		
		BookItem(int bookID, int lastChapterID) {
			BookID = bookID;
			LastChpaterID = lastChapterID;
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		if (recentList != null) {
			count = recentList.size(); //data num
		}
		//at least 3 items
		if(count < 3) {
			count += (3-count);
		}
		return count;
	}

	/**
	 * Unpadded size, for callers that need the number of real books.
	 */
	public int getRealCount() {
		if (recentList != null) {
			return recentList.size(); //data num
		}
		return 0;
	}
	
	@Override
	public Book.ReadRecent getItem(int postion) {
		if(recentList != null && postion < recentList.size()) {
			return recentList.get(postion);
		}
		return null; //为了按照如果少于3个补齐
	}

	/**
	 * Linear scan that returns the first match; a bookId of 0 or less returns null without
	 * scanning.
	 */
	public Book.ReadRecent getRecent(int bookId) {
		if(bookId > 0) {
			for(int i=0; i<recentList.size(); i++) {
				if(recentList.get(i).BookID == bookId) {
					return recentList.get(i);
				}
			}
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Joins BookIDs with commas, for example books 12 and 7 give "12,7". Returns null, not an
	 * empty string, when no non-card book was loaded.
	 */
	public String getIDs() {
		if(mIDs != null && mIDs.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<mIDs.size(); i++) {
				if(sb.length() > 0) {
					sb.append(","+mIDs.get(i).BookID);
				} else {
					sb.append(mIDs.get(i).BookID);
				}
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Uses the same order as getIDs, so the i-th value of each string belongs to the same book.
	 */
	public String getLastChapterIDs() {
		if(mIDs != null && mIDs.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<mIDs.size(); i++) {
				if(sb.length() > 0) {
					sb.append(","+mIDs.get(i).LastChpaterID);
				} else {
					sb.append(mIDs.get(i).LastChpaterID);
				}
			}
			return sb.toString();
		}
		return null;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		Book.ReadRecent item = getItem(index);
		View view = null;
		BookImage bookIcon = null;
		TextView update = null;
		if (item != null) {
			view = viewList.get(item.BookID);
			if (view != null) {
				bookIcon = (BookImage) view.findViewById(R.id.book_icon);
				update = (TextView) view.findViewById(R.id.update);
				TextView comment = (TextView) view
						.findViewById(R.id.bookcomment);
				// A pending update is applied only once: after the badge is set, later calls skip
				// this block, so the "更新到:" text from upInfo is written only when the badge is
				// first flagged.
				if (!bookIcon.isUpdate()) {
					if (mUpdate != null && mUpdate.get(item.BookID) != null) {
						bookIcon.setUpdate(true);
						update.setText(R.string.recent_item_update_txt);
						update.setVisibility(View.VISIBLE);
						bookIcon.setVisibility(View.VISIBLE);
						if (item.CoverLink != null
								&& item.CoverLink.length() > 0) {
							bookIcon.setImageUrl(item.CoverLink, item.BookID);
						} else {
							bookIcon.defaultIcon();
						}
						Book.BookInfo bookInfo = upInfo.get(item.BookID);
						if (bookInfo != null
								&& bookInfo.BookLastChapterName != null
								&& bookInfo.BookLastChapterName.length() > 0) {
							comment.setText("更新到:"
									+ bookInfo.BookLastChapterName);
						}
					}
				}

				// The delete marker is refreshed on every call, so allDelete or clearDelete shows
				// up on cached rows as well.
				ImageView del = (ImageView) view.findViewById(R.id.delete);
				if (mDelete.contains(item.BookID)) {
					del.setVisibility(View.VISIBLE);
				} else {
					del.setVisibility(View.GONE);
				}

				return view;
			}
		}
		
		// Padding rows (item null) also go through here. They get the layout with the icon
		// invisible and are never cached, so they are re-inflated each time.
		view = ((LayoutInflater) mContext
				.getSystemService(mContext.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.recent_item, null);
		bookIcon = (BookImage) view.findViewById(R.id.book_icon);
		
		TextView textView = (TextView) view.findViewById(R.id.bookname);

		update = (TextView) view.findViewById(R.id.update);
		ImageView del = (ImageView) view.findViewById(R.id.delete);
		if (item == null) {
			bookIcon.setVisibility(View.INVISIBLE);
		} else {
			// A percentage is shown only when the author is known, ReadPosition is positive and
			// the chapter count is positive; it compares CurrentChapter with TotalChapter.
			if(item.isCard == 0) {
				if (mUpdate != null && mUpdate.get(item.BookID) != null) {
					bookIcon.setUpdate(true);
					update.setText(R.string.recent_item_update_txt);
					update.setVisibility(View.VISIBLE);
				} else {
					bookIcon.setUpdate(false);
					update.setText("");
					update.setVisibility(View.GONE);
				}
				bookIcon.setVisibility(View.VISIBLE);
				{
					if (item.CoverLink != null && item.CoverLink.length() > 0) {
						bookIcon.setImageUrl(item.CoverLink,item.BookID);
					} else {
						bookIcon.defaultIcon();
					}
				}

				textView.setText(item.BookName);
				TextView bookPercent = (TextView) view.findViewById(R.id.bookpercent);
				if (item.AuthorName != null && item.ReadPosition > 0 && item.TotalChapter > 0) {
					bookPercent.setText(mContext.getResources().getString(R.string.recent_item_read_percent,
							item.AuthorName, tools.myPercent(item.CurrentChapter, item.TotalChapter)));
				} else {
					bookPercent.setText(item.AuthorName);
				}
				if (item.LastChapterName != null && item.LastChapterName.length() > 0) {
					textView = (TextView) view.findViewById(R.id.bookcomment);
					textView.setText("更新到:" + item.LastChapterName);
				}

				if (mDelete.contains(item.BookID)) {
					del.setVisibility(View.VISIBLE);
				} else {
					del.setVisibility(View.GONE);
				}
			} else {
				// Card rows use the stored icon bytes and measure progress against BookLength
				// instead of chapter counts.
				if (item.Icon != null)
					bookIcon.setIcon(item.Icon);
				else
					bookIcon.defaultIcon();
				textView.setText(item.BookName);
				TextView bookPercent = (TextView) view.findViewById(R.id.bookpercent);
				if (item.AuthorName != null && item.ReadPosition > 0 && item.BookLength > 0) {
					// For file type 2, getCurLen turns the stored chapter and page into a length
					// first. Every other type passes ReadPosition straight in as the position
					// within BookLength.
					if(Util.getFileType(item.CoverLink) == 2) { //算位置时要考虑章节的比例
	                    long curLen = getCurLen(item.CurrentChapter,item.ReadPosition, item.PageCount,item.TotalChapter, item.BookLength);
	                    bookPercent.setText(mContext.getResources().getString(R.string.recent_item_read_percent,
	                            item.AuthorName, tools.myPercent((int)curLen, (int)item.BookLength)));
	                } else {
	                	bookPercent.setText(mContext.getResources().getString(R.string.recent_item_read_percent,
	                			item.AuthorName, tools.myPercent(item.ReadPosition, (int) item.BookLength)));
	                }
				} else if (item.AuthorName != null && item.AuthorName.length() > 0) {
					bookPercent.setText(item.AuthorName);
				} else if (item.ReadPosition > 0 && item.BookLength > 0) {
					bookPercent.setText(mContext.getResources().getString(R.string.recent_item_read_percent,
							"", tools.myPercent(item.ReadPosition, (int) item.BookLength)));//只显示百分比
				}

				if (mDelete.contains(item.BookID)) {
					del.setVisibility(View.VISIBLE);
				} else {
					del.setVisibility(View.GONE);
				}
			}

			// The delete icon carries the whole item and the row carries the BookID, for click
			// handlers; caching here lets later calls take the cheap path.
			del.setTag(item);
			view.setTag(item.BookID);
			viewList.put(item.BookID, view);
		}
		return view;
	}

	/**
	 * Takes effect the next time getView runs for that book, on a new or a cached row.
	 */
	public void putUpdateBookID(int bookID) {
		mUpdate.put(bookID, bookID);
	}
	
	/**
	 * A null info is ignored.
	 */
	public void setUpInfo(Book.BookInfo info) {
		if(info != null) {
			upInfo.put(info.BookID, info);
		}
	}
	
	/**
	 * Drops every entry with this BookID and its cached view, then redraws. mIDs, mUpdate and
	 * mDelete are left as they are.
	 */
	public void refrush(int bookID) {
		if(recentList != null && recentList.size() > 0) {
			Vector<Book.ReadRecent> newList = new Vector<Book.ReadRecent>();
			for(int i=0; i<recentList.size(); i++) {
				if(recentList.get(i).BookID != bookID) 
					newList.add(recentList.get(i));
				else
					viewList.remove(bookID);
			}
			recentList = newList;
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Reloads from the database and clears the view cache, so every row is inflated again. Update
	 * flags and delete markers carry over.
	 */
	public void notifyData() {
		initData();
		this.notifyDataSetChanged();
	}
	
	/**
	 * 全部删除
	 */
	public void allDelete() {
		for(int k=0; k<recentList.size(); k++) {
			mDelete.add(recentList.get(k).BookID);
		}
	}
	
	/**
	 * 删除项
	 */
	public void delDelete(Book.ReadRecent recentBook) {
		// Stops right after removing the first match; going on iterating the Vector after remove
		// would throw ConcurrentModificationException.
		for (Integer flag : mDelete) {
			if (flag != null && flag.equals(recentBook.BookID)) {
				mDelete.remove(flag);
				break;
			}
		}
	}
	
	/**
	 * 清除删除项
	 */
	public void clearDelete() {
		mDelete.clear();
	}

	void initData() {
		// The list and the view cache are replaced before the query, so a failed query leaves an
		// empty list rather than stale rows.
		recentList = new Vector<Book.ReadRecent>();
		viewList = new HashMap<Integer, View>();
		DataProvider dp = DataProvider.getInstance(mContext);
		Cursor c = null;
		try {
			c = dp.getData("book", Book.recentColumns,
					"last_read_time > 0", null,
					"last_read_time DESC");
			mIDs = new Vector<BookItem>();
			// Only isCard 0 books go into mIDs, while every book goes into recentList.
			while (c != null && c.moveToNext()) {
				Book.ReadRecent item = new Book().new ReadRecent();
				item.ID = c.getInt(0);
				item.BookID = c.getInt(1);
				item.BookName = c.getString(2);
				item.ClassID = c.getInt(3);
				item.ClassName = c.getString(4);
				item.AuthorName = c.getString(5);
				item.BookInfo = c.getString(6);
				item.FirstChapterID = c.getInt(7);
				item.LastChapterID = c.getInt(8);
				item.LastChapterName = c.getString(9);
				item.LastChapterUpTime = c.getString(10);
				item.LastReadTime = c.getLong(11);
				item.ReadPosition = c.getInt(12);
				item.BookState = c.getString(13);
				item.CurrentChapter = c.getInt(14);
				item.CurrentChpaterID = c.getInt(15);
				item.TotalChapter = c.getInt(16);
				item.PageCount = c.getInt(17);
				// Indices jump from 17 to 23 to reach cover_link, iscard, icon and book_length in
				// recentColumns.
				item.CoverLink = c.getString(23);
				item.isCard = c.getInt(24);
				item.Icon = c.getBlob(25);
				item.BookLength = c.getLong(26);
				item.isUpdate = false;

				BookItem bookItem = new BookItem(item.BookID, item.LastChapterID);

				if(item.isCard == 0) {
					mIDs.add(bookItem);
				}
				recentList.add(item);
			}
		} catch (Exception e) {
			Log.e("recent", e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

    //数据表里记录的是相对第多少页，并不是实际长度，需要计算出来
    private long getCurLen(int curId, int curPage, int pagecount, int totalcount,long filelen){

        // Example: filelen 10000, totalcount 4, curId 2 gives 10000/4*2 = 5000. All division is
        // integer: 10001/4 is 2500, and page 3 of 10 adds 10000/4*3/10 = 750 of the chapter.
        long contentlen = 0;
        if(totalcount<1 || filelen <1) //没有分章节或分章节后有问题
            return contentlen;
        contentlen =  filelen/totalcount*(curId);//每章占的长度
        // The page share is added only when both the page and the page count are positive, so page
        // 0 lands exactly at the chapter start.
        if(curPage>0 && pagecount>0)
            contentlen += filelen/totalcount*curPage/pagecount;//每页占的长度*

        return contentlen;
    }
}
