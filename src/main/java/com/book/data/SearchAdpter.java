/*
 * One list adapter that serves four modes fixed by TYPE: 1 shows numbered books with a category
 * prefix, 2 numbered sites, 3 categories with their book names, and 4 books numbered across pages
 * of 50. The setters only store the list, so callers must call notifyDataSetChanged themselves.
 * Rows are reused from convertView and only their text is refilled. EmptyAdapter is a placeholder
 * that shows one layout a set number of times.
 */
package com.book.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.book.ui.R;

import java.util.List;

public class SearchAdpter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflate;
	private List<Book.Site> siteList;
	private List<Book.Class> classList;
	private List<Book.BookInfo> bookList;
	/**
	 * Page number for type 4, set by setData and used to continue numbering from earlier pages.
	 */
	private int mIndex;
	/**
	 * The no-argument constructor keeps type 1 but leaves mContext and mInflate null, so getView
	 * needs the two-argument constructor.
	 */
	private int TYPE = 1;

	public SearchAdpter() {
	}
	
	public SearchAdpter(Context ctx, int type) {
		mContext = ctx;
		mInflate = (LayoutInflater) mContext
				.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		TYPE = type;
	}

	@Override
	public int getCount() {
		if (TYPE == 1 || TYPE == 4) {
			return bookList != null ? bookList.size() : 0;
		} else if (TYPE == 2) {
			return siteList != null ? siteList.size() : 0;
		} else if (TYPE == 3) {
			return classList != null ? classList.size() : 0;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (TYPE == 1 || TYPE == 4) {
			return bookList != null ? bookList.get(position) : null;
		} else if (TYPE == 2) {
			return siteList != null ? siteList.get(position) : null;
		} else if (TYPE == 3) {
			return classList != null ? classList.get(position) : null;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			if (TYPE == 1 || TYPE == 2 || TYPE == 4) {
				rowView = mInflate.inflate(R.layout.book_dir_item, null);
				rowView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, mContext.getResources()
								.getDimensionPixelSize(R.dimen.list_item_height)));
			} else if (TYPE == 3) {
				rowView = mInflate.inflate(R.layout.search_class_item, null);
			} 
			rowView.setBackgroundResource(R.drawable.novel_rank_listitem);
		}
		if (TYPE == 1 || TYPE == 2) {
			TextView number = (TextView) rowView.findViewById(R.id.number);
			TextView title = (TextView) rowView.findViewById(R.id.title);

			// Positions are 0-based, so the first row shows "01".
			number.setText(getDoubleNumber(position + 1));
			if (TYPE == 1) {
				Book.BookInfo info = (Book.BookInfo) getItem(position);

				if (info != null) {
					// The category name is cut to two characters, for example "ABCD" gives "[AB]".
					// Concatenating a null ClassName or author gives the text "null".
					title.setText("[" + getLeft(info.ClassName, 2) + "]"
							+ info.BookName + "(" + info.BookAuthor + ")");
				}
			} else {
				Book.Site site = (Book.Site) getItem(position);
				if (site != null) {
					title.setText(site.SiteName);
				}
			}
			title.setTextColor(mContext.getResources().getColorStateList(
					R.color.book_rank_title));
		} else if (TYPE == 3) {
			TextView title = (TextView) rowView.findViewById(R.id.title);
			TextView content = (TextView) rowView.findViewById(R.id.content);
			Book.Class tClass = (Book.Class) getItem(position);
			if (tClass != null) {
				title.setText(tClass.ClassName);

				List<Book.BookInfo> tList = tClass.BookList;
				if (tList != null && tList.size() > 0) {
					StringBuilder sb = new StringBuilder();
					// Names are joined with " | ", for example "A | B | C", and an empty or null
					// list clears the text.
					for (int i = 0; i < tList.size(); i ++) {
						if (i > 0) {
							sb.append(" | ").append(tList.get(i).BookName);
						} else {
							sb.append(tList.get(i).BookName);
						}
					}
					content.setText(sb.toString());
				} else {
					content.setText("");
				}
			}
		} else if (TYPE == 4) {
			TextView number = (TextView) rowView.findViewById(R.id.number);
			TextView title = (TextView) rowView.findViewById(R.id.title);

			// Numbering continues across pages: page 2, position 0 gives (2-1)*50+1 = 51.
			number.setText(getDoubleNumber(position + 1, mIndex));
			Book.BookInfo info = (Book.BookInfo) getItem(position);

			if (info != null) {
				title
						.setText(info.BookName + "(" + info.BookAuthor
								+ ")");
			}
			title.setTextColor(mContext.getResources().getColorStateList(
					R.color.book_rank_title));
		}
		return rowView;
	}

	public void setBookInfoData(List<Book.BookInfo> ls) {
		bookList = ls;
	}

	public void setData(List<Book.BookInfo> ls, int index) {
		bookList = ls;
		mIndex = index;
	}

	public void setBookSiteData(List<Book.Site> ls) {
		siteList = ls;
	}

	public void setBookClassData(List<Book.Class> ls) {
		classList = ls;
	}

	/**
	 * Pads one-digit numbers: 7 becomes "07", while 12 and 100 stay as they are.
	 */
	private String getDoubleNumber(int number) {
		String sb = number + "";
		if (sb.length() == 1) {
			sb = "0" + sb;
		}
		return sb;
	}
	
	private String getDoubleNumber(int number, int index) {
		String sb = getIndex(number, index) + "";
		if (sb.length() == 1) {
			sb = "0" + sb;
		}
		return sb;
	}
	
	/**
	 * index is a 1-based page of 50 rows; an index of 0 makes number 1 into -49.
	 */
	private int getIndex(int number, int index) {
		return (index - 1) * 50 + number;
	}

    /**
     * 给定截取的字符串的长度
     * 
     * @param str
     *            要截取的字符串
     * @param n
     *            截取的长度
     * @return
     */
    private String getLeft(String str, int n) {
        // A null string, or one of n characters or fewer, is returned unchanged.
        if (str != null && str.length() > n) {
        	return str.substring(0, n);
        }
        return str;
    }

	/**
	 * Non-static inner class, so it needs a SearchAdpter instance. It shows load_view once unless
	 * a layout or count is given.
	 */
	public class EmptyAdapter extends BaseAdapter {
		private int m_layout = R.layout.load_view;
		private int mCount = 1;

		public EmptyAdapter() {

		}

		public EmptyAdapter(int layout) {
			m_layout = layout;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setCount(int count) {
			mCount = count;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (convertView != null) {
				v = convertView;
			} else {
				v = LayoutInflater.from(parent.getContext()).inflate(
						m_layout, null);
			}
			return v;
		}

	}
}
