/*
 * Keeps one writable SQLite database of five tables behind a process-wide singleton. The book
 * table holds per-title reading state, bookdown holds per-chapter download flags, imgbook and
 * imgcolor hold image layout and site colours, and cardbook lists local files. The higher-level
 * methods build a WHERE string with DatabaseUtils.appendValueToSql and go through getData,
 * insertData, updateData or deleteData, which catch exceptions and fall back to null or zero.
 * Local files share the book table with online titles: they take negative book_id values, and the
 * md5.encodeMD5Hex string of their path (in addCardRecent, of the cover link) is stored in
 * last_chapter_name as their lookup key. Several methods that change what a reader sees send the
 * com.book.ui.update broadcast through the stored Context.
 */
package com.book.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.book.set.Setting;
import com.book.ui.CardBook;
import com.book.util.md5;

import java.io.File;
import java.util.Vector;

/**
 * DataProvider 类主要用于操作数据库，数据库中主要存储最近的阅读信息。
 */
public class DataProvider {
    /**
     * Log tag used by both getData overloads; updateData logs under "DB" instead, and insertData,
     * deleteData and clearData log nothing.
     */
    private final static String TAG = "Data";

    private static final String sDatabaseName = "book.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the file. Raising it makes
     * DatabaseHelper.onUpgrade run on existing installs, which rebuilds imgbook, imgcolor and
     * cardbook empty and prunes unread rows from book.
     */
    private static final int DATABASE_VERSION = 31;

    /**
     * This is the Context given to the first getInstance call, held for the singleton's whole
     * life. Broadcasts from updateRecent, updateRecentLast and setCardBookCheck are sent through
     * it.
     */
    private Context mContext = null;
    private DatabaseHelper mOpenHelper = null;
    /**
     * Opened once in the constructor and shared by every query. Nothing in this class closes it,
     * so all methods can rely on it staying open.
     */
    private SQLiteDatabase mSQLiteDatabase = null;

    /**
     * Element 0 is the book_id column name. It serves both as the selected column and as the WHERE
     * key in most book, bookdown and imgbook lookups.
     */
    private final static String DatabaseNounQuery[] = {"book_id"};

    /**
     * Set both here, via getInstance, and inside the constructor, so there is never more than one
     * instance built through getInstance.
     */
    private static DataProvider mInstance = null;

    private DataProvider(Context ctx) {
        // getWritableDatabase is what first opens the file, so DatabaseHelper.onCreate or
        // onUpgrade runs during this constructor when needed.
        mContext = ctx;
        mOpenHelper = new DatabaseHelper(mContext);
        mSQLiteDatabase = mOpenHelper.getWritableDatabase();
        mInstance = this;
    }

    /**
     * 根据 Context 获得 DataProvider 实例
     *
     * @param ctx Context
     * @return DataProvider实例
     */
    public synchronized static DataProvider getInstance(Context ctx) {
        // The method is synchronized so concurrent first calls cannot build two helpers on the
        // same file. After the first call the ctx argument is ignored.
        if (mInstance == null) {
            mInstance = new DataProvider(ctx);
        }
        return mInstance;
    }

    /**
     * 查询表
     *
     * @param table         表名
     * @param columns       列
     * @param selection     约束
     * @param selectionArgs 参数
     * @param order         排序
     * @return 查询结果
     */
    public Cursor getData(String table, String[] columns, String selection,
                          String[] selectionArgs, String order) {
        // Returns null when the query throws, for example on a bad column or table name. Every
        // caller must null-check the result and close any cursor it gets back. Grouping and having
        // are always passed as null.
        Cursor cursor = null;
        try {
            cursor = mSQLiteDatabase.query(table, columns, selection, selectionArgs, null, null, order);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return cursor;
    }

    /**
     * 查询表
     *
     * @param table         表名
     * @param columns       列
     * @param selection     约束
     * @param selectionArgs 参数
     * @param order         排序
     * @param limit         限定记录数
     * @return 查询结果
     */
    public Cursor getData(String table, String[] columns, String selection,
                          String[] selectionArgs, String order, String limit) {
        Cursor cursor = null;
        try {
            // limit is handed to SQLite as the LIMIT clause text, such as "10", or "20,10" to skip
            // 20 rows and return 10. On failure this overload returns null, the same as the other
            // one.
            cursor = mSQLiteDatabase.query(table, columns, selection, selectionArgs, null, null, order, limit);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return cursor;
    }

    /**
     * 向表插入记录
     *
     * @param table          表名
     * @param nullColumnHack 记录中无值的字段，填写表的该字段名
     * @param values         字段名－值
     * @return 记录ID
     */
    public long insertData(String table, String nullColumnHack, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when SQLite rejects the row. A
        // thrown exception is swallowed and leaves 0, so callers that need success must test for a
        // value greater than 0. nullColumnHack only matters when values is empty.
        long id = 0;
        try {
            id = mSQLiteDatabase.insert(table, nullColumnHack, values);
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * 根据条件从表中删除记录
     *
     * @param table       表名
     * @param whereClause 删除条件
     * @param whereArgs   参数值
     * @return 影响记录数
     */
    public int deleteData(String table, String whereClause, String[] whereArgs) {
        // Returns the number of deleted rows. An exception is swallowed and yields 0, so failure
        // looks the same as no match.
        int num = 0;
        try {
            num = mSQLiteDatabase.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
        }
        return num;
    }

    /**
     * 根据条件更新表记录的值
     *
     * @param table       表名
     * @param values      新值
     * @param whereClause 条件
     * @param whereArgs   条件值
     * @return 影响记录数
     */
    public int updateData(String table, ContentValues values, String whereClause,
                          String[] whereArgs) {
        // Returns the number of changed rows, or 0 after a logged exception. Callers that
        // broadcast use a result greater than 0 as their signal.
        int num = 0;
        try {
            num = mSQLiteDatabase.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            Log.e("DB", e.toString());
        }
        return num;
    }

    /**
     * 根据文件类型，删除记录
     *
     * @param tab      表名
     * @param fileType 文件类型
     * @return 影响记录数
     */
    public int clearData(String tab, int fileType) {
        int num = 0;
        try {
            // For fileType 3 the clause becomes "filetype = 3", and every row of that type in tab
            // is removed. Only a table with a filetype column can match; in onCreate that is
            // cardbook alone. Any error leaves 0.
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("filetype = ");
            DatabaseUtils.appendValueToSql(strBuilder, fileType);

            num = mSQLiteDatabase.delete(tab, strBuilder.toString(), null);
        } catch (Exception e) {
        }

        return num;
    }

    /**
     * 向book表中添加记录
     *
     * @param bookinfo 要添加的记录信息
     */
    public void addRecent(Book.BookInfo bookinfo) {
        // When the book_id already has a row, only its last-chapter fields are refreshed.
        // Otherwise a new row is inserted. Either way no broadcast is sent.
        if (null == bookinfo) {
            return;
        }

        //检查数据库中是否已经存在
        StringBuilder strBuilder = new StringBuilder();
        // appendValueToSql writes numbers as bare literals and strings quoted and escaped. A
        // BookID of 1024 therefore yields "book_id = 1024".
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, bookinfo.BookID);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return;
        }

        Cursor cursor = null;
        try {
            // An existing row keeps its reading progress. updateRecentLast_Info changes only the
            // update-related columns, and the early return skips the insert below.
            cursor = getData("book", new String[]{DatabaseNounQuery[0]}, strBuilder.toString(), null, null);
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    updateRecentLast_Info(bookinfo);
                    return;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ContentValues values = new ContentValues();
        // Zero, negative, null or empty values are left out, so those columns keep the defaults
        // from onCreate (0 or '').
        if (bookinfo.BookID > 0) {
            values.put("book_id", bookinfo.BookID);
        }
        // The whole insert depends on BookName. A BookInfo with a null name writes nothing, yet
        // the method still returns normally.
        if (null != bookinfo.BookName) {
            values.put("book_title", bookinfo.BookName);

            if (bookinfo.ClassID > 0) {
                values.put("class_id", bookinfo.ClassID);
            }
            if ((null != bookinfo.ClassName) && (bookinfo.ClassName.length() > 0)) {
                values.put("class_name", bookinfo.ClassName);
            }
            if (null != bookinfo.BookAuthor) {
                values.put("author_name", bookinfo.BookAuthor);
            }
            if (null != bookinfo.BookInfo) {
                values.put("short_info", bookinfo.BookInfo);
            }
            if (bookinfo.firstChapterID > 0) {
                values.put("first_chapter_id", bookinfo.firstChapterID);
            }
            if (bookinfo.BookLastChapterID > 0) {
                values.put("last_chapter_id", bookinfo.BookLastChapterID);
            }
            if ((null != bookinfo.BookLastChapterName) && (bookinfo.BookLastChapterName.length() > 0)) {
                values.put("last_chapter_name", bookinfo.BookLastChapterName);
            }
            if ((null != bookinfo.BookLastChapterTime)
                    && (bookinfo.BookLastChapterTime.length() > 0)) {
                values.put("last_chapter_up_time", bookinfo.BookLastChapterTime);
            }
            if ((null != bookinfo.BookState) && (bookinfo.BookState.length() > 0)) {
                values.put("book_state", bookinfo.BookState);
            }
            if (bookinfo.BookChapterCount > 0) {
                values.put("total_chapter", bookinfo.BookChapterCount);
            }
            if ((null != bookinfo.BookLastChapterInfo)
                    && (bookinfo.BookLastChapterInfo.length() > 0)) {
                values.put("last_chapter_info", bookinfo.BookLastChapterInfo);
            }
            if (bookinfo.BookLength > 0) {
                values.put("book_length", bookinfo.BookLength);
            }
            if (bookinfo.BookValid > 0) {
                values.put("book_valid", bookinfo.BookValid);
            }

            // total_page is always written, even when PageCount is 0, unlike the other numeric
            // fields.
            values.put("total_page", bookinfo.PageCount);

            if (null != bookinfo.BookPicture) {
                values.put("cover_link", bookinfo.BookPicture);
            }
            // last_read_time is not set here, so the new row stays unread for isReadBook until
            // updateRecent stamps it. The insert result is not checked.
            insertData("book", "book_id", values);
        }
    }

    /**
     * 更新书籍阅读信息
     *
     * @param readrecent 阅读信息
     */
    public void updateRecent(Book.ReadRecent readrecent) {
        // The update is keyed on _id, the row primary key, not on book_id. readrecent.ID must
        // therefore be the value getRecent read from the row.
        if (null == readrecent) {
            return;
        }

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("_id").append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, readrecent.ID);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return;
        }

        ContentValues values = new ContentValues();

        // The identity fields are only overwritten for local cards, that is a negative BookID with
        // isCard equal to 1. Online titles keep what addRecent and the update methods stored.
        if (readrecent.BookID < 0) {
            if (readrecent.isCard == 1) {
                if (null != readrecent.BookName) {
                    values.put("book_title", readrecent.BookName);
                }
                if (null != readrecent.AuthorName) {
                    values.put("author_name", readrecent.AuthorName);
                }
                if (null != readrecent.LastChapterName) {
                    values.put("last_chapter_name", readrecent.LastChapterName);
                }
                if (null != readrecent.Icon) {
                    values.put("icon", readrecent.Icon);
                }
                if (readrecent.TotalChapter > 0) {
                    values.put("total_chapter", readrecent.TotalChapter);
                }
            }
        }

        // Every call stamps the current time. isReadBook and addBook(String) test last_read_time >
        // 0, and onUpgrade deletes rows where it is below 1.
        values.put("last_read_time", System.currentTimeMillis());
        // A position of 0 is written. Only a negative value leaves the stored position unchanged.
        if (readrecent.ReadPosition > -1) {
            values.put("read_position", readrecent.ReadPosition);
        }
        if (readrecent.CurrentChapter > 0) {
            values.put("current_chapter", readrecent.CurrentChapter);
        }
        if (readrecent.CurrentChpaterID > 0) {
            values.put("current_chapter_id", readrecent.CurrentChpaterID);
        }
        if (readrecent.PreviousChapterID > 0) {
            values.put("previous_id", readrecent.PreviousChapterID);
        }
        if (readrecent.NextChapterID > 0) {
            values.put("next_id", readrecent.NextChapterID);
        }
        // chapter_valid is written every time, so a 0 in readrecent overwrites an earlier 1.
        values.put("chapter_valid", readrecent.ChapterValid);
        if ((null != readrecent.CurrentChapterUrl) && (readrecent.CurrentChapterUrl.length() > 0)) {
            values.put("chapter_url", readrecent.CurrentChapterUrl);
        }
        if ((null != readrecent.CurrentChapterName) && (readrecent.CurrentChapterName.length() > 0)) {
            values.put("current_chapter_name", readrecent.CurrentChapterName);
        }
        if (readrecent.PageCount > 0) {
            values.put("total_page", readrecent.PageCount);
        }

        // The broadcast goes out only when a row with that _id was actually changed.
        if (updateData("book", values, strBuilder.toString(), null) > 0) {
            Intent intent = new Intent("com.book.ui.update");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 添加书架卡片
     *
     * @param pbook 要添加的卡片信息
     * @return 添加成功返回 true，否则返回 false
     */
    public boolean addCardRecent(Book.BookInfo pbook) {
        // Returns false for a null book or a duplicate, and true otherwise, without checking
        // whether the insert succeeded.
        if (null == pbook) {
            return false;
        }

        // The card key is derived from the cover link, not from a file path as in getCardRecent
        // and addBook. A card added here is found again only through the same BookPicture string.
        String strMD5 = md5.encodeMD5Hex(pbook.BookPicture);

        //检查数据库中是否已经存在
        StringBuilder strBuilder = new StringBuilder();
        // last_chapter_name doubles as the card key column. For card rows it holds this hash
        // string instead of a chapter name.
        strBuilder.append("last_chapter_name = ");
        DatabaseUtils.appendValueToSql(strBuilder, strMD5);

        Cursor cursor = null;
        try {
            cursor = getData("book", new String[]{DatabaseNounQuery[0]}, strBuilder.toString(), null, null);
            if (null != cursor) {
                // A matching row means the card already exists. It is left untouched and false is
                // returned.
                if (cursor.getCount() > 0) {
                    return false;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A new card takes the next negative book_id, one below the smallest negative id already
        // stored, so cards never collide with positive online ids.
        int id = 0;
        strBuilder = new StringBuilder();
        strBuilder.append("book_id").append(" < 0");
        try {
            // The min() aggregate always returns one row. With no negative ids it holds NULL,
            // which the Android cursor reads as 0.
            cursor = getData("book", new String[]{"min(book_id) as " + DatabaseNounQuery[0]},
                    strBuilder.toString(), null, null);
            if ((null != cursor) && cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Example: with stored ids -1, -2 and -5 the minimum is -5 and the new card gets -6. With
        // none stored it gets -1.
        id -= 1;

        // 写入数据库
        ContentValues values = new ContentValues();
        values.put("book_id", id);
        // book_title is put even when BookName is null, which stores NULL rather than the ''
        // default.
        values.put("book_title", pbook.BookName);

        if (null != pbook.BookAuthor) {
            values.put("author_name", pbook.BookAuthor);
        }
        if (null != pbook.Icon) {
            values.put("icon", pbook.Icon);
        }
        if (pbook.BookChapterCount > 0) {
            values.put("total_chapter", pbook.BookChapterCount);
        }
        if (pbook.BookLength > 0) {
            values.put("book_length", pbook.BookLength);
        }
        if (null != pbook.BookPicture) {
            values.put("cover_link", pbook.BookPicture);
        }

        // iscard is set to 1 so that updateRecent may later overwrite this row's title, author,
        // icon and chapter count.
        values.put("iscard", 1);
        values.put("last_chapter_name", strMD5);

        insertData("book", "book_id", values);

        return true;
    }

    /**
     * 更新章节的最后更新信息
     *
     * @param bookinfo 书籍信息
     */
    public void updateRecentLast(Book.BookInfo bookinfo) {
        // Writes the same columns as updateRecentLast_Info and updateRecentLastList. This is the
        // only one of the three that broadcasts after a change.
        if (null == bookinfo) {
            return;
        }

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, bookinfo.BookID);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return;
        }

        ContentValues values = new ContentValues();

        if (bookinfo.BookLastChapterID > 0) {
            values.put("last_chapter_id", bookinfo.BookLastChapterID);
        }
        if ((null != bookinfo.BookLastChapterName) && (bookinfo.BookLastChapterName.length() > 0)) {
            values.put("last_chapter_name", bookinfo.BookLastChapterName);
        }
        if ((null != bookinfo.BookLastChapterInfo) && (bookinfo.BookLastChapterInfo.length() > 0)) {
            values.put("last_chapter_info", bookinfo.BookLastChapterInfo);
        }
        if ((null != bookinfo.BookLastChapterTime) && (bookinfo.BookLastChapterTime.length() > 0)) {
            values.put("last_chapter_up_time", bookinfo.BookLastChapterTime);
        }
        if ((null != bookinfo.BookState) && (bookinfo.BookState.length() > 0)) {
            values.put("book_state", bookinfo.BookState);
        }
        if (bookinfo.BookChapterCount > 0) {
            values.put("total_chapter", bookinfo.BookChapterCount);
        }
        if (bookinfo.BookLength > 0) {
            values.put("book_length", bookinfo.BookLength);
        }
        if (bookinfo.BookValid > 0) {
            values.put("book_valid", bookinfo.BookValid);
        }

        // The UI is told to refresh only when a row with this book_id existed and was updated.
        if (updateData("book", values, strBuilder.toString(), null) > 0) {
            Intent intent = new Intent("com.book.ui.update");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 修改更新状态
     *
     * @param bookinfo 书籍信息
     */
    private void updateRecentLast_Info(Book.BookInfo bookinfo) {
        // Called only from addRecent. It writes silently so that re-adding a known book does not
        // broadcast.
        if (null == bookinfo) {
            return;
        }

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, bookinfo.BookID);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return;
        }

        ContentValues values = new ContentValues();

        if (bookinfo.BookLastChapterID > 0) {
            values.put("last_chapter_id", bookinfo.BookLastChapterID);
        }
        if ((null != bookinfo.BookLastChapterName) && (bookinfo.BookLastChapterName.length() > 0)) {
            values.put("last_chapter_name", bookinfo.BookLastChapterName);
        }
        if ((null != bookinfo.BookLastChapterInfo) && (bookinfo.BookLastChapterInfo.length() > 0)) {
            values.put("last_chapter_info", bookinfo.BookLastChapterInfo);
        }
        if ((null != bookinfo.BookLastChapterTime) && (bookinfo.BookLastChapterTime.length() > 0)) {
            values.put("last_chapter_up_time", bookinfo.BookLastChapterTime);
        }
        if ((null != bookinfo.BookState) && (bookinfo.BookState.length() > 0)) {
            values.put("book_state", bookinfo.BookState);
        }
        if (bookinfo.BookChapterCount > 0) {
            values.put("total_chapter", bookinfo.BookChapterCount);
        }
        if (bookinfo.BookLength > 0) {
            values.put("book_length", bookinfo.BookLength);
        }
        if (bookinfo.BookValid > 0) {
            values.put("book_valid", bookinfo.BookValid);
        }

        // The result is ignored. A missing book_id simply changes nothing.
        updateData("book", values, strBuilder.toString(), null);
    }

    /**
     * 更新章节的最后更新信息列表
     *
     * @param bookinfo 书籍信息
     */
    public void updateRecentLastList(Book.BookInfo bookinfo) {
        // Same column set as updateRecentLast but without a broadcast, so a loop over many books
        // does not send one intent per row.
        if (null == bookinfo) {
            return;
        }

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, bookinfo.BookID);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return;
        }

        ContentValues values = new ContentValues();

        if (bookinfo.BookLastChapterID > 0) {
            values.put("last_chapter_id", bookinfo.BookLastChapterID);
        }
        if ((null != bookinfo.BookLastChapterName) && (bookinfo.BookLastChapterName.length() > 0)) {
            values.put("last_chapter_name", bookinfo.BookLastChapterName);
        }
        if ((null != bookinfo.BookLastChapterInfo) && (bookinfo.BookLastChapterInfo.length() > 0)) {
            values.put("last_chapter_info", bookinfo.BookLastChapterInfo);
        }
        if ((null != bookinfo.BookLastChapterTime) && (bookinfo.BookLastChapterTime.length() > 0)) {
            values.put("last_chapter_up_time", bookinfo.BookLastChapterTime);
        }
        if ((null != bookinfo.BookState) && (bookinfo.BookState.length() > 0)) {
            values.put("book_state", bookinfo.BookState);
        }
        if (bookinfo.BookChapterCount > 0) {
            values.put("total_chapter", bookinfo.BookChapterCount);
        }
        if (bookinfo.BookLength > 0) {
            values.put("book_length", bookinfo.BookLength);
        }
        if (bookinfo.BookValid > 0) {
            values.put("book_valid", bookinfo.BookValid);
        }

        updateData("book", values, strBuilder.toString(), null);
    }

    /**
     * 获取阅读信息
     *
     * @param id 要获取阅读信息的书籍 ID
     * @return 阅读信息，不存在时返回 null
     */
    public Book.ReadRecent getRecent(int id) {
        // id 0 is rejected, but negative ids are accepted, since local cards are read through here
        // as well.
        if (id == 0) {
            return null;
        }

        Book.ReadRecent pRecent = null;

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, id);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return null;
        }

        Cursor cursor = null;
        try {
            // The index reads below follow the column order of Book.recentColumns. Inserting a
            // column there shifts every later index here.
            cursor = getData("book", Book.recentColumns, strBuilder.toString(), null, null);
            if ((null != cursor) && cursor.moveToFirst()) {
                // ReadRecent is an inner class, so a throwaway Book instance is created only to
                // serve as its enclosing object.
                pRecent = (new Book()).new ReadRecent();
                pRecent.ID = cursor.getInt(0);
                pRecent.BookID = cursor.getInt(1);
                pRecent.BookName = cursor.getString(2);
                pRecent.ClassID = cursor.getInt(3);
                pRecent.ClassName = cursor.getString(4);
                pRecent.AuthorName = cursor.getString(5);
                pRecent.BookInfo = cursor.getString(6);
                pRecent.FirstChapterID = cursor.getInt(7);
                pRecent.LastChapterID = cursor.getInt(8);
                pRecent.LastChapterName = cursor.getString(9);
                pRecent.LastChapterUpTime = cursor.getString(10);
                // last_read_time holds System.currentTimeMillis, so it is read with getLong. An
                // int would overflow.
                pRecent.LastReadTime = cursor.getLong(11);
                pRecent.ReadPosition = cursor.getInt(12);
                pRecent.BookState = cursor.getString(13);
                pRecent.CurrentChapter = cursor.getInt(14);
                pRecent.CurrentChpaterID = cursor.getInt(15);
                pRecent.TotalChapter = cursor.getInt(16);
                pRecent.PageCount = cursor.getInt(17);
                pRecent.PreviousChapterID = cursor.getInt(18);
                pRecent.NextChapterID = cursor.getInt(19);
                pRecent.ChapterValid = cursor.getInt(20);
                pRecent.CurrentChapterUrl = cursor.getString(21);
                pRecent.CurrentChapterName = cursor.getString(22);
                pRecent.CoverLink = cursor.getString(23);
                pRecent.isCard = cursor.getInt(24);
                // getBlob returns null when the icon column is NULL, which is the default for rows
                // that never got an icon.
                pRecent.Icon = cursor.getBlob(25);
                pRecent.BookLength = cursor.getLong(26);
                pRecent.Complete = cursor.getInt(27);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return pRecent;
    }

    /**
     * 查询是否阅读过
     *
     * @param id 书籍 id
     * @return 读过返回 true，否则返回 false
     */
    public boolean isReadBook(int id) {
        // Only positive ids are checked, so local cards with negative ids always report false
        // here.
        if (id <= 0) {
            return false;
        }

        boolean ret = false;
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, id);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return false;
        }

        // For id 7 the clause becomes "book_id = 7 and last_read_time>0". A row that exists but
        // was never opened, or was reset by deleteCardBook, does not count.
        strBuilder.append(" and last_read_time").append(">0");
        Cursor cursor = null;
        try {
            cursor = getData("book", new String[]{"_id"}, strBuilder.toString(), null, null);
            if ((null != cursor) && (cursor.getCount() > 0)) {
                ret = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * 查询书籍的目录数量
     *
     * @param id 书籍 id
     * @return 目录数量
     */
    public int getDirPageCount(int id) {
        // The value returned is the book's total_chapter column. It is 0 for a non-positive id, a
        // missing row, or a chapter count that was never stored.
        if (id <= 0) {
            return 0;
        }

        int totalpage = 0;

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, id);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return 0;
        }

        Cursor cursor = null;
        try {
            cursor = getData("book", new String[]{"total_chapter"}, strBuilder.toString(), null, null);
            if ((null != cursor) && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    totalpage = cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return totalpage;
    }

    /**
     * 删除书籍记录
     *
     * @param id 书籍 id
     * @return 删除成功返回 true，否则返回 false
     */
    public boolean deleteBook(int id) {
        // Only 0 is rejected, so both online books and negative-id cards can be deleted.
        if (id == 0) {
            return false;
        }

        boolean ret = false;

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, id);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return false;
        }

        // The result reflects the book table only. The bookdown rows for the same id are deleted
        // whether or not a book row existed.
        if (deleteData("book", strBuilder.toString(), null) > 0) {
            ret = true;
        }
        deleteData("bookdown", strBuilder.toString(), null);

        return ret;
    }

    /**
     * 删除书籍卡片
     *
     * @param id   书籍 id
     * @param path 书籍卡片路径
     * @return 删除成功返回 true，否则返回 false
     */
    public boolean deleteCardBook(int id, String path) {
        // The book row is not deleted. Its reading fields are zeroed, so isReadBook and
        // addBook(String) treat it as unread, and onUpgrade's last_read_time < 1 prune would later
        // remove it.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, id);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("last_read_time", 0);
        values.put("read_position", 0);
        values.put("current_chapter", 0);

        boolean ret = false;
        int count = updateData("book", values, strBuilder.toString(), null);
        // For a local card with a path, the bookadd flag is cleared on every cardbook row with
        // that path's hash, in any filetype.
        if (id < 0) {
            if ((null != path) && (path.length() > 0)) {
                setCardBookRemove(path, 0);
            }
        }
        // The return value reports only whether the book row was reset. The cardbook change is not
        // reflected.
        if (count > 0) {
            ret = true;
        }

        return ret;
    }

    /**
     * 更新书籍图标
     *
     * @param id   书籍 id
     * @param buff 图标
     */
    public void updateIcon(int id, byte[] buff) {
        // id 0 or a null buffer is ignored. Negative card ids are allowed.
        if ((id == 0) || (null == buff)) {
            return;
        }

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, id);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("icon", buff);
        updateData("book", values, strBuilder.toString(), null);
    }

    /**
     * 获取书籍图标
     *
     * @param id 书籍 id
     * @return 书籍图标
     */
    public byte[] getIcon(int id) {
        // Returns null for id 0, for a missing row, or for a row whose icon is NULL.
        if (id == 0) {
            return null;
        }

        byte[] buff = null;
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, id);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = getData("book", new String[]{"icon"}, strBuilder.toString(), null, null);
            if ((null != cursor) && cursor.moveToFirst()) {
                buff = cursor.getBlob(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return buff;
    }

    /**
     * 标记章节已下载
     *
     * @param bookid    书籍 id
     * @param chapterid 章节的 id
     * @return 始终返回 false
     */
    public boolean setDown(int bookid, int chapterid) {
        // For book 12, chapter 40 the clause becomes "book_id = 12 and chapter_id=40". The same
        // string keys the update below.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, bookid);
        strBuilder.append(" and chapter_id").append("=");
        DatabaseUtils.appendValueToSql(strBuilder, chapterid);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return false;
        }

        boolean ret = false;
        Cursor cursor = null;
        try {
            cursor = getData("bookdown", new String[]{"down"}, strBuilder.toString(), null, null);
            // There are three cases. An existing row with down 0 is set to 1, an existing row with
            // any other value is left alone, and a missing row is inserted with down 1.
            if ((null != cursor) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                int iDown = cursor.getInt(0);
                if (iDown == 0) {
                    ContentValues values = new ContentValues();
                    values.put("down", 1);
                    updateData("bookdown", values, strBuilder.toString(), null);
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("book_id", bookid);
                values.put("chapter_id", chapterid);
                values.put("down", 1);
                // values is never empty here, so the nullColumnHack argument has no effect.
                insertData("bookdown", "chapter_id", values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * 标记书籍已完结
     *
     * @param bookid 书籍 id
     */
    public void updateComplete(int bookid) {
        // Only positive ids are marked. Nothing in this class sets complete back to 0 except
        // onUpgrade's row deletion.
        if (bookid <= 0) {
            return;
        }

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, bookid);
        if ((null == strBuilder) || (strBuilder.length() == 0)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("complete", 1);
        updateData("book", values, strBuilder.toString(), null);
    }

    /**
     * 添加或修改网站图片颜色表
     *
     * @param colors 颜色数据
     */
    public void addSiteColor(Vector<Book.SiteColor> colors) {
        // Each entry is inserted or updated by site_id. Null entries are skipped, and an empty or
        // null vector does nothing.
        if ((null == colors) || (colors.size() <= 0)) {
            return;
        }

        int count = colors.size();
        for (int i = 0; i < count; ++i) {
            Book.SiteColor pColor = colors.get(i);
            if (pColor == null) {
                continue;
            }

            // Each site is keyed by its own clause, so one site_id keeps a single row across
            // calls.
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("site_id").append(" = ");
            DatabaseUtils.appendValueToSql(strBuilder, pColor.SiteID);

            ContentValues values = new ContentValues();
            values.put("site_id", pColor.SiteID);
            values.put("font", pColor.FontColor);
            values.put("color", pColor.FilterColor);

            Cursor cursor = null;
            try {
                cursor = getData("imgcolor", new String[]{"site_id"}, strBuilder.toString(), null, null);
                if ((null != cursor) && (cursor.getCount() > 0)) {
                    // An existing row is overwritten with the new font and colour; otherwise a row
                    // is inserted.
                    updateData("imgcolor", values, strBuilder.toString(), null);
                } else {
                    insertData("imgcolor", "site_id", values);
                }

                // The date update has no WHERE clause, so it stamps every imgcolor row. With
                // entries dated 5 and then 9, all rows end with 9, which lets getColorDate read
                // any single row as the table's date.
                values = new ContentValues();
                values.put("date", pColor.Date);
                updateData("imgcolor", values, null, null);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * 获取颜色最后保存日期
     *
     * @return 日期
     */
    public int getColorDate() {
        // Returns the date of the first row the query yields, or 0 when the table is empty.
        // addSiteColor keeps every row on the same date.
        int date = 0;

        Cursor cursor = null;
        try {
            cursor = getData("imgcolor", new String[]{"date"}, null, null, null);
            if ((null != cursor) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    date = cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return date;
    }

    /**
     * 获取网站图片颜色表
     *
     * @param siteid 网站 id
     * @return 网站图片颜色表
     */
    public Book.SiteColor getSiteColor(int siteid) {
        // Returns null when no row matches siteid. Otherwise it returns the first row's font and
        // colour strings.
        Cursor cursor = null;
        try {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("site_id").append(" = ");
            DatabaseUtils.appendValueToSql(strBuilder, siteid);
            cursor = getData("imgcolor", new String[]{"site_id", "font", "color"},
                    strBuilder.toString(), null, null);
            if ((null != cursor) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    Book.SiteColor pColor = (new Book()).new SiteColor();
                    pColor.SiteID = cursor.getInt(0);
                    pColor.FontColor = cursor.getString(1);
                    pColor.FilterColor = cursor.getString(2);

                    return pColor;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * 更新单个书籍的图片排列
     *
     * @param pImageBook 书籍图片排列
     */
    public void updateImgBook(Book.ImageBook pImageBook) {
        // A null record or a BookID below 1 is ignored. Otherwise the one row per book_id is
        // inserted or replaced.
        if ((pImageBook == null) || (pImageBook.BookID < 1)) {
            return;
        }

        Cursor cursor = null;
        try {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(DatabaseNounQuery[0]).append(" = ");
            DatabaseUtils.appendValueToSql(strBuilder, pImageBook.BookID);
            // The cursor is used only to test whether a row exists. values is built before the
            // choice because update and insert both need the same columns.
            cursor = getData("imgbook", new String[]{DatabaseNounQuery[0]}, strBuilder.toString(), null, null);

            ContentValues values = new ContentValues();
            values.put("book_id", pImageBook.BookID);
            values.put("serial", pImageBook.Serial);
            values.put("b_index", pImageBook.Index);
            values.put("r_height", pImageBook.Rheight);
            values.put("a_height", pImageBook.Aheight);
            values.put("width", pImageBook.Width);

            if ((null != cursor) && (cursor.getCount() > 0)) {
                updateData("imgbook", values, strBuilder.toString(), null);
            } else {
                insertData("imgbook", "book_id", values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 查询书籍的图片排列
     *
     * @param bookid 书籍 id
     * @return 书籍图片排列
     */
    public Book.ImageBook getImageBook(int bookid) {
        // Returns null when no layout is stored. Only the first matching row is read.
        Cursor cursor = null;
        try {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(DatabaseNounQuery[0]).append(" = ");
            DatabaseUtils.appendValueToSql(strBuilder, bookid);
            cursor = getData("imgbook", new String[]{"book_id", "serial", "b_index",
                    "r_height", "a_height", "width"}, strBuilder.toString(), null, null);
            if ((null != cursor) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    Book.ImageBook pImageBook = (new Book()).new ImageBook();
                    pImageBook.BookID = cursor.getInt(0);
                    pImageBook.Serial = cursor.getInt(1);
                    pImageBook.Index = cursor.getInt(2);
                    pImageBook.Rheight = cursor.getInt(3);
                    pImageBook.Aheight = cursor.getInt(4);
                    pImageBook.Width = cursor.getInt(5);

                    return pImageBook;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * 获取文件对应的书架卡片，不存在时添加
     *
     * @param file 文件
     * @return 卡片的阅读信息
     */
    public Book.ReadRecent getCardRecent(File file) {
        // A null or missing file gives null, before any hashing or lookup.
        if ((null == file) || (!file.exists())) {
            return null;
        }

        // The key is built from file.getPath(), the same way addBook and deleteBook(String) build
        // theirs, so rows created by any of them are found by the others.
        String strMD5 = md5.encodeMD5Hex(file.getPath());
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("last_chapter_name = ");
        DatabaseUtils.appendValueToSql(strBuilder, strMD5);

        Cursor cursor = null;
        try {
            cursor = getData("book", new String[]{DatabaseNounQuery[0]}, strBuilder.toString(), null, null);
            if ((null != cursor) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    // The existing card is returned through getRecent using its stored book_id.
                    // The finally block still closes this cursor after the return value is
                    // computed.
                    return getRecent(cursor.getInt(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The negative id is allocated as in addCardRecent. With a stored minimum of -4, the new
        // card gets -5.
        int id = 0;
        strBuilder = new StringBuilder();
        strBuilder.append(DatabaseNounQuery[0]).append(" < 0");
        try {
            cursor = getData("book", new String[]{"min(" + DatabaseNounQuery[0] + ") as " + DatabaseNounQuery[0]},
                    strBuilder.toString(), null, null);
            if ((null != cursor) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        id -= 1;

        ContentValues values = new ContentValues();
        values.put(DatabaseNounQuery[0], id);
        values.put("book_title", file.getName());
        // An empty file leaves book_length at its default of 0.
        if (file.length() > 0) {
            values.put("book_length", file.length());
        }
        if (null != file.getPath()) {
            values.put("cover_link", file.getPath());
        }
        values.put("iscard", 1);
        values.put("last_chapter_name", strMD5);

        // insertData gives the new row id, -1 on a SQLite failure or 0 after an exception. Only a
        // positive id leads to reading the row back.
        long ret = insertData("book", DatabaseNounQuery[0], values);
        if (ret > 0) {
            return getRecent(id);
        }

        return null;
    }

    /**
     * 向书架中添加卡片
     *
     * @param file     文件项
     * @param fileType 卡片类型
     * @return 添加成功返回 true，否则返回 false
     */
    public boolean addCardBook(CardBook.FileItem file, int fileType) {
        if (null == file) {
            return false;
        }

        String strMD5 = md5.encodeMD5Hex(file.getPath());
        StringBuilder strBuilder = new StringBuilder();
        // Duplicates are detected by path hash plus fileType, so the same path may be stored once
        // per file type.
        strBuilder.append("bookcode = ");
        DatabaseUtils.appendValueToSql(strBuilder, strMD5);
        strBuilder.append(" and filetype").append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, fileType);

        Cursor cursor = null;
        try {
            cursor = getData("cardbook", new String[]{"_id"}, strBuilder.toString(), null, null);
            if ((null != cursor) && (cursor.getCount() > 0)) {
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The stored values are copied from the item as given. bookadd comes from file.getAdd(),
        // so a new card is not necessarily marked as on the shelf.
        ContentValues values = new ContentValues();
        values.put("bookname", file.getName());
        values.put("bookpath", file.getPath());
        values.put("parentpath", file.getParent());
        values.put("bookcode", strMD5);
        values.put("booklength", file.getLength());
        values.put("bookflag", file.getFlag());
        values.put("lastmodify", file.getTime());
        values.put("bookadd", file.getAdd());
        values.put("filenum", file.getFileNum());
        values.put("filetype", file.getFileType());

        insertData("cardbook", "_id", values);

        // true means no duplicate was found. The insert result itself is not checked.
        return true;
    }

    /**
     * 根据 id 删除卡片
     *
     * @param id 卡片 id
     * @return 删除成功返回 true，否则返回 false
     */
    public boolean deleteCard(int id) {
        // The row is removed by its cardbook _id. Any book row for the same file is left in place.
        if (id <= 0) {
            return false;
        }

        boolean ret = false;

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("_id").append(" = ");
        DatabaseUtils.appendValueToSql(strBuilder, id);
        if (!((null == strBuilder) || (strBuilder.length() == 0))) {
            if (deleteData("cardbook", strBuilder.toString(), null) > 0) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * 卡片添加到书架中和删除
     *
     * @param fileItem   文件项
     * @param bRemoveAdd 添加到书架中和删除标记
     */
    public void setCardBookCheck(CardBook.FileItem fileItem, boolean bRemoveAdd) {
        // Both branches run the same steps. The first is taken for items with a positive ID; the
        // second for items without one, provided the path is not null.
        if (fileItem.getID() > 0) {
            String strMD5 = md5.encodeMD5Hex(fileItem.getPath());
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("bookcode = ");
            DatabaseUtils.appendValueToSql(strBuilder, strMD5);
            // The bookadd update matches on bookcode alone, so every cardbook row for this path
            // changes, whatever its filetype.
            if (!((null == strBuilder) || (strBuilder.length() == 0))) {
                ContentValues values = new ContentValues();
                values.put("bookadd", bRemoveAdd ? 1 : 0);
                updateData("cardbook", values, strBuilder.toString(), null);

                // Adding goes through addBook, which creates a negative-id book row or refreshes
                // its read time. Removing deletes the book rows for this path, reading progress
                // included.
                if (bRemoveAdd) {
                    addBook(fileItem.getName(), fileItem.getPath(), fileItem.getLength());
                } else {
                    deleteBook(fileItem.getPath());
                }

                // The broadcast is sent whether or not any row actually changed.
                Intent intent = new Intent("com.book.ui.update");
                mContext.sendBroadcast(intent);
            }
        } else {
            // An item with no positive ID and a null path falls through, with no update and no
            // broadcast.
            if (null != fileItem.getPath()) {
                String strMD5 = md5.encodeMD5Hex(fileItem.getPath());
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("bookcode = ");
                DatabaseUtils.appendValueToSql(strBuilder, strMD5);

                ContentValues values = new ContentValues();
                values.put("bookadd", bRemoveAdd ? 1 : 0);
                updateData("cardbook", values, strBuilder.toString(), null);

                if (bRemoveAdd) {
                    addBook(fileItem.getName(), fileItem.getPath(), fileItem.getLength());
                } else {
                    deleteBook(fileItem.getPath());
                }

                Intent intent = new Intent("com.book.ui.update");
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * 添加书籍到数据库
     *
     * @param title 书籍名字
     * @param path  书籍路径
     * @param len   书籍大小
     * @return 书籍 id
     */
    public int addBook(String title, String path, long len) {
        // Returns the negative book_id of the card for path. It reuses the existing row when one
        // is found and creates one otherwise.
        int id = 0;
        String strMD5 = md5.encodeMD5Hex(path);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("last_chapter_name = ");
        DatabaseUtils.appendValueToSql(strBuilder, strMD5);

        Cursor cursor = null;
        try {
            cursor = getData("book", new String[]{DatabaseNounQuery[0]}, strBuilder.toString(), null, null);
            // An existing row's book_id is read back. If no row is found, id stays 0 and the else
            // branch creates one.
            if ((null != cursor) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A known card only gets last_read_time set to now, which marks it as read for
        // isReadBook-style checks.
        if (id < 0) {
            StringBuilder whereCondition = new StringBuilder();
            whereCondition.append(DatabaseNounQuery[0]).append(" = ");
            DatabaseUtils.appendValueToSql(whereCondition, id);

            ContentValues values = new ContentValues();
            values.put("last_read_time", System.currentTimeMillis());
            updateData("book", values, whereCondition.toString(), null);
        } else {
            // Example: with a stored minimum of -3, the new row is inserted with book_id -4, and
            // -4 is returned.
            strBuilder = new StringBuilder();
            strBuilder.append(DatabaseNounQuery[0]).append(" < 0");
            try {
                cursor = getData("book", new String[]{"min(" + DatabaseNounQuery[0] + ") as " + DatabaseNounQuery[0]},
                        strBuilder.toString(), null, null);
                if ((null != cursor) && (cursor.getCount() > 0)) {
                    if (cursor.moveToFirst()) {
                        id = cursor.getInt(0);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            id -= 1;

            ContentValues values = new ContentValues();
            values.put(DatabaseNounQuery[0], id);
            values.put("book_title", title);
            values.put("book_length", len);
            values.put("cover_link", path);
            values.put("last_read_time", System.currentTimeMillis());
            values.put("iscard", 1);
            values.put("last_chapter_name", strMD5);

            // The insert result is not checked, so the new id is returned even if the row was not
            // written.
            insertData("book", DatabaseNounQuery[0], values);
        }

        return id;
    }

    /**
     * 删除book表中的书籍
     *
     * @param path 书籍路径
     */
    void deleteBook(String path) {
        // All book rows whose last_chapter_name equals this path's hash are removed. bookdown rows
        // are not touched.
        String strMD5 = md5.encodeMD5Hex(path);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("last_chapter_name = ");
        DatabaseUtils.appendValueToSql(strBuilder, strMD5);
        deleteData("book", strBuilder.toString(), null);
    }

    /**
     * 查询该路径的书籍是否已阅读过
     *
     * @param path 卡片路径
     * @return 存在返回 1，否则返回 0
     */
    public int addBook(String path) {
        // This method only queries and adds nothing. It returns 1 when a book row for this path
        // exists and has been read, that is with last_read_time > 0, and 0 otherwise.
        String strMD5 = md5.encodeMD5Hex(path);
        StringBuilder whereCondition = new StringBuilder();
        whereCondition.append("last_read_time > 0 and last_chapter_name = ");
        DatabaseUtils.appendValueToSql(whereCondition, strMD5);

        Cursor cursor = null;
        try {
            cursor = getData("book", new String[]{DatabaseNounQuery[0]}, whereCondition.toString(), null, null);
            if ((null != cursor) && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    return 1;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * 设置卡片的书架添加标记
     *
     * @param path      卡片路径
     * @param RemoveAdd 书架添加标记
     */
    void setCardBookRemove(String path, int RemoveAdd) {
        // Sets bookadd to RemoveAdd on every cardbook row whose bookcode matches the path's hash.
        // deleteCardBook calls it with 0.
        String strMD5 = md5.encodeMD5Hex(path);

        StringBuilder whereCondition = new StringBuilder();
        whereCondition.append("bookcode = ");
        DatabaseUtils.appendValueToSql(whereCondition, strMD5);

        if ((null == whereCondition) || (whereCondition.length() == 0)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("bookadd", RemoveAdd);

        updateData("cardbook", values, whereCondition.toString(), null);
    }

    /**
     * 本类用于创建（打开）数据库
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Kept so that onUpgrade, which receives only the database, can reach Setting.
         */
        private Context mCTX = null;

        public DatabaseHelper(Context context) {
            // The file name and DATABASE_VERSION decide whether onCreate, onUpgrade or neither
            // runs when the database is first opened.
            super(context, sDatabaseName, null, DATABASE_VERSION);
            mCTX = context;
        }

        /**
         * Runs only when the database file does not yet exist. The LONG columns get NUMERIC
         * affinity in SQLite, which still stores whole millisecond values as integers.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // book
            db.execSQL("CREATE TABLE book (_id INTEGER PRIMARY KEY,"
                    + "book_id INTEGER DEFAULT 0,"
                    + "book_title TEXT DEFAULT '',"
                    + "class_id INTEGER DEFAULT 0,"
                    + "class_name TEXT DEFAULT '',"
                    + "author_name TEXT DEFAULT '',"
                    + "short_info TEXT DEFAULT '',"
                    + "first_chapter_id INTEGER DEFAULT 0,"
                    + "last_chapter_id INTEGER DEFAULT 0,"
                    + "last_chapter_name TEXT DEFAULT '',"
                    + "last_chapter_info TEXT DEFAULT '',"
                    + "last_chapter_up_time TEXT DEFAULT '',"
                    + "last_read_time LONG DEFAULT 0,"
                    + "read_position INTEGER DEFAULT 0,"
                    + "book_state TEXT DEFAULT '',"
                    + "book_length LONG DEFAULT 0,"
                    + "book_valid INTEGER DEFAULT 0,"
                    + "current_chapter INTEGER DEFAULT 0,"
                    + "current_chapter_id INTEGER DEFAULT 0,"
                    + "total_chapter INTEGER DEFAULT 0,"
                    + "total_page INTEGER DEFAULT 0,"
                    + "previous_id INTEGER DEFAULT 0,"
                    + "next_id INTEGER DEFAULT 0,"
                    + "chapter_valid INTEGER DEFAULT 0,"
                    + "chapter_url TEXT DEFAULT '',"
                    + "current_chapter_name TEXT DEFAULT '',"
                    + "cover_link TEXT DEFAULT '',"
                    + "iscard INTEGER DEFAULT 0,"
                    + "icon BLOB DEFAULT NULL,"
                    + "complete INTEGER DEFAULT 0);");

            // 书籍下载状态
            db.execSQL("CREATE TABLE bookdown (_id INTEGER PRIMARY KEY,"
                    + "book_id INTEGER DEFAULT 0,"
                    + "chapter_id INTEGER DEFAULT 0,"
                    + "down INTEGER DEFAULT 0);");

            // 图片文章背景分配
            db.execSQL("CREATE TABLE imgbook (_id INTEGER PRIMARY KEY,"
                    + "book_id INTEGER DEFAULT 0,"
                    + "serial INTEGER DEFAULT 0,"
                    + "b_index INTEGER DEFAULT 0,"
                    + "r_height INTEGER DEFAULT 0,"
                    + "a_height INTEGER DEFAULT 0,"
                    + "width INTEGER DEFAULT 0);");

            // 网站颜色表
            db.execSQL("CREATE TABLE imgcolor (_id INTEGER PRIMARY KEY,"
                    + "site_id INTEGER DEFAULT 0,"
                    + "font TEXT DEFAULT '',"
                    + "color TEXT DEFAULT '',"
                    + "date INTEGER DEFAULT 0);");

            // 文件卡片记录
            db.execSQL("CREATE TABLE cardbook (_id INTEGER PRIMARY KEY,"
                    + "bookname TEXT DEFAULT '',"
                    + "bookpath TEXT DEFAULT '',"
                    + "parentpath TEXT DEFAULT '',"
                    + "bookcode TEXT DEFAULT '',"
                    + "booklength INTEGER DEFAULT 0,"
                    + "bookflag INTEGER DEFAULT 0,"
                    + "bookadd INTEGER DEFAULT 0,"
                    + "filenum INTEGER DEFAULT 0,"
                    + "filetype INTEGER DEFAULT 0,"
                    + "lastmodify LONG DEFAULT 0);");
        }

        /**
         * The same steps run for every upgrade, whatever oldVersion is. Only imgbook, imgcolor and
         * cardbook are rebuilt; book and bookdown keep their existing schema, so a column added to
         * book in onCreate would not exist on upgraded databases.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Setting's clearFirstFileSearch is called first, before the cardbook table is dropped
            // and recreated empty.
            Setting.getInstance(mCTX).clearFirstFileSearch();
            db.execSQL("DROP TABLE IF EXISTS " + "imgbook");
            db.execSQL("DROP TABLE IF EXISTS " + "imgcolor");
            db.execSQL("DROP TABLE IF EXISTS " + "cardbook");

            // 图片文章背景分配
            db.execSQL("CREATE TABLE imgbook (_id INTEGER PRIMARY KEY,"
                    + "book_id INTEGER DEFAULT 0,"
                    + "serial INTEGER DEFAULT 0,"
                    + "b_index INTEGER DEFAULT 0,"
                    + "r_height INTEGER DEFAULT 0,"
                    + "a_height INTEGER DEFAULT 0,"
                    + "width INTEGER DEFAULT 0);");

            // 网站颜色表
            db.execSQL("CREATE TABLE imgcolor (_id INTEGER PRIMARY KEY,"
                    + "site_id INTEGER DEFAULT 0,"
                    + "font TEXT DEFAULT '',"
                    + "color TEXT DEFAULT '',"
                    + "date INTEGER DEFAULT 0);");

            // 文件卡片记录
            db.execSQL("CREATE TABLE cardbook (_id INTEGER PRIMARY KEY,"
                    + "bookname TEXT DEFAULT '',"
                    + "bookpath TEXT DEFAULT '',"
                    + "parentpath TEXT DEFAULT '',"
                    + "bookcode TEXT DEFAULT '',"
                    + "booklength INTEGER DEFAULT 0,"
                    + "bookflag INTEGER DEFAULT 0,"
                    + "bookadd INTEGER DEFAULT 0,"
                    + "filenum INTEGER DEFAULT 0,"
                    + "filetype INTEGER DEFAULT 0,"
                    + "lastmodify LONG DEFAULT 0);");

            // Non-card rows lose their stored icons. Card rows, with iscard 1, keep theirs.
            db.execSQL("update book set icon=null where iscard = 0");

            // This removes every row never stamped with a read time. That includes books inserted
            // by addRecent but never opened, and cards reset to 0 by deleteCardBook.
            db.execSQL("delete from book where last_read_time < 1");
        }
    }
}
