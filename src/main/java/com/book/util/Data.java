/*
 * Fetches book-catalogue data from a remote endpoint, keeps raw responses as local files,
 * Base64-decodes them to UTF-8 text and parses that text into Book model objects. Each public
 * getter builds a request URL and passes it to a private decoding wrapper (getDeCacheData,
 * getDeCacheData_New, getDeCacheData_N, getDeCacheDataNotValid or getBackDownload). The wrapper
 * calls a fetch strategy that chooses between the file cache in Util and the network through Http.
 * The decoded text is cut into records on ITEM and fields on SPLIT; paged lists also carry a page
 * count after COUNT. Errors are logged and turned into empty lists or null, and image helpers save
 * downloaded bytes to files.
 */
package com.book.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.URLUtil;

import com.book.data.Book;
import com.book.data.Book.BookInfo;
import com.book.data.Book.Chapter;
import com.book.data.Book.Class;
import com.book.data.Book.ReadRecent;
import com.book.data.Book.Site;
import com.book.ui.Page;
import com.book.ui.application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Base64Encoder;

public class Data {
	/**
	 * Delimiters inside the decoded text. They go to String.split as regular expressions, but they
	 * hold no regex metacharacters, so they match literally.
	 */
	public static final String ITEM = "<item>";
	public static final String SPLIT = "<split>";
	public static final String COUNT = "<count>";
	
	/**
	 * Always asks the network through getDeCacheData_N without saving, so nothing is cached and
	 * any failure gives an empty list. Each record needs at least nine fields; any extra fields
	 * are ignored.
	 */
	public List<BookInfo> getUpdateBook(Context context,String bookKey,String appKey)
	{
		List<BookInfo> lstUpdate = new ArrayList<Book.BookInfo>();
		try {
			// bookKey and appKey go into the query as they are, without URL encoding.
			String resultString = getDeCacheData_N(context, String.format("http://app1.books.example/apps.aspx?apid=1&fucid=1&bids=%s&aids=%s", bookKey,appKey),null, false);
			if(resultString != null && resultString.length() > 0)
			{
				// split drops trailing empty strings, and the length check below skips empty
				// chunks left by a leading or doubled ITEM.
				String[] arrItem = resultString.split(ITEM);
				if(arrItem != null && arrItem.length > 0)
					for(int i = 0; i < arrItem.length; i++)
					{
						if(arrItem[i] != null && arrItem[i].length() > 0)
						{
							String[] arData = arrItem[i].split(SPLIT);
							// More than 8 means fields 0 to 8 all exist. A shorter record is
							// skipped silently instead of producing a partly filled BookInfo.
							if(arData != null && arData.length > 8)
							{
								BookInfo info = new Book().new BookInfo();
								// getInt maps a non-numeric or missing ID to 0 instead of
								// throwing.
								info.BookID = getInt(arData[0]);
								info.BookLastChapterID = getInt(arData[1]);
								info.BookLastChapterName = arData[2];
								info.BookLastChapterInfo = arData[3];
								info.BookLastChapterTime = arData[4];
								info.BookState = arData[5];
								info.BookChapterCount = getInt(arData[6]);
								info.BookLength = getInt(arData[7]);
								info.BookValid = getInt(arData[8]);
								lstUpdate.add(info);
							}
						}
					}
			}
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return lstUpdate;
	}
	
	/**
	 * Uses the time-checked cache (getCacheData_S), so a recent saved copy is served without a
	 * request. Records need four fields: id, name, author and class name.
	 */
	public List<BookInfo> getTopUserReadBook(Context context)
	{
		List<BookInfo> lstBook = new ArrayList<Book.BookInfo>();
		try {
			String resultString = getDeCacheData(context, "http://app1.books.example/apps.aspx?apid=1&fucid=2",null);
			if(resultString != null && resultString.length() > 0)
			{
				String[] arrItem = resultString.split(ITEM);
				if(arrItem != null && arrItem.length > 0)
					for(int i = 0; i < arrItem.length; i++)
					{
						if(arrItem[i] != null && arrItem[i].length() > 0)
						{
							String[] arData = arrItem[i].split(SPLIT);
							if(arData != null && arData.length > 3)
							{
								BookInfo info = new Book().new BookInfo();
								info.BookID = getInt(arData[0]);
								info.BookName = arData[1];
								info.BookAuthor = arData[2];
								info.ClassName = arData[3];
								lstBook.add(info);
							}
						}
					}
			}
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return lstBook;
	}
	
	/**
	 * Records need at least an id and a name; the third field, topNum, is optional.
	 */
	public List<Site> getTopMingSiteBook(Context context)
	{
		List<Site> lstSite = new ArrayList<Book.Site>();
		try {
			String resultString = getDeCacheData(context, "http://app1.books.example/apps.aspx?apid=1&fucid=3",null);
			if(resultString != null && resultString.length() > 0)
			{
				String[] arrItem = resultString.split(ITEM);
				if(arrItem != null && arrItem.length > 0)
					for(int i = 0; i < arrItem.length; i++)
					{
						if(arrItem[i] != null && arrItem[i].length() > 0)
						{
							String[] arData = arrItem[i].split(SPLIT);
							if(arData != null && arData.length > 1)
							{
								Site info = new Book().new Site();
								info.SiteID = getInt(arData[0]);
								info.SiteName = arData[1];
								// A site without rankings has no third field; Ranking then shows all tabs.
								if(arData.length > 2)
									info.topNum = arData[2];
								lstSite.add(info);
							}
						}
					}
			}
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return lstSite;
	}
	
	/**
	 * A record holds the class id and name, then any number of book names, each of which becomes a
	 * BookInfo with only BookName set.
	 */
	public List<Class> getTopClassBook(Context context)
	{
		List<Class> lstClass = new ArrayList<Book.Class>();
		try {
			String resultString = getDeCacheData(context, "http://app1.books.example/apps.aspx?apid=1&fucid=5",null);
			if(resultString != null && resultString.length() > 0)
			{
				String[] arrItem = resultString.split(ITEM);
				if(arrItem != null && arrItem.length > 0)
					for(int i = 0; i < arrItem.length; i++)
					{
						if(arrItem[i] != null && arrItem[i].length() > 0)
						{
							String[] arData = arrItem[i].split(SPLIT);
							if(arData != null && arData.length > 1)
							{
								Class info = new Book().new Class();
								info.ClassID = getInt(arData[0]);
								info.ClassName = arData[1];
								info.BookList = new ArrayList<BookInfo>();
								// For example, "3<split>Fantasy<split>A<split>B" gives ClassID 3,
								// ClassName "Fantasy" and a BookList of two entries named A and B.
								// A record with exactly two fields gives an empty list.
								for(int j = 2; j < arData.length; j++)
								{
									BookInfo infoBook = new Book().new BookInfo();
									infoBook.BookName = arData[j];
									info.BookList.add(infoBook);
								}
								lstClass.add(info);
							}
						}
					}
			}
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return lstClass;
	}
	
	/**
	 * pageCount is sent as the otype query value. Records need name, author and class name; no
	 * book ID is parsed here.
	 */
	public List<BookInfo> getSiteBookList(Context context, int SiteID, int pageCount)
	{
		List<BookInfo> lstBook = new ArrayList<Book.BookInfo>();
		try {
			String resultString = getDeCacheData(context, String.format("http://app1.books.example/apps.aspx?apid=1&fucid=4&sid=%d&otype=%d", SiteID,pageCount),null);
			if(resultString != null && resultString.length() > 0)
			{
				String[] arrItem = resultString.split(ITEM);
				if(arrItem != null && arrItem.length > 0)
					for(int i = 0; i < arrItem.length; i++)
					{
						if(arrItem[i] != null && arrItem[i].length() > 0)
						{
							String[] arData = arrItem[i].split(SPLIT);
							if(arData != null && arData.length > 2)
							{
								BookInfo info = new Book().new BookInfo();
								info.BookName = arData[0];
								info.BookAuthor = arData[1];
								info.ClassName = arData[2];
								lstBook.add(info);
							}
						}
					}
			}
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return lstBook;
	}
	
	/**
	 * Requests pages of 50. showAll only adds state=all to the query, so each variant is cached
	 * under its own URL.
	 */
	public List<BookInfo> getClassBookList(Context context, int classID, int page, boolean showAll)
	{
		List<BookInfo> lstBook = new ArrayList<Book.BookInfo>();
		try {
			String resultString;
			if(showAll)
			{
				resultString = getDeCacheData(context, String.format("http://app1.books.example/apps.aspx?apid=1&fucid=6&cid=%d&psize=%d&p=%d&state=all", classID,50,page),null);
			}
			else
			{
				resultString = getDeCacheData(context, String.format("http://app1.books.example/apps.aspx?apid=1&fucid=6&cid=%d&psize=%d&p=%d", classID,50,page),null);
			}
			
			if(resultString != null && resultString.length() > 0)
			{
				// The response must have the form records, COUNT, then the page count. Without
				// COUNT, dataArr has one element and the method returns an empty list.
				String[] dataArr = resultString.split(COUNT);
				if(dataArr != null && dataArr.length > 1)
				{
					// For example, "1<split>X<split>Y<item>2<split>Z<split>W<count>7" gives two
					// books, each with PageCount 7; a non-numeric count becomes 0.
					int PageCount = getInt(dataArr[1]);
					String[] arrItem = dataArr[0].split(ITEM);
					if(arrItem != null && arrItem.length > 0)
						for(int i = 0; i < arrItem.length; i++)
						{
							if(arrItem[i] != null && arrItem[i].length() > 0)
							{
								String[] arData = arrItem[i].split(SPLIT);
								if(arData != null && arData.length > 2)
								{
									BookInfo info = new Book().new BookInfo();
									info.BookID = getInt(arData[0]);
									info.BookName = arData[1];
									info.BookAuthor = arData[2];
									info.PageCount = PageCount;
									lstBook.add(info);
								}
							}
						}
				}
			}
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return lstBook;
	}
	
	/**
	 * Goes to the network first through getCacheData_New. It reads a saved file under the book-ID
	 * key only when the download throws, and it never saves the response itself.
	 */
	public BookInfo getBookChapterList_new(Context context,int bookID,int page)
	{
		BookInfo info = null;
		try {
			String resultString = getDeCacheData_New(context, String.format("http://app1.books.example/apps.aspx?apid=1&fucid=8&psize=%d&bid=%d&p=%d", 50,bookID, page),bookID + "");
			if(resultString != null && resultString.length() > 0)
			{
				// The BookInfo is created as soon as any text arrives. A response without COUNT
				// therefore returns an object whose PageCount and ChapterList this method never
				// sets; null means the response was empty or absent.
				info = new Book().new BookInfo();
				String[] dataArr = resultString.split(COUNT);
				if(dataArr != null && dataArr.length > 1)
				{
					info.PageCount = getInt(dataArr[1]);
					info.ChapterList = new ArrayList<Book.Chapter>();
					String[] arrItem = dataArr[0].split(ITEM);
					if(arrItem != null && arrItem.length > 0)
						for(int i = 0; i < arrItem.length; i++)
						{
							if(arrItem[i] != null && arrItem[i].length() > 0)
							{
								String[] arData = arrItem[i].split(SPLIT);
								if(arData != null && arData.length > 1)
								{
									// Each chapter is stamped with the requested bookID, not an ID
									// read from the response.
									Chapter Chapter = new Book().new Chapter();
									Chapter.BookID = bookID;
									Chapter.ChapterID = getInt(arData[0]);
									Chapter.ChapterName = arData[1];
									info.ChapterList.add(Chapter);
								}
							}
						}
				}
			}
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return info;
	}

	/**
	 * Parses the same way as getBookChapterList_new. The only difference is the fetch: the
	 * time-checked cache first, then a download that is saved under the book-ID key.
	 */
	public BookInfo getBookChapterList_old(Context context,int bookID,int page)
	{
		BookInfo info = null;
		try {
			String resultString = getDeCacheData(context, String.format("http://app1.books.example/apps.aspx?apid=1&fucid=8&psize=%d&bid=%d&p=%d", 50,bookID, page),bookID + "");
			if(resultString != null && resultString.length() > 0)
			{
				info = new Book().new BookInfo();
				String[] dataArr = resultString.split(COUNT);
				if(dataArr != null && dataArr.length > 1)
				{
					info.PageCount = getInt(dataArr[1]);
					info.ChapterList = new ArrayList<Book.Chapter>();
					String[] arrItem = dataArr[0].split(ITEM);
					if(arrItem != null && arrItem.length > 0)
						for(int i = 0; i < arrItem.length; i++)
						{
							if(arrItem[i] != null && arrItem[i].length() > 0)
							{
								String[] arData = arrItem[i].split(SPLIT);
								if(arData != null && arData.length > 1)
								{
									Chapter Chapter = new Book().new Chapter();
									Chapter.BookID = bookID;
									Chapter.ChapterID = getInt(arData[0]);
									Chapter.ChapterName = arData[1];
									info.ChapterList.add(Chapter);
								}
							}
						}
				}
			}
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return info;
	}
	
	/**
	 * Network-first like getBookChapterList_new. It needs at least 13 fields and otherwise returns
	 * null; fields past index 12 are ignored.
	 */
	public BookInfo getBookInfoDetail(Context context,int bookID)
	{
		BookInfo info = null;
		try {
			String resultString = getDeCacheData_New(context, String.format("http://app1.books.example/apps.aspx?apid=1&fucid=7&bid=%d", bookID),bookID + "");
			if(resultString != null && resultString.length() > 0)
			{
				String[] arData = resultString.split(SPLIT);
				if(arData != null && arData.length > 12)
				{
					info = new Book().new BookInfo();
					info.BookID = getInt(arData[0]);
					info.BookName = arData[1];
					info.BookPicture = arData[2];
					info.ClassID = getInt(arData[3]);
					info.ClassName = arData[4];
					info.BookAuthor = arData[5];
					info.BookState = arData[6];
					info.BookLastChapterID = getInt(arData[7]);
					info.BookLastChapterName = arData[8];
					info.BookLastChapterTime = arData[9];
					info.BookInfo = arData[10];
					info.firstChapterID = getInt(arData[11]);
					info.BookChapterCount = getInt(arData[12]);
				}
			}
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return info;
	}
	
	/**
	 * Reads the chapter from its saved file regardless of age and downloads only on a miss. When
	 * that miss happens offline and a handler is given, the handler gets Page.MSG_DATA_ERROR and
	 * the result is null. The response needs at least 12 fields.
	 */
	public ReadRecent getBookChapterContent(Context context,int chapterID,int BookID, boolean backDownLoad,int preChapter, Handler handler)
	{
		ReadRecent data = null;
		try {
			String url = String.format("http://app1.books.example/apps.aspx?apid=1&fucid=9&aid=%d", chapterID);
			
			String resultString = getDeCacheDataNotValid(context,url,BookID + "",handler);
			if(resultString != null && resultString.length() > 0)
			{
				String[] arData = resultString.split(SPLIT);
				if(arData != null && arData.length > 11)
				{
					data = new Book().new ReadRecent();
					data.SiteID = getInt(arData[0]);
					data.BookID = getInt(arData[1]);
					data.CurrentChpaterID = getInt(arData[2]);
					data.CurrentChapterName = arData[3];
					// Chapter text is turned into an array of lines by splitting on the literal
					// "<br>" marker.
					if(arData[4] != null && arData[4].length() > 0)
						data.Content = arData[4].split("<br>");
					else
						data.Content = null;
					data.CurrentChapterUrl = arData[5];
					data.CurrentChapterLength = getInt(arData[6]);
					data.BookState = arData[7];
					data.ChapterValid = getInt(arData[8]);
					data.CurrentChapter = getInt(arData[9]);
					data.PreviousChapterID = getInt(arData[10]);
					data.NextChapterID = getInt(arData[11]);
					//状态为1时,内容取第13段,缺少时重新下载并保存
					if(data.BookState != null && data.BookState.equals("1"))
					{
						// For state "1", the field-4 text set above is replaced by field 12, or by
						// null when field 12 is empty.
						if(arData.length > 12)
						{
							if(arData[12] != null && arData[12].length() > 0)
							{
								data.Content = arData[12].split("<br>");
							}
							else
							{
								data.Content = null;
							}
						}
						else
						{
							//如果格式不对,再次下载
							resultString = getDeCacheData_N(context, url,BookID + "",true);
							if(resultString != null && resultString.length() > 0)
							{
								String[] arrData = resultString.split(SPLIT);
								if(arrData != null && arrData.length > 12)
								{
									if(arrData[12] != null && arrData[12].length() > 0)
									{
										data.Content = arrData[12].split("<br>");
									}
									else
									{
										data.Content = null;
									}
								}
							}
						}
					}
					else
					{
						// For other states, an empty chapter causes the chapter to be deleted
						// through FileUtil.deleteChapter; the parsed data is still returned.
						if(data.Content == null || data.Content.length == 0)
						{
							FileUtil.deleteChapter(BookID, chapterID);
						}
					}
				}
			}
			else
			{
				data = null;
			}
			
			//章节异常
			if(data != null && data.BookID != BookID)
			{
				FileUtil.deleteChapter(BookID, chapterID);
				FileUtil.deleteChapter(BookID, preChapter);
				data = null;
			}
			
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return data;
	}
	
	/**
	 * Returns the decoded text unparsed. It always comes from the network and is never saved; it
	 * is null on failure.
	 */
	public String getAllChapterID(Context context,int BookID)
	{
		String data = null;
		try {
			String url = String.format("http://app1.books.example/apps.aspx?apid=1&fucid=12&bid=%d", BookID);
			data = getDeCacheData_N(context, url,BookID + "",false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	//后台下载章节内容
	public ReadRecent getAllBookContent(Context context,int chapterID,int BookID, boolean backDownLoad)
	{
		ReadRecent data = null;
		String url = null;
		try {
			url = String.format("http://app1.books.example/apps.aspx?apid=1&fucid=9&aid=%d", chapterID);
			// The bg=1 address is the one actually requested. getBackDownload_S stores the result
			// under the plain address in url, so getBookChapterContent and isExistLocal later find
			// the same file.
			String downLoadUrl = String.format("http://app1.books.example/apps.aspx?apid=1&fucid=9&bg=1&aid=%d", chapterID);
			
			// Returns null early when the text is missing, empty or has 11 fields or fewer, so a
			// non-null result always has field 11 parsed.
			String resultString = getBackDownload(context,downLoadUrl,BookID + "",chapterID);
			if(resultString == null)
				return null;
			if(resultString.length() <= 0)
				return null;
			String[] arData = resultString.split(SPLIT);
			if(arData == null)
				return null;
			if(arData.length <= 11)
				return null;
			data = new Book().new ReadRecent();
			data.BookID = getInt(arData[1]);
			data.BookState = arData[7];
			data.NextChapterID = getInt(arData[11]);
			//状态为1时,内容取第13段,缺少时重新下载并保存
			if(data.BookState != null && data.BookState.equals("1"))
			{
				if(arData.length > 12)
				{
					if(arData[12] != null && arData[12].length() > 0)
					{
						data.Content = arData[12].split("<br>");
					}
					else
					{
						data.Content = null;
					}
				}
				else
				{
					//如果格式不对,再次下载
					resultString = getDeCacheData_N(context, url,BookID + "",true);
					if(resultString != null && resultString.length() > 0)
					{
						String[] arrData = resultString.split(SPLIT);
						if(arrData != null && arrData.length > 12)
						{
							if(arrData[12] != null && arrData[12].length() > 0)
							{
								data.Content = arrData[12].split("<br>");
							}
							else
							{
								data.Content = null;
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return data;
	}
	
	/**
	 * Checks only that a non-empty saved file exists for the chapter's foreground address,
	 * regardless of its age. Nothing is downloaded or decoded.
	 */
	public boolean isExistLocal(Context context,int chapterID,int BookID)
	{
		String url = String.format("http://app1.books.example/apps.aspx?apid=1&fucid=9&aid=%d", chapterID);
		String resultString = Util.getFileStringNotValid(url,BookID + "");
		if(resultString != null && resultString.length() > 0)
			return true;
		return false;
	}
	 
	/**
	 * The text is form-encoded as "cnt=..." with the single-argument URLEncoder.encode, which uses
	 * the platform default charset. The reply is returned without Base64 decoding.
	 */
	public String sendFeedBack(Context context,String feedBack)
	{
		StringBuilder parmBuilder = new StringBuilder();
		parmBuilder.append("cnt=").append(URLEncoder.encode(feedBack));
		return Http.httpUrlConnection(context, "http://app1.books.example/apps.aspx?apid=1&fucid=504", parmBuilder.toString());
	}
	
	/**
	 * The keyword is URL-encoded before it goes into the query. Results pass through the
	 * time-checked cache, so a repeated search can be answered from a file; the decoded text is
	 * returned unparsed.
	 */
	public String getSearchResult(Context context,String keyWord)
	{
		String resultString =null;
		try {
			resultString = getDeCacheData(context, String.format("http://app1.books.example/booksearch.aspx?key=%s", URLEncoder.encode(keyWord)),null);
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return resultString;
	}
	
	/**
	 * The decoded text is returned unparsed, and the time-checked cache applies with no key.
	 */
	public String getSearchResult(Context context,String url,String userName)
	{
		String resultString =null;
		try {
			// url is used as the full request address here.
			resultString = getDeCacheData(context, url,null);
		} catch (Exception e) {
			Log.e("DATA", e.toString());
		}
		return resultString;
	}
	
	/**
	 * 获取资源(不检测时间)
	 * @param context
	 * @param url
	 * @param keyID
	 * @return
	 */
	private String getCacheDataNotValid_S(Context context,String url,String keyID, Handler handler)
	{
		// Any non-empty saved copy is returned as is. The network is used only when the file is
		// missing or empty.
		String resultString = Util.getFileStringNotValid(url,keyID);
		if(resultString == null || resultString.length() <= 0)
		{
			try {
				//无网络情况下不下载
				if(application.getInstance() != null 
						&& !application.getInstance().isNetworkUp()
						&& handler != null)
				{
					handler.sendEmptyMessage(Page.MSG_DATA_ERROR);
					resultString = null;
				}
				else
				{
					resultString = Http.downloadXml(context, new URL(url), false,null,null,null);
					if(resultString != null && resultString.length() > 0)
						Util.saveFileString(url, resultString, keyID);
				}
				
			} catch (Exception e) {
				Log.e("Remote", e.toString());
				// After a failed download the same file is read again, so the result is whatever
				// the cache holds: often nothing, since the first read found none.
				resultString = Util.getFileStringNotValid(url,keyID);
			}
		}
		return resultString;
	}
	
	/**
	 * 获取资源(不检测时间)
	 * @param context
	 * @param url
	 * @param keyID
	 * @return
	 */
	private String getBackDownload_S(Context context,String url,String keyID,int chpaerID)
	{
		// The cache key comes from the chapter ID, not from url. This lets a background download
		// (bg=1) and a foreground read share one file.
		String realUrl = String.format("http://app1.books.example/apps.aspx?apid=1&fucid=9&aid=%d", chpaerID);
		String resultString = Util.getFileStringNotValid(realUrl,keyID);
		if(resultString == null || resultString.length() <= 0)
		{
			try {
				resultString = Http.downloadXml(context, new URL(url), false,null,null,null);
				if(resultString != null && resultString.length() > 0)
					Util.saveFileString(realUrl, resultString, keyID);
			} catch (Exception e) {
				Log.e("Remote", e.toString());
				resultString = Util.getFileStringNotValid(realUrl,keyID);
			}
		}
		return resultString;
	}
	
	/**
	 * 获取缓存数据、检测时间、无文件下载
	 * @param context
	 * @param url
	 * @return
	 */
	private String getCacheData_S(Context context,String url,String keyID)
	{
		// On a cache miss, the download is saved only when it is non-empty. If the download
		// throws, the file is re-read ignoring its age, so a stale copy is served instead of
		// nothing.
		String resultString = Util.getFileString(url,keyID);
		if(resultString == null || resultString.length() <= 0)
		{
			try {
				resultString = Http.downloadXml(context, new URL(url), false,null,null,null);
				if(resultString != null && resultString.length() > 0)
					Util.saveFileString(url, resultString, keyID);
				
			} catch (Exception e) {
				Log.e("Remote", e.toString());
				resultString = Util.getFileStringNotValid(url,keyID);
			}
		}
		return resultString;
	}
	
	/**
	 * 直接下载数据,可选保存到本地
	 * @param context
	 * @param url
	 * @return
	 */
	private String getCacheData_N(Context context,String url,String keyID,boolean isSaveLocal)
	{
		// Never reads the cache, so every call costs a request. A failure yields null, even when a
		// saved copy exists.
		String resultString = null;
		try {
			resultString = Http.downloadXml(context, new URL(url), false,null,null,null);
			if(isSaveLocal)
			{
				if(resultString != null && resultString.length() > 0)
					Util.saveFileString(url, resultString, keyID);
			}
			
		} catch (Exception e) {
			Log.e("Remote", e.toString());
		}
		return resultString;
	}
	
	/**
	 * 直接下载数据,失败时读取本地文件
	 * @param context
	 * @param url
	 * @return
	 */
	private String getCacheData_New(Context context,String url,String keyID)
	{
		String resultString =null;
		try {
			// Only a thrown exception triggers the fallback to the saved file. A download that
			// returns empty or null text is passed on as is.
			resultString = Http.downloadXml(context, new URL(url), false,null,null,null);
			
		} catch (Exception e) {
			resultString = Util.getFileStringNotValid(url,keyID);
		}
		
		return resultString;
	}
	
	/**
	 * 获取缓存数据、检测时间
	 * @param context
	 * @param url
	 * @return
	 */
	private String getDeCacheData(Context context,String url,String keyID)
	{
		// The cache holds the still-encoded text, so decoding runs on every read. If decoding
		// throws or yields no bytes, the raw text is returned unchanged.
		String resultString = getCacheData_S(context, url,keyID);
		if(resultString == null || resultString.length() <= 0)
			return resultString;
		//开始解码
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		Base64Encoder decoder = new Base64Encoder();
		try {
			decoder.decode(resultString, writer);
			if(writer != null && writer.size() > 0)
				resultString = new String(writer.toByteArray(),"utf-8");
			
		} catch (Exception e) {
			Log.e("Decode", e.toString());
		}
		return resultString;
	}
	/**
	 * 获取数据、不检测时间
	 * @param context
	 * @param url
	 * @param keyID
	 * @return
	 */
	private String getDeCacheData_New(Context context,String url,String keyID)
	{
		// Same decoding as getDeCacheData, applied to the network-first result of
		// getCacheData_New.
		String resultString = getCacheData_New(context, url,keyID);
		if(resultString == null || resultString.length() <= 0)
			return resultString;
		//开始解码
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		Base64Encoder decoder = new Base64Encoder();
		try {
			decoder.decode(resultString, writer);
			if(writer != null && writer.size() > 0)
				resultString = new String(writer.toByteArray(),"utf-8");
			
		} catch (Exception e) {
			Log.e("Decode", e.toString());
		}
		return resultString;
	}
	
	private String getDeCacheData_N(Context context,String url,String keyID,boolean isSaveLocal)
	{
		// Same decoding, applied to a direct download that is saved to the cache only when
		// isSaveLocal is true.
		String resultString = getCacheData_N(context, url,keyID,isSaveLocal);
		if(resultString == null || resultString.length() <= 0)
			return resultString;
		//开始解码
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		Base64Encoder decoder = new Base64Encoder();
		try {
			decoder.decode(resultString, writer);
			if(writer != null && writer.size() > 0)
				resultString = new String(writer.toByteArray(),"utf-8");
			
		} catch (Exception e) {
			Log.e("Decode", e.toString());
		}
		return resultString;
	}
	
	private String getDeCacheDataNotValid(Context context,String url,String keyID, Handler handler)
	{
		// Same decoding over the age-ignoring cache read. A null result can also mean the offline
		// handler path was taken.
		String resultString = getCacheDataNotValid_S(context, url,keyID, handler);
		if(resultString == null || resultString.length() <= 0)
			return resultString;
		//开始解码
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		Base64Encoder decoder = new Base64Encoder();
		try {
			decoder.decode(resultString, writer);
			if(writer != null && writer.size() > 0)
				resultString = new String(writer.toByteArray(),"utf-8");
			
		} catch (Exception e) {
			Log.e("Decode", e.toString());
		} finally{
			try {
				writer.close();
			} catch (Exception e) {
				Log.e("Decode", e.toString());
			}
		}
		return resultString;
	}
	
	private String getBackDownload(Context context,String url,String keyID,int chpaerID)
	{
		// Same decoding over getBackDownload_S, whose cache key is the chapter's foreground
		// address.
		String resultString = getBackDownload_S(context, url,keyID,chpaerID);
		if(resultString == null || resultString.length() <= 0)
			return resultString;
		//开始解码
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		Base64Encoder decoder = new Base64Encoder();
		try {
			decoder.decode(resultString, writer);
			if(writer != null && writer.size() > 0)
				resultString = new String(writer.toByteArray(),"utf-8");
			
		} catch (Exception e) {
			Log.e("Decode", e.toString());
		} finally{
			try {
				writer.close();
			} catch (Exception e) {
				Log.e("Decode", e.toString());
			}
		}
		return resultString;
	}
	
	/**
	 * Each http or https entry is downloaded only when its target file, derived from the URL and
	 * fileName, does not exist yet. Other entries are skipped. A failure on one URL is logged and
	 * the loop continues with the rest.
	 */
	public void backDownBookImage(Context context,String[] arraUrl,String fileName)
	{
		if(arraUrl != null && arraUrl.length > 0)
		{
			for(String url : arraUrl)
			{
				if(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))
				{
					try {
						URL urlBitmap = new URL(url);
						String fullPath =Util.getFilePath(url, fileName);
						File file = new File(fullPath);
						if(!file.exists())
						{
							byte[] data = Http.downByte(context, urlBitmap, fullPath);
							// Responses of 10 bytes or fewer are not written, so no file is
							// created and the next call tries that URL again.
							if(data != null && data.length > 10)
							{
								// The finally block closes the stream even when the write fails;
								// the outer catch then logs the error.
								FileOutputStream fOut = new FileOutputStream(file);
								try {
									fOut.write(data);
									fOut.flush();
								} finally {
									fOut.close();
								}
							}
						}
					} catch (Exception e) {
						Log.e("Remote", e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Hands the derived file path to Http.downByte and returns its bytes. A malformed URL or any
	 * exception gives null.
	 */
	public byte[] getCacheBitmap(Context context,String url,String fileName)
	{
		byte[] bitmap = null;
		try {
			URL urlBitmap = new URL(url);
			bitmap = Http.downByte(context, urlBitmap, Util.getFilePath(url, fileName));
		} catch (Exception e) {
			Log.e("Remote", e.toString());
		}
		return bitmap;
	}
	
	/**
	 * Returns 0 for null, empty, non-numeric or out-of-range text. For example, "12a" and
	 * "2147483648" both give 0. Callers cannot tell a real 0 from a failed parse.
	 */
	public static int getInt(String value)
	{
		int interValue = 0;
		try {
			interValue = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return interValue;
	}
	
}
