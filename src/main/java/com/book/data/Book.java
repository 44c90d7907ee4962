/*
 * Plain data holders the app passes between its database, list adapters and views: book listings,
 * chapters, categories, sites, text lines, site colors, recently read entries and image placement.
 * Every holder is a non-static inner class, so an instance needs an enclosing Book, as in new
 * Book().new ReadRecent(). recentColumns fixes the column order of the book-table query whose rows
 * fill ReadRecent by position.
 */
package com.book.data;

import java.util.List;

public class Book {

    /**
     * One book as a site lists it, together with the reader's progress in it and an optional
     * chapter list and icon bytes.
     */
    public class BookInfo {
        public int _ID;
        public int BookID;
        public int SiteID;
        public String BookPicture;
        public String BookName;
        public String BookUrl;
        public String BookAuthor;
        public String BookState;
        public int BookLastChapterID;
        public int BookHitsDay;
        public int BookHitsWeek;
        public int BookHitsMonth;
        public int BookHits;
        public int BookChapterCount;
        public int BookUpdateToday;
        public String BookInfo;
        public int ClassID;
        public int BookValid;
        public String SiteName;
        public String BookLastChapterName;
        public String BookLastChapterInfo;
        public String BookLastChapterTime;
        public int ReadState;// 0:表示没有阅读 1:表示已经阅读
        public List<Chapter> ChapterList;
        public int ReadLastChapterID;
        public String ReadLastChapterName;
        public int ReadChapterCount;
        public long ReadLastTime;
        public int CacheCount;
        public String ClassName;
        public int PageCount;
        public int BookLength; // 书籍文件的大小(字节)
        public int firstChapterID;
        public String firstChapterName;
        public byte[] Icon; 
    }

    /**
     * One chapter of a book, with its cache state and, for file-backed text, the file path and a
     * position inside that file.
     */
    public class Chapter {
        public int _ID;
        public int BookID;
        public int ChapterID;
        public int SiteID;
        public int ChapterVip;
        public int CacheState;
        public String ChapterName;
        public String ChapterContent;
        public String ChapterUrl;
        public int ChapterValid;
        public long CacheTime;
        public int ChapterLength;
        public String file; //文件地址
        public long CurrentPos; //当前位置（文件中的位置）
        public byte[] CacheContent;
        public String CacheFile;
    }

    /**
     * A category and the books in it; SearchAdpter in type 3 shows BookList names joined by " | ".
     */
    public class Class {
        public int ClassID;
        public String ClassName;
        public List<BookInfo> BookList;
    }

    public class Site {
        public int _ID;
        public int SiteID;
        public String SiteName;
        public String SiteUrl;
        public String SiteDomain;
        public int SiteValid;
        public int SiteOrder;
        public String topNum;
    }
    
    /**
     * A line of text with its offset; the no-argument constructor gives offset 0 and a null
     * string.
     */
    public class TxtLine {
    	public int offset;
    	public String lineString;
    	
    	public TxtLine() {
    		this(0, null);
    	}
    	
    	public TxtLine(int offset, String lineString) {
    		this.offset = offset;
    		this.lineString = lineString;
    	}
    }

    /**
     * Colors tied to a site by SiteID, along with an int Date.
     */
    public class SiteColor{
        public int SiteID;
        public int Date;
        public String FontColor;
        public String FilterColor;
    }

    /**
     * One entry of the recent-reading list, filled by RecentAdpter.initData from a recentColumns
     * query. isCard 0 selects the row layout built from CoverLink and chapter counts; any other
     * value selects the one built from Icon and BookLength.
     */
    public class ReadRecent {
        public int ID;
        public int BookID;
        public String BookName;
        public int ClassID;
        public String ClassName;
        public String AuthorName;
        public String BookInfo;
        public int FirstChapterID;
        public int LastChapterID;
        public String LastChapterName;
        public String LastChapterUpTime;
        public long LastReadTime;
        public int ReadPosition;
        public String BookState;
        public int CurrentChapter; //现在阅读的是第几章
        public int TotalChapter; //总共有多少章
        public int PageCount; //总共有多少页
        public int CurrentChpaterID; //现在阅读的章的ID
        public int ChapterValid;
        public String CurrentChapterUrl;
        public String CurrentChapterName;
        public int CurrentChapterLength;
        public long BookLength;
        public boolean isUpdate = false;
        public String CoverLink;
        public int SiteID;
        public int BookValid;
        public int PreviousChapterID;
        public int NextChapterID;
        public String[] Content;
        public int isCard = 0;
        public byte[] Icon;
        public int FileType;
        public int Complete;
    }
    
    /**
     * RecentAdpter.initData reads the cursor by index in this order, for example 23 for
     * cover_link, 24 for iscard, 25 for icon and 26 for book_length. Inserting or reordering
     * entries shifts those indices and fills the wrong fields.
     */
    public static final String[] recentColumns =
    {"_id", "book_id", "book_title",
    	"class_id", "class_name", "author_name",
    	"short_info", "first_chapter_id",
    	"last_chapter_id", "last_chapter_name",
    	"last_chapter_up_time", "last_read_time",
    	"read_position", "book_state",
    	"current_chapter", "current_chapter_id",
    	"total_chapter", "total_page",
    	"previous_id", "next_id",
    	"chapter_valid", "chapter_url",
    	"current_chapter_name", "cover_link",
    	"iscard", "icon",
    	"book_length", "complete"
    };

    /**
     * Places an image within a book by chapter index and serial number, and keeps the image's
     * original width.
     */
    public class ImageBook {
        public int Index; //图片所在章节位置
        public int BookID;
        public int Serial; //序号
        public int Width; // 原图宽

        public int Aheight;

        public int Rheight;
    }
    
}
