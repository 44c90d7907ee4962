/*
 * Shows a book one page at a time, from a network chapter when the book id is above 0, from a file
 * named by the launching intent's data when it is 0, or from a stored local-file record when it is
 * negative. loadChapterData shows a cancelable progress dialog and runs initData on a background
 * thread. initData fills mReadRecent and posts a result message to mHandler, which renders through
 * BookPageFactory into two full-screen bitmaps that SlideWidget animates between. Touches and keys
 * turn pages, and reaching the first or last page posts MSG_DATA_PREV or MSG_DATA_NEXT to load the
 * adjacent chapter. mReadRecent and the onCancel flag are shared between the loader thread and the
 * UI thread, and onResume/onPause pair the broadcast receiver with the screen wake lock.
 */
package com.book.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.book.data.Book;
import com.book.data.Book.Chapter;
import com.book.data.Book.ReadRecent;
import com.book.data.DataProvider;
import com.book.set.Setting;
import com.book.sys.BookPageFactory;
import com.book.sys.CirView;
import com.book.sys.LightText;
import com.book.sys.SlideWidget;
import com.book.util.Data;
import com.book.util.FileUtil;
import com.book.util.UMDFile;
import com.book.util.UncaughtExceptionHandler;
import com.book.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class Page extends baseActivity implements OnClickListener {

    /**
     * What codes handled by mHandler. After a successful load the chain runs MSG_DATA_INIT (or
     * MSG_DATA_LOAD directly for plain-text files), then MSG_DATA_LOAD, which always posts
     * MSG_DATA_UPDATE1, which posts MSG_DATA_DOWN.
     */
    private static final int MSG_DATA_INIT = 1;
    private static final int MSG_DATA_LOAD = 2;
    private static final int MSG_DATA_UPDATE = 3;
    public static final int MSG_DATA_ERROR = 4;
    private static final int MSG_DATA_PREV = 5;
    private static final int MSG_DATA_NEXT = 6;
    private static final int MSG_DATA_DOWN = 7;
    private static final int MSG_DATA_COMPLETE = 8;
    private static final int MSG_SET_SCREEN_LIGHT = 10;
    public static final int MSG_LOAD_IMAGE = 11;
    public static final int MSG_SHOW_IMAGE = 12;
    public static final int MSG_SHOW_IMG_PREV = 13;
    public static final int MSG_SHOW_IMG_NEXT = 14;
    public static final int MSG_SHOW_IMG_VIP = 15;
    private static final int MSG_DOWN_NOVEL_WIFI = 16;
    public static final int MSG_DRAW_NOT_BG = 17;
    private static final int MSG_WAKE_TIME_COUNT = 18;
    private static final int MSG_DOWN_CACHE = 200;
    private static final int MSG_DOWN_STOP = 201;
    private static final int MSG_DATA_UPDATE1 = 301;
    private static final int MSG_ERROR_FIRST = 401;
    private static final int MSG_ERROR_LAST = 402;
    public static final int MSG_ERROR_VIP = 403;
    private static final int MSG_LOCAL_ERROR = 404;
    public static final int MSG_ERROR_VIP1 = 405;
    /**
     * These three codes replay a synthetic page-turn gesture held in a Hodler. MSG_PAGE_1 feeds
     * the event and lets setEvent turn it into a MOVE. MSG_PAGE_2 feeds that MOVE and then posts
     * MSG_PAGE_3, which feeds the same event as ACTION_UP. Each step is posted 1 ms after the one
     * before it.
     */
    private static final int MSG_PAGE_1 = 101;
    private static final int MSG_PAGE_2 = 102;
    private static final int MSG_PAGE_3 = 103;
    private static final int MSG_HELP_CLOSE = 500;
    private static final int MSG_LIGHT_CLOSE = 600;

    // 屏幕属性
    private int mScreenWidth;
    /**
     * Both sizes come from the default display in onCreate. They size the two page bitmaps and
     * place the central brightness zone in dispatchTouchEvent.
     */
    private int mScreenHeight;

    private View mMenuBack;
    private View mSkinDialog;
    private ViewFlipper mViewFlipper;
    private View mHelp;

    private Button mBtnBlackMode;
    private ImageButton mBtnSeeMode;
    private ImageButton mBtnZoomIn;
    private ImageButton mBtnZoomOut;
    private TextView mBtnPrevChapter;
    private TextView mBtnNextChapter;
    private TextView mBtnJumpChapter;
    private ImageButton mWebPage;
    private CirView mCirView;
    private SlideWidget mPageWidget;

    private View mScreenLightMain;
    private View mScreenLightView;
    private LightText mScreenLightText;

    /**
     * Each canvas wraps the bitmap of the same prefix. pagefactory draws the visible page into
     * mCurPageCanvas and the page being turned to into mNextPageCanvas, and mPageWidget shows them
     * after setBitmaps.
     */
    public Canvas mCurPageCanvas, mNextPageCanvas;
    public Bitmap mCurPageBitmap, mNextPageBitmap;

    public BookPageFactory pagefactory;

    /**
     * m_progressDialog covers chapter loads, and cancelling it sets onCancel. m_ImgDialog covers
     * image loading. closeDialog dismisses both.
     */
    private ProgressDialog m_progressDialog;
    private ProgressDialog m_ImgDialog;
    public Setting m_setting;

    public int mBookID;
    private int mChapterID;
    /**
     * mOldReadRecent is set by getChapterData to the same object as mReadRecent just before a
     * chapter switch. MSG_DATA_LOAD puts it back into mReadRecent when the load was cancelled.
     */
    private Book.ReadRecent mReadRecent;
    private Book.ReadRecent mOldReadRecent;
    private int lineSpace = 8;
    private int pointY;
    /**
     * True while the menu overlay mMenuBack is hidden. Touch and key handlers set it to false when
     * they open the menu and back to true when they close it.
     */
    private boolean mIsFullScreen = true;
    private UMDFile umdFile;
    /**
     * Set only by the progress dialog's cancel listener. Each checkpoint in initData and in the
     * handler that sees it true resets it to false and drops that step, so one cancel stops one
     * stage of the load.
     */
    private boolean onCancel = false;
    /**
     * dispatchTouchEvent and dispatchKeyEvent reset this to 0 on every event. MSG_WAKE_TIME_COUNT
     * reads it to decide whether the screen has been idle long enough to release the wake lock.
     */
    private int mTimeOutCount = 0;

    private WakeLock myWakeLock;
    private boolean myWakeLockToCreate;

    /**
     * Checks the request flag twice, once outside and once inside the lock on this, so concurrent
     * callers create and acquire at most one lock per request. The flag is cleared before the lock
     * is created. A SCREEN_BRIGHT_WAKE_LOCK keeps the screen on while it is held.
     */
    private final void createWakeLock() {
        if (myWakeLockToCreate) {
            synchronized (this) {
                if (myWakeLockToCreate) {
                    myWakeLockToCreate = false;
                    myWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                            "Page");
                    myWakeLock.acquire();
                }
            }
        }
    }

    /**
     * Turning on creates a lock only when none is held, so repeated onResume calls do not stack
     * acquisitions. Turning off releases the lock and clears the field, so the next call with true
     * builds a fresh one.
     */
    private final void switchWakeLock(boolean on) {
        if (on) {
            if (myWakeLock == null) {
                myWakeLockToCreate = true;
                createWakeLock();
            }
        } else {
            if (myWakeLock != null) {
                synchronized (this) {
                    if (myWakeLock != null) {
                        myWakeLock.release();
                        myWakeLock = null;
                    }
                }
            }
        }
    }

    /**
     * Listens for three actions, all registered in onResume. A battery change passes level and
     * scale to pagefactory; missing extras read as 0 and 100. The hint action posts
     * MSG_DATA_COMPLETE. A cache progress broadcast posts progress only for the book now open and
     * only when both counts are positive; any non-zero stop value goes to StopDownView.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                intLevel = intent.getIntExtra("level", 0);
                intScale = intent.getIntExtra("scale", 100);
                pagefactory.onBatteryInfoReceiver(intLevel, intScale);
            } else if ("com.book.ui.hint".equals(action)) {
                mHandler.sendEmptyMessage(MSG_DATA_COMPLETE);
            } else if ("com.book.ui.down_cache".equals(action)) {
                mDownTotal = intent.getIntExtra("total", 0);
                mDownCurrent = intent.getIntExtra("current", 0);
                int book_id = intent.getIntExtra("bookid", 0);
                // A missing extra reads as -1. That value is not 0, so it goes to StopDownView,
                // which sends nothing for it.
                int stopType = intent.getIntExtra("stop", -1);

                // stop == 0 继续下载
                // stop == 1 下载完成
                // stop == 2 下载失败
                if (stopType == 0) {
                    if (mBookID == book_id) {
                        if (mDownTotal > 0 && mDownCurrent > 0) {
                            mHandler.obtainMessage(MSG_DOWN_CACHE, mDownTotal, mDownCurrent).sendToTarget();
                        }
                    }
                } else {
                    StopDownView(stopType);
                }

            }
        }

    };

    /**
     * Turns stop code 1 or 2 into MSG_DOWN_STOP with the code boxed in obj; any other code sends
     * no message. The handler hides the progress circle in both cases and adds a failure toast
     * only for 2.
     */
    void StopDownView(int type) {
        Message msg = new Message();
        msg.what = MSG_DOWN_STOP;
        if (type == 1) {
            msg.obj = 1;
            mHandler.sendMessage(msg);
        } else if (type == 2) {
            msg.obj = 2;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Most recent battery values taken from the broadcast receiver.
     */
    private int intLevel, intScale;
    /**
     * Set by DownBook once the wifi caching toast has been scheduled, so that toast appears at
     * most once for each activity instance.
     */
    boolean isHint = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Created while the activity is being constructed, so it is bound to the main thread's looper.
     * Messages posted by initData on the loader thread are therefore handled where views may be
     * touched.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            boolean _isImage = false;
            switch (msg.what) {
            // Takes one of three outcomes. If the chapter has content, it records the chapter with
            // DataProvider.setDown and moves on to MSG_DATA_LOAD. If it is an image book
            // (BookState "1") with no content, it draws blank pages and shows the VIP hint.
            // Otherwise it closes the dialog and shows data error 1.
            case MSG_DATA_INIT:
                if (!onCancel) {
                    if (mReadRecent != null && mReadRecent.Content != null && mReadRecent.Content.length > 0) {
                        DataProvider.getInstance(Page.this).setDown(mBookID, mChapterID);
                        sendEmptyMessage(MSG_DATA_LOAD);
                    } else if (mReadRecent != null && mReadRecent.BookState != null && mReadRecent.BookState.equals("1")) {
                        // Clears both pages. It then gives the factory a single empty string
                        // together with the chapter index, book name and file type, so the widget
                        // has valid bitmaps to show behind the hint.
                        pagefactory.onDrawNull(mCurPageCanvas);
                        pagefactory.onDrawNull(mNextPageCanvas);
                        String[] nullStr = new String[1];
                        nullStr[0] = "";
                        pagefactory.readString(nullStr, 1, mReadRecent.CurrentChapter, mReadRecent.BookName, mReadRecent.FileType);
                        mPageWidget.setBitmaps();
                        setJumpText(mReadRecent);
                        sendEmptyMessage(MSG_ERROR_VIP);
                    } else {
                        if (m_progressDialog != null && m_progressDialog.isShowing()) {
                            try {
                                m_progressDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        showError(1);
                        setJumpText(mReadRecent);
                    }
                } else {
                    // The load was cancelled before this message arrived, so only the flag is
                    // consumed and nothing is drawn.
                    if (onCancel) {
                        onCancel = false;
                    }
                }
                break;
            case MSG_DATA_ERROR:
                if (m_progressDialog != null && m_progressDialog.isShowing()) {
                    try {
                        m_progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                showError(2);
                break;
            case MSG_DATA_LOAD:
                // Image content is chosen by BookState "1". For image books the progress dialog is
                // left open here; closeDialog in MSG_SHOW_IMAGE, MSG_DRAW_NOT_BG or MSG_ERROR_VIP
                // closes it later.
                if (mReadRecent != null && mReadRecent.BookState != null) {
                    _isImage = mReadRecent.BookState.equals("1");
                }

                if (!onCancel) {
                    setJumpText(mReadRecent);
                    setNovelContent(_isImage);
                    if (!_isImage) {
                        if (m_progressDialog != null && m_progressDialog.isShowing()) {
                            try {
                                m_progressDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    // A cancelled chapter switch restores the record saved by getChapterData and
                    // redraws it, so the reader keeps its previous chapter on screen.
                    if (onCancel) {
                        mReadRecent = mOldReadRecent;
                        if (mReadRecent != null && mReadRecent.Content != null && mReadRecent.Content.length > 0) {
                            setJumpText(mReadRecent);
                        }
                        setNovelContent(_isImage);
                        onCancel = false;
                    }
                }
                // Posted on both paths, so every load ends by saving the record and then running
                // DownBook through MSG_DATA_DOWN.
                sendEmptyMessage(MSG_DATA_UPDATE1);
                break;
            // Posted by updatePosition after each page position change. It saves the record
            // through DataProvider on the UI thread.
            case MSG_DATA_UPDATE:
                if (!onCancel) {
                    DataProvider.getInstance(Page.this).updateRecent(mReadRecent);
                } else {
                    if (onCancel) {
                        onCancel = false;
                    }
                }
                break;
            case MSG_DATA_UPDATE1:
                if (!onCancel) {
                    DataProvider.getInstance(Page.this).updateRecent(mReadRecent);
                } else {
                    if (onCancel) {
                        onCancel = false;
                    }
                }
                sendEmptyMessage(MSG_DATA_DOWN);
                break;
            case MSG_DATA_DOWN:
                DownBook();
                break;
            case MSG_DATA_NEXT:
                doNextChapter();
                break;
            case MSG_DATA_PREV:
                doPrevChapter();
                break;
            case MSG_DATA_COMPLETE:
                Toast.makeText(Page.this, "缓存完成，已进入离线阅读模式", Toast.LENGTH_SHORT).show();
                mCirView.setVisibility(View.GONE);
                break;
            case MSG_DOWN_CACHE:
                mCirView.setProgress(msg.arg1, msg.arg2);
                break;
            case MSG_DOWN_STOP:
                // obj holds the boxed Integer set in StopDownView; parsing its text gives back 1
                // (finished) or 2 (failed).
                if (Integer.parseInt(msg.obj.toString()) == 2) {
                    Toast.makeText(Page.this, "缓存失败，请检查网络是否正确", Toast.LENGTH_SHORT).show();
                }
                mCirView.setVisibility(View.GONE);
                break;
            case MSG_DOWN_NOVEL_WIFI:
                Toast.makeText(Page.this, "wifi浏览模式，内容缓存中..", Toast.LENGTH_LONG).show();
                mCirView.setVisibility(View.VISIBLE);
                break;
            // Closes any dialog, clears the widget's first flag and asks for a redraw.
            // postInvalidate is used here, which Android accepts from any thread.
            case MSG_DRAW_NOT_BG:
                closeDialog();
                mPageWidget.setFirst(false);
                mPageWidget.postInvalidate();
                break;
            case MSG_LOAD_IMAGE:
                pagefactory.onDrawImage();
                break;
            case MSG_SET_SCREEN_LIGHT:
                Util.setBrightness(Page.this, m_setting.getLightBright());
                break;

            case MSG_SHOW_IMAGE:
                // mNextPageBitmap is null after recycle(), so a message that arrives after finish
                // or onDestroy does nothing.
                if (mNextPageBitmap != null) {
                    mPageWidget.setFirst(false);
                    mPageWidget.setImageBitmaps();
                    closeDialog();
                }
                break;
            case MSG_SHOW_IMG_PREV:
                showImageLoadDialog("正在努力加载上一张图片..");
                break;
            case MSG_SHOW_IMG_NEXT:
                showImageLoadDialog("正在努力加载下一张图片..");
                break;
            case MSG_SHOW_IMG_VIP:
                closeDialog();
                showImageLoadDialog("图片格式内容，正在努力加载中..");
                break;
            case MSG_ERROR_FIRST:
                showError(3);
                break;
            case MSG_ERROR_LAST:
                // Calls FileUtil.deleteChapter for the current chapter only when both ids are
                // positive, then shows last-page error 4. MSG_ERROR_VIP1 below calls it without
                // the id checks.
                if (mReadRecent != null && mReadRecent.BookID > 0 && mReadRecent.CurrentChpaterID > 0) {
                    FileUtil.deleteChapter(mReadRecent.BookID, mReadRecent.CurrentChpaterID);
                }
                showError(4);
                break;

            case MSG_ERROR_VIP:
                closeDialog();
                showError(7);
                break;

            case MSG_LOCAL_ERROR:
                if (m_progressDialog != null && m_progressDialog.isShowing()) {
                    try {
                        m_progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                Toast.makeText(Page.this, "读取本地文件失败", Toast.LENGTH_SHORT).show();
                break;
            case MSG_ERROR_VIP1:
                closeDialog();
                if (mReadRecent != null) {
                    FileUtil.deleteChapter(mReadRecent.BookID, mReadRecent.CurrentChpaterID);
                }

                showError(8);
                break;
            case MSG_HELP_CLOSE:
                findViewById(R.id.update).setVisibility(View.GONE);
                break;
            case MSG_PAGE_1:
                Hodler h1 = (Hodler) msg.obj;
                doNext(h1.ev);
                setEvent(h1);
                break;
            case MSG_PAGE_2:
                Hodler h = (Hodler) msg.obj;
                doNext(h.ev);
                // The 1 ms delay lets the current gesture step finish before the next one is fed
                // to the widget.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PAGE_3, h), 1);
                break;
            case MSG_PAGE_3:
                Hodler h3 = (Hodler) msg.obj;
                h3.ev.setAction(MotionEvent.ACTION_UP);
                doNext(h3.ev);
                break;
            case MSG_LIGHT_CLOSE:
                m_setting.writeLightBright(mOld_Bright);
                mScreenLightMain.setVisibility(View.INVISIBLE);
                break;
            // First posted 500 ms after onCreate. When the count is 300000 or less, it sets the
            // count to 300001 and checks again 5 minutes later; touch or key input in the meantime
            // resets the count to 0. Trace: check at 0.5 s sets 300001, a tap at 100 s resets it
            // to 0, the check at 300.5 s sets 300001 again, and with no input the check at 600.5 s
            // releases the lock. After a release no further check is posted.
            case MSG_WAKE_TIME_COUNT:
                if (mTimeOutCount > (1000 * 60 * 5)) {
                    switchWakeLock(false);
                } else {
                    mTimeOutCount = 1000 * 60 * 5 + 1;
                    sendEmptyMessageDelayed(MSG_WAKE_TIME_COUNT, 1000 * 60 * 5);
                }
                break;
            }
        }
    };

    /**
     * Every caller in this class runs on the UI thread, which ProgressDialog.show requires. The
     * dialog is indeterminate and cancelable, and cancelling only sets onCancel; initData still
     * runs to its next checkpoint on a pooled background thread.
     */
    void loadChapterData(final int bookid, final int chapterid, final boolean readNew, final boolean umd, final long position) {
        onCancel = false;
        m_progressDialog = ProgressDialog.show(this, "", "加载数据，请稍候...", true, true);
        m_progressDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancel = true;
            }
        });
        (new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                initData(bookid, chapterid, readNew, umd, position);
                return null;
            }
        }).execute();
    }

    /**
     * Runs on the AsyncTask thread. It touches views only through runOnUiThread and reports each
     * outcome by posting MSG_DATA_INIT, MSG_DATA_LOAD or MSG_DATA_ERROR to mHandler. The sign of
     * bookid picks the source: positive is a network chapter, 0 is the file in the intent's data,
     * and negative is a stored local-file record.
     */
    void initData(int bookid, int chapterid, boolean readNew, boolean umd, long position) {
        ReadRecent rd = null;
        if (bookid > 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mWebPage.setEnabled(true);
                }
            });
            mBookID = bookid;
            // The record is read from DataProvider only when mReadRecent is null or another book's.
            // Chapter changes within the same book therefore reuse and update the record already
            // in memory.
            if ((mReadRecent == null || mReadRecent.BookID != bookid) && !onCancel) {
                mReadRecent = DataProvider.getInstance(Page.this).getRecent(bookid);
            } else {
                if (onCancel) {
                    onCancel = false;
                    return;
                }
            }

            // Chapter choice: an explicit id above 0 wins, then the record's current chapter, then
            // its first chapter. With no record, chapter stays at chapterid and the error branch
            // below follows.
            int chapter = chapterid;
            if (chapter > 0) {
                mChapterID = chapter;
            } else {
                if (mReadRecent != null) {
                    if (mReadRecent.CurrentChpaterID > 0) {
                        chapter = mReadRecent.CurrentChpaterID;
                    } else {
                        chapter = mReadRecent.FirstChapterID;
                    }
                }
                mChapterID = chapter;
            }
            Data d = new Data();
            if (!onCancel) {
                if (mReadRecent == null) {
                    onCancel = false;
                    mHandler.sendEmptyMessage(MSG_DATA_ERROR);
                    return;
                }
                // Fetches the chosen chapter. The record's current chapter id is passed along with
                // it, and mHandler is passed so the loader can post to the UI thread.
                rd = d.getBookChapterContent(this, chapter, mBookID, false, mReadRecent.CurrentChpaterID, mHandler);
            } else {
                if (onCancel) {
                    onCancel = false;
                    return;
                }
            }

            // Copies only the chapter-level fields from the fetched record into the one in memory.
            // Fields it does not copy, such as BookName and TotalChapter, keep their stored
            // values. When readNew is set, ReadPosition becomes 1 instead of the saved position.
            if (rd != null && !onCancel) {
                mReadRecent.SiteID = rd.SiteID;
                mReadRecent.BookID = rd.BookID;
                mReadRecent.CurrentChpaterID = rd.CurrentChpaterID;
                mReadRecent.CurrentChapterName = rd.CurrentChapterName;
                mReadRecent.Content = rd.Content;
                mReadRecent.CurrentChapterUrl = rd.CurrentChapterUrl;
                mReadRecent.CurrentChapterLength = rd.CurrentChapterLength;
                mReadRecent.BookState = rd.BookState;
                mReadRecent.ChapterValid = rd.ChapterValid;
                mReadRecent.CurrentChapter = rd.CurrentChapter;
                mReadRecent.PreviousChapterID = rd.PreviousChapterID;
                mReadRecent.NextChapterID = rd.NextChapterID;
                if (readNew)
                    mReadRecent.ReadPosition = 1;

                mHandler.sendEmptyMessage(MSG_DATA_INIT);
            } else if (rd == null || onCancel) {
                onCancel = false;
                mHandler.sendEmptyMessage(MSG_DATA_ERROR);
            }
        } else if (bookid == 0) {
            if (getIntent() != null && getIntent().getData() != null) {
                // The record is built from the path of the intent's data URI each time, not reused
                // from memory.
                mReadRecent = DataProvider.getInstance(this).getCardRecent(new File(getIntent().getData().getPath()));
                if (mReadRecent != null && mReadRecent.CoverLink != null && mReadRecent.CoverLink.length() > 0) {
                    // Util.getFileType on CoverLink picks the reader. For type 1 nothing is read
                    // here; MSG_DATA_LOAD leads setNovelContent to pagefactory.openbook on
                    // CoverLink when the record has no Content. Type 2 is parsed as a UMD file
                    // here. Any other type, including 0, is an error.
                    int type = Util.getFileType(mReadRecent.CoverLink);
                    if (type > 0) {
                        mReadRecent.FileType = type;
                        if (type == 1) {
                            // -1 is the default of the "position" extra and means no position was
                            // given, so the saved ReadPosition stays.
                            if (position > -1) {
                                mReadRecent.ReadPosition = (int) position;
                            }
                            mHandler.sendEmptyMessage(MSG_DATA_LOAD);
                        } else if (type == 2) {
                            umdFile = new UMDFile();
                            umdFile.read(mReadRecent.CoverLink);
                            // Only UMD books whose info reports type 1 are read; any other info,
                            // or none, ends in MSG_DATA_ERROR.
                            if (umdFile.getBookInfo() != null && umdFile.getBookInfo().type == 1) {
                                mReadRecent.BookName = umdFile.getBookInfo().title;
                                // With umd set, chapterid is a zero-based UMD chapter index that
                                // opens at position 0; for example, -1 from doPrevChapter is
                                // raised to 0. Without it, the record's saved CurrentChapter is
                                // reopened.
                                if (umd) {
                                    if (chapterid < 0)
                                        chapterid = 0;
                                    mReadRecent.CurrentChapter = chapterid;
                                    mReadRecent.ReadPosition = 0;
                                    mReadRecent.Content = umdFile.getContent(chapterid);
                                } else {
                                    mReadRecent.Content = umdFile.getContent(mReadRecent.CurrentChapter);
                                }
                                if (umdFile.getCover() != null) {
                                    mReadRecent.Icon = umdFile.getCover();
                                }

                                mReadRecent.AuthorName = umdFile.getBookInfo().author;
                                mReadRecent.TotalChapter = umdFile.getContentSize();
                                // UMD neighbours are zero-based indices and are set only when a
                                // neighbour exists. With CurrentChapter 0 and TotalChapter 3,
                                // NextChapterID becomes 1 and PreviousChapterID keeps whatever
                                // value it already had.
                                if (mReadRecent.CurrentChapter > 0) {
                                    mReadRecent.PreviousChapterID = mReadRecent.CurrentChapter - 1;
                                }
                                if (mReadRecent.CurrentChapter < (mReadRecent.TotalChapter - 1)) {
                                    mReadRecent.NextChapterID = mReadRecent.CurrentChapter + 1;
                                }
                                mHandler.sendEmptyMessage(MSG_DATA_INIT);
                            } else {
                                mHandler.sendEmptyMessage(MSG_DATA_ERROR);
                            }
                        } else {
                            mHandler.sendEmptyMessage(MSG_DATA_ERROR);
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_DATA_ERROR);
                    }

                } else {
                    mHandler.sendEmptyMessage(MSG_DATA_ERROR);
                }

                // Cleared after every file outcome, so a cancel during the file read does not leak
                // into the next load.
                onCancel = false;
            } else {
                mHandler.sendEmptyMessage(MSG_DATA_ERROR);
            }
        } else {
            // Disables the web-page button for local-file records, then follows the same file-type
            // steps as the intent branch. The record is taken from DataProvider by id, and the one
            // in memory is reused when it is for the same book.
            runOnUiThread(new Runnable() {
                public void run() {
                    mWebPage.setEnabled(false);
                }
            });
            mBookID = bookid;
            if ((mReadRecent == null || mReadRecent.BookID != bookid) && !onCancel) {
                mReadRecent = DataProvider.getInstance(Page.this).getRecent(bookid);
            } else {
                if (onCancel) {
                    onCancel = false;
                    return;
                }
            }

            if (mReadRecent != null && mReadRecent.CoverLink != null && mReadRecent.CoverLink.length() > 0) {
                int type = Util.getFileType(mReadRecent.CoverLink);
                if (type > 0) {
                    mReadRecent.FileType = type;
                    if (type == 1) {
                        if (position > -1) {
                            mReadRecent.ReadPosition = (int) position;
                        }
                        mHandler.sendEmptyMessage(MSG_DATA_LOAD);
                    } else if (type == 2) {
                        umdFile = new UMDFile();
                        umdFile.read(mReadRecent.CoverLink);
                        if (umdFile.getBookInfo() != null && umdFile.getBookInfo().type == 1) {
                            mReadRecent.BookName = umdFile.getBookInfo().title;
                            if (umd) {
                                if (chapterid < 0)
                                    chapterid = 0;
                                mReadRecent.CurrentChapter = chapterid;
                                mReadRecent.ReadPosition = 0;
                                mReadRecent.Content = umdFile.getContent(chapterid);
                            } else {
                                mReadRecent.Content = umdFile.getContent(mReadRecent.CurrentChapter);
                            }
                            if (umdFile.getCover() != null) {
                                mReadRecent.Icon = umdFile.getCover();
                            }

                            mReadRecent.AuthorName = umdFile.getBookInfo().author;
                            mReadRecent.TotalChapter = umdFile.getContentSize();
                            if (mReadRecent.CurrentChapter > 0) {
                                mReadRecent.PreviousChapterID = mReadRecent.CurrentChapter - 1;
                            }
                            if (mReadRecent.CurrentChapter < (mReadRecent.TotalChapter - 1)) {
                                mReadRecent.NextChapterID = mReadRecent.CurrentChapter + 1;
                            }
                            mHandler.sendEmptyMessage(MSG_DATA_INIT);
                        } else {
                            mHandler.sendEmptyMessage(MSG_DATA_ERROR);
                        }

                    } else {
                        mHandler.sendEmptyMessage(MSG_DATA_ERROR);
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_DATA_ERROR);
                }
            } else {
                mHandler.sendEmptyMessage(MSG_DATA_ERROR);
            }
        }
    }

    /**
     * Stamps the last-read time in epoch milliseconds and posts MSG_DATA_UPDATE, so the save runs
     * on the UI thread even when the caller does not. It does nothing until a record is loaded.
     */
    public void updatePosition(int pos) {
        if (mReadRecent != null) {
            mReadRecent.ReadPosition = pos;
            mReadRecent.LastReadTime = new Date().getTime();
            mHandler.sendEmptyMessage(MSG_DATA_UPDATE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. requestWindowFeature has to come before setContentView, the screen
        // size and views have to exist before initViews builds the bitmaps and pagefactory, and
        // pagefactory has to exist before loadChapterData renders anything.
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default handler for uncaught exceptions on every thread.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mBookID = getIntent().getIntExtra("bookid", 0);
        mChapterID = getIntent().getIntExtra("chapterid", 0);
        String file = getIntent().getStringExtra("file");
        setContentView(R.layout.page_view);
        mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
        mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // The platform's scaled touch slop. The page touch listener treats a horizontal travel
        // larger than this as a drag and anything smaller as a tap.
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        initViews();
        boolean readnew = getIntent().getBooleanExtra("readnew", false);
        long position = getIntent().getLongExtra("position", -1);
        // The presence of a "file" extra sets the umd flag. A missing "position" extra gives -1,
        // which initData treats as no position.
        loadChapterData(mBookID, mChapterID, readnew, file != null, position);
        getWindow().setWindowAnimations(R.anim.zoom_enter);
        mHandler.sendEmptyMessageDelayed(MSG_WAKE_TIME_COUNT, 500);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mBookID = intent.getIntExtra("bookid", 0);
        mChapterID = intent.getIntExtra("chapterid", 0);
        String file = intent.getStringExtra("file");
        long position = intent.getLongExtra("position", -1);
        pagefactory.isDoNext(true);
        if (file != null && file.equals("txt") && position > -1) {
            pagefactory.clearLine();
        }
        loadChapterData(mBookID, mChapterID, true, file != null, position);
    }

    /**
     * Does nothing unless a network book (id above 0) is loaded. It starts BookDownloaderService
     * with the book's totals, downloads the images in the current content on a background thread
     * for image books, and schedules the wifi caching toast 800 ms later only once, only off WAP,
     * only with the network up and only while Complete is 0.
     */
    void DownBook() {
        if (mReadRecent != null && mBookID > 0) {
            Intent intent = new Intent(this, BookDownloaderService.class);
            intent.putExtra("bookid", mBookID);
            intent.putExtra("total", mReadRecent.TotalChapter);
            intent.putExtra("hint", mReadRecent.Complete);
            intent.putExtra("title", mReadRecent.BookName);
            startService(intent);
            if (mReadRecent.BookState != null && mReadRecent.BookState.equals("1")) {
                (new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        new Data().backDownBookImage(getBaseContext(), mReadRecent.Content, mBookID + "");
                        return null;
                    }
                }).execute();
            }
            if (!isHint && !((application) getApplication()).isWap() && ((application) getApplication()).isNetworkUp()
                    && mReadRecent.Complete == 0) {
                mHandler.sendEmptyMessageDelayed(MSG_DOWN_NOVEL_WIFI, 800);
                isHint = true;
            }
        }
    }

    /**
     * Calls recycle() first so any earlier bitmaps are released. RGB_565 uses 2 bytes per pixel: a
     * 480x800 screen needs 768,000 bytes for each page. On OutOfMemoryError it retries with
     * ALPHA_8 at 1 byte per pixel, which is 384,000 bytes. If that also fails, the bitmaps and
     * canvases can stay null.
     */
    private void initViews() {
        m_setting = Setting.getInstance(this);
        mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mPageWidget = new SlideWidget(this);
        try {
            recycle();
            mCurPageBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565);
            mNextPageBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565);
            mCurPageCanvas = new Canvas(mCurPageBitmap);
            mNextPageCanvas = new Canvas(mNextPageBitmap);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

            try {
                mCurPageBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ALPHA_8);
                mNextPageBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ALPHA_8);
                mCurPageCanvas = new Canvas(mCurPageBitmap);
                mNextPageCanvas = new Canvas(mNextPageBitmap);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
        }
        mCirView = (CirView) findViewById(android.R.id.progress);
        // Created after the bitmaps and before initTheme, which calls into it right away.
        pagefactory = new BookPageFactory(mScreenWidth, mScreenHeight, this);
        mPageWidget.setActivity(this);
        mViewFlipper.addView(mPageWidget, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        initTheme(m_setting.getBackground(), m_setting.getTextColor(), m_setting.getTextSize(), m_setting.getTheme());
        mMenuBack = findViewById(R.id.book_main_menu);
        mSkinDialog = findViewById(R.id.novel_reader_skindialog);
        findViewById(R.id.left_bar).setOnClickListener(this);
        findViewById(R.id.right_bar).setOnClickListener(this);
        findViewById(R.id.novel_reader_cover).setOnClickListener(this);
        mBtnSeeMode = (ImageButton) findViewById(R.id.novel_reader_mode);
        // Theme 3 is the night skin that the night button selects, so in night mode the mode
        // button shows the day icon.
        if (m_setting.getTheme() == 3) {
            mBtnSeeMode.setImageResource(R.drawable.novel_reader_day_btn);
        } else {
            mBtnSeeMode.setImageResource(R.drawable.novel_reader_night_btn);
        }
        mBtnSeeMode.setOnClickListener(this);
        mBtnZoomIn = (ImageButton) findViewById(R.id.novel_reader_zoomin);
        // 10 and 50 are the same size limits that editSize enforces, so the zoom buttons start out
        // disabled at either end.
        if (m_setting.getTextSize() >= 50) {
            mBtnZoomIn.setEnabled(false);
            mBtnZoomIn.setFocusable(false);
        }
        mBtnZoomIn.setOnClickListener(this);
        mBtnZoomOut = (ImageButton) findViewById(R.id.novel_reader_zoomout);
        if (m_setting.getTextSize() <= 10) {
            mBtnZoomOut.setEnabled(false);
            mBtnZoomOut.setFocusable(false);
        }
        mBtnZoomOut.setOnClickListener(this);
        setCurrentLight(m_setting.getLightBright());
        findViewById(R.id.novel_reader_changeskin).setOnClickListener(this);
        mBtnPrevChapter = (TextView) findViewById(R.id.novel_reader_prevChapter);
        mBtnPrevChapter.setOnClickListener(this);
        mBtnJumpChapter = (TextView) findViewById(R.id.novel_reader_jumpChapter);
        mBtnJumpChapter.setText("章节跳转");
        mBtnJumpChapter.setOnClickListener(this);
        mBtnNextChapter = (TextView) findViewById(R.id.novel_reader_nextChapter);
        mBtnNextChapter.setOnClickListener(this);
        mWebPage = (ImageButton) findViewById(R.id.novel_reader_web);
        mWebPage.setOnClickListener(this);
        findViewById(R.id.novel_reader_whiteskin_button).setOnClickListener(this);
        findViewById(R.id.novel_reader_greenskin_button).setOnClickListener(this);
        findViewById(R.id.novel_reader_coffeeskin_button).setOnClickListener(this);
        findViewById(R.id.novel_reader_purpleskin_button).setOnClickListener(this);
        mBtnBlackMode = (Button) findViewById(R.id.novel_reader_nightskin_button);
        mBtnBlackMode.setOnClickListener(this);
        // mHelp is set only on a first read. Otherwise it stays null, and the null checks in the
        // dispatch methods skip the help overlay.
        if (m_setting.isFirstRead()) {
            mHelp = findViewById(R.id.update);
            mHelp.setVisibility(View.VISIBLE);
        }
        mScreenLightMain = findViewById(R.id.novel_reader_lightin_1);
        mScreenLightText = (LightText) findViewById(R.id.number);
        mScreenLightView = findViewById(R.id.novel_reader_lightout_1);

    }

    /**
     * Applies the stored look when the views are built: background, text colour, size and line
     * spacing from resources. The progress circle is black under theme 3 and the text colour
     * otherwise. Screen brightness is applied 100 ms later through MSG_SET_SCREEN_LIGHT.
     */
    void initTheme(int bgid, int fontid, int textsize, int theme) {
        pagefactory.setBgBitmap(bgid, mScreenWidth, mScreenHeight);
        pagefactory.setTextColor(fontid);
        if (theme == 3) {
            mCirView.setColor(Color.BLACK);
        } else {
            mCirView.setColor(fontid);
        }
        pagefactory.setTextSize(textsize);
        lineSpace = getResources().getDimensionPixelSize(R.dimen.read_page_text_line_space);
        pagefactory.setLineSpace(lineSpace);
        mHandler.sendEmptyMessageDelayed(MSG_SET_SCREEN_LIGHT, 100);
        mViewFlipper.setBackgroundResource(bgid);
    }

    /**
     * fontid here is a colour value, not a resource id; callers pass Setting's colour or
     * getResources().getColor. Both page canvases are redrawn and pushed to the widget, so a skin
     * change is visible without turning a page. The theme itself is not saved here.
     */
    void setThemes(int bgid, int fontid, int theme) {
        mViewFlipper.invalidate();
        pagefactory.setBgBitmap(bgid, mScreenWidth, mScreenHeight);
        pagefactory.setTextColor(fontid);
        if (theme == 3) {
            mCirView.setColor(Color.BLACK);
        } else {
            mCirView.setColor(fontid);
        }
        pagefactory.onDraw(mCurPageCanvas);
        pagefactory.onDraw(mNextPageCanvas);
        mPageWidget.setBitmaps();
        mPageWidget.invalidate();
        mViewFlipper.setBackgroundResource(bgid);
    }

    /**
     * Measuring again and rebuilding the current page lets the new size reflow the text before
     * both canvases are redrawn.
     */
    public void setTextSize(int size) {
        pagefactory.setTextSize(size);
        pagefactory.measure();
        pagefactory.curPage();
        pagefactory.onDraw(mCurPageCanvas);
        pagefactory.onDraw(mNextPageCanvas);
        mPageWidget.setBitmaps();
        mPageWidget.invalidate();
    }

    public void setCurrentLight(float light) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window brightness field is a 0.0 to 1.0 fraction, and the value passed in is divided
        // by 10; for example, 5 gives 0.5f.
        lp.screenBrightness = light / 10.0f;
        getWindow().setAttributes(lp);
    }

    void showImageLoadDialog(String msg) {
        // Exceptions are logged and ignored, so failing to show the dialog, for instance while the
        // window is going away, does not stop the caller.
        try {
            m_ImgDialog = ProgressDialog.show(this, "", msg, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dismiss calls are wrapped because dismissing a dialog whose window has gone away can throw.
     * Either dialog may be null or already hidden.
     */
    void closeDialog() {
        if (m_progressDialog != null && m_progressDialog.isShowing()) {
            try {
                m_progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        if (m_ImgDialog != null && m_ImgDialog.isShowing()) {
            try {
                m_ImgDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps codes to the application's dialogs: 1 data error, 2 general error, 3 and 4 page error
     * for the first and last page, 5 and 6 content error with flag 0 and 1, 7 and 8 VIP hints. Any
     * other code shows nothing. Code 5 comes from backward chapter requests in getChapterData and
     * code 6 from forward ones.
     */
    void showError(int type) {

        switch (type) {
        case 1:
            ((application) getApplication()).showDataErr(this);
            break;
        case 2:
            ((application) getApplication()).showError(this);
            break;
        case 3:
            ((application) getApplication()).showPageErr(this, 0);
            break;
        case 4:
            ((application) getApplication()).showPageErr(this, 1);
            break;
        case 5:
            ((application) getApplication()).showContentErr(this, 0);
            break;
        case 6:
            ((application) getApplication()).showContentErr(this, 1);
            break;
        case 7:
            ((application) getApplication()).showVipHint(this);
            break;
        case 8:
            ((application) getApplication()).showVipErrHint(this);
        }
    }

    /**
     * Local card records handle a plain-text file (FileType 1) as having no earlier chapter. A UMD
     * file steps CurrentChapter back and reloads with chapter id -1 and umd false, so initData
     * reads the content of the new CurrentChapter. Network books use PreviousChapterID and treat 0
     * or less as already at the first chapter. isDoNext runs after the load starts but before
     * MSG_DATA_LOAD renders on this same thread, so the renderer sees the direction.
     */
    void doPrevChapter() {
        if (mReadRecent != null) {
            if (mReadRecent.isCard == 1) {
                if (mReadRecent.FileType == 1) {
                    mHandler.sendEmptyMessage(MSG_ERROR_FIRST);
                } else {
                    if (umdFile.isFirst()) {
                        mHandler.sendEmptyMessage(MSG_ERROR_FIRST);
                    } else {
                        mReadRecent.CurrentChapter--;
                        mReadRecent.ReadPosition = 1;
                        loadChapterData(mReadRecent.BookID, -1, false, false, 0);
                        pagefactory.isDoNext(false);
                    }
                }
            } else {
                if (mReadRecent.PreviousChapterID > 0) {
                    loadChapterData(mReadRecent.BookID, mReadRecent.PreviousChapterID, true, false, 0);
                    pagefactory.isDoNext(false);
                } else {
                    mHandler.sendEmptyMessage(MSG_ERROR_FIRST);
                }
            }
        } else {
            mHandler.sendEmptyMessage(MSG_DATA_ERROR);
        }
    }

    /**
     * Mirror of doPrevChapter going forward. UMD uses umdFile.isLast and increments
     * CurrentChapter, a network book needs NextChapterID above 0, and any other case shows the
     * last-page error, which also calls deleteChapter in MSG_ERROR_LAST.
     */
    void doNextChapter() {
        if (mReadRecent != null) {
            if (mReadRecent.isCard == 1) {
                if (mReadRecent.FileType == 1) {
                    mHandler.sendEmptyMessage(MSG_ERROR_LAST);
                } else {
                    if (umdFile.isLast()) {
                        mHandler.sendEmptyMessage(MSG_ERROR_LAST);
                    } else {
                        mReadRecent.CurrentChapter++;
                        mReadRecent.ReadPosition = 1;
                        loadChapterData(mReadRecent.BookID, -1, false, false, 0);
                        pagefactory.isDoNext(true);
                    }
                }
            } else {
                if (mReadRecent.NextChapterID > 0) {
                    loadChapterData(mReadRecent.BookID, mReadRecent.NextChapterID, true, false, 0);
                    pagefactory.isDoNext(true);
                } else {
                    mHandler.sendEmptyMessage(MSG_ERROR_LAST);
                }
            }
        } else {
            mHandler.sendEmptyMessage(MSG_DATA_ERROR);
        }
    }

    /**
     * Builds "current/total". UMD indices are zero-based, so they are shown plus one; any value
     * below 1 is shown as 1. For example, UMD chapter 2 of 10 gives "3/10", UMD chapter 0 gives
     * "1/10", and a network chapter 7 with TotalChapter 0 gives "7/1".
     */
    void setJumpText(ReadRecent rd) {
        if (rd != null) {
            StringBuilder b = new StringBuilder();

            if (rd.CurrentChapter < 1) {
                b.append(1).append("/");
            } else {
                if (rd.FileType == 2) {
                    b.append((rd.CurrentChapter + 1)).append("/");
                } else {
                    b.append(rd.CurrentChapter).append("/");
                }
            }
            if (rd.TotalChapter < 1) {
                b.append(1);
            } else {
                b.append(rd.TotalChapter);
            }
        }
    }

    /**
     * Renders mReadRecent in one of three ways: text content through readString, image content
     * through readImage, or no content by opening CoverLink as a local file. Only text and file
     * pages are drawn into the canvases here; image pages arrive later through image messages. Any
     * exception shows data error 1. The page touch listener is installed at the end of every call,
     * replacing the one before.
     */
    void setNovelContent(boolean isImage) {

        try {
            if (mReadRecent != null && mReadRecent.Content != null && mReadRecent.Content.length > 0) {
                if (!isImage) {
                    // currentNight means image content earlier switched the view off the night
                    // skin without saving it. The stored theme is still 3, so setSkin(getTheme())
                    // puts night back for text.
                    if (currentNight) {
                        currentNight = false;
                        setSkin(m_setting.getTheme());
                    }
                    if (lastImage) {
                        lastImage = false;
                        mBtnBlackMode.setEnabled(true);
                        mBtnSeeMode.setEnabled(true);
                        setZoomState();
                    }

                    pagefactory.readString(mReadRecent.Content, mReadRecent.ReadPosition, mReadRecent.CurrentChapter,
                            mReadRecent.BookName, mReadRecent.FileType);
                } else {
                    // Images under the night skin are shown with the last day theme instead, and 0
                    // (none saved) falls back to 4. setThemes does not save the theme, so Setting
                    // keeps 3 for the way back.
                    if (!currentNight && m_setting.getTheme() == 3) {
                        currentNight = true;
                        int tmpTheme = m_setting.getLastTheme();
                        tmpTheme = (tmpTheme == 0 ? 4 : tmpTheme);
                        int _bgid = 0;
                        int _fontid = 0;
                        switch (tmpTheme) {
                        case 1:
                            _bgid = R.drawable.read_bg_white_1;
                            _fontid = R.color.novel_reader_whiteskin_color;
                            break;
                        case 2:
                            _bgid = R.drawable.read_bg_green_1;
                            _fontid = R.color.novel_reader_greenskin_color;
                            break;
                        case 3:
                            _bgid = R.drawable.read_bg_black_1;
                            _fontid = R.color.novel_reader_blackskin_color;
                            break;
                        case 4:
                            _bgid = R.drawable.read_bg_sheep_1;
                            _fontid = R.color.novel_reader_sheepskin_color;
                            break;
                        case 5:
                            _bgid = R.drawable.read_bg_gray_1;
                            _fontid = R.color.novel_reader_grayskin_color;
                            break;
                        default:
                            _bgid = R.drawable.read_bg_sheep_1;
                            _fontid = R.color.novel_reader_sheepskin_color;
                            break;
                        }
                        setThemes(_bgid, getResources().getColor(_fontid), tmpTheme);
                    }

                    // In image mode the night and mode buttons are disabled. The text branch above
                    // turns them back on and resets the zoom buttons.
                    if (!lastImage) {
                        lastImage = true;
                        mBtnBlackMode.setEnabled(false);
                        mBtnSeeMode.setEnabled(false);
                    }
                    pagefactory.readImage(mReadRecent.Content, mReadRecent.SiteID, mReadRecent.BookID, mReadRecent.CurrentChapter,
                            mReadRecent.BookName, mReadRecent.FileType, isImage);
                }
            } else {
                if (mReadRecent == null) {
                    mHandler.sendEmptyMessage(MSG_DATA_ERROR);
                    return;
                }
                // Local-file reading errors get their own toast through MSG_LOCAL_ERROR instead of
                // the generic error dialog.
                try {
                    pagefactory.openbook(mReadRecent.CoverLink, mReadRecent.ReadPosition, mReadRecent.BookName);
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(MSG_LOCAL_ERROR);
                }

            }
            mPageWidget.setBookVip(isImage);
            if (!isImage) {
                pagefactory.onDraw(mCurPageCanvas);
                pagefactory.onDraw(mNextPageCanvas);
                mPageWidget.firstRead();
            }
        } catch (Exception e) {
            Log.e("Error", e.toString());
            if (m_progressDialog != null && m_progressDialog.isShowing()) {
                try {
                    m_progressDialog.dismiss();
                } catch (Exception ex) {
                }
            }
            showError(1);
        }
        mPageWidget.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean _result = false;
                // While the menu is open, a touch first closes the skin dialog; otherwise it hides
                // the menu and returns to full screen on ACTION_UP. The touch is always consumed,
                // so no page turns.
                if (!mIsFullScreen) {
                    if (mSkinDialog.getVisibility() == View.VISIBLE) {
                        mSkinDialog.setVisibility(View.GONE);
                    } else {
                        mMenuBack.setVisibility(View.GONE);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            mIsFullScreen = true;
                        }
                    }
                    _result = true;
                } else {
                    float x = event.getX();
                    if (v == mPageWidget) {
                        // A new turn starts only when none is in progress and the widget's
                        // animation has finished. Returning false otherwise drops the rest of the
                        // gesture.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isPageTurn == true)
                                return false;

                            if (!mPageWidget.isFinished())
                                return false;

                            isPageTurn = true;
                            mPageWidget.abortAnimation();
                            mPageWidget.calcCornerXY(event.getX(), event.getY());
                            pagefactory.onDraw(mCurPageCanvas);
                            // The touch point set by calcCornerXY decides the direction. The
                            // factory then steps its page first, so the target page can be drawn
                            // into mNextPageCanvas before the drag starts.
                            right = mPageWidget.DragToRight();
                            if (right) {
                                try {
                                    pagefactory.prePage();
                                } catch (IOException e) {
                                    isPageTurn = false;
                                    Log.e("Page", e.toString());
                                }
                                // Stepping back from the first page asks for the previous chapter
                                // instead. The turn flag and the widget's touch state are reset so
                                // the next gesture can begin.
                                if (pagefactory.isfirstPage()) {
                                    mHandler.sendEmptyMessage(MSG_DATA_PREV);
                                    isPageTurn = false;
                                    mPageWidget.resetTouch(right);
                                    return false;
                                }
                                pagefactory.onDraw(mNextPageCanvas);
                            } else {
                                try {
                                    pagefactory.nextPage();
                                } catch (IOException e) {
                                    isPageTurn = false;
                                    Log.e("Page", e.toString());
                                }
                                // Stepping past the last page asks for the next chapter through
                                // MSG_DATA_NEXT, with the same reset as the backward case.
                                if (pagefactory.islastPage()) {
                                    mHandler.sendEmptyMessage(MSG_DATA_NEXT);
                                    isPageTurn = false;
                                    mPageWidget.resetTouch(right);
                                    return false;
                                }
                                pagefactory.onDraw(mNextPageCanvas);
                            }
                            mLastMotionX = x;
                            _result = mPageWidget.doTouchEvent(event);
                        } else {
                            _result = true;
                        }
                        // mLastMotionX is set only on ACTION_DOWN, so the distance is measured
                        // from the start of the gesture and move is computed again on each MOVE.
                        // With a slop of 16, moving from x 100 to 120 gives 20 and starts a drag;
                        // coming back to 110 clears it again.
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            int deltaX = (int) Math.abs(x - mLastMotionX);
                            move = (deltaX > mTouchSlop) ? true : false;
                            if (move) {
                                mPageWidget.setMove(true);
                                _result = mPageWidget.doTouchEvent(event);
                            }
                        }

                        // A drag hands the release to the widget to finish its animation. A tap
                        // instead shows the page the factory already stepped to. Both flags are
                        // cleared for the next gesture either way.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (move) {
                                mPageWidget.setMove(true);
                                _result = mPageWidget.doTouchEvent(event);
                            } else {
                                mPageWidget.setMove(false);
                                mPageWidget.setBitmaps();
                            }
                            move = false;
                            isPageTurn = false;
                        }
                    }
                }
                return _result;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.novel_reader_cover:
            startIntent(2);
            break;
        // Leaving the night skin for a day skin restores the brightness saved before night mode.
        // The four day buttons differ only in the skin index they pass.
        case R.id.novel_reader_whiteskin_button:
            if (m_setting.getTheme() == 3) {
                setBrightLess(m_setting.getLastBright(), true);
            }
            mBtnSeeMode.setImageResource(R.drawable.novel_reader_night_btn);
            setSkin(1);

            break;
        case R.id.novel_reader_greenskin_button:
            if (m_setting.getTheme() == 3) {
                setBrightLess(m_setting.getLastBright(), true);
            }
            mBtnSeeMode.setImageResource(R.drawable.novel_reader_night_btn);
            setSkin(2);
            break;
        case R.id.novel_reader_coffeeskin_button:
            if (m_setting.getTheme() == 3) {
                setBrightLess(m_setting.getLastBright(), true);
            }
            mBtnSeeMode.setImageResource(R.drawable.novel_reader_night_btn);
            setSkin(4);
            break;
        case R.id.novel_reader_purpleskin_button:
            if (m_setting.getTheme() == 3) {
                setBrightLess(m_setting.getLastBright(), true);
            }
            mBtnSeeMode.setImageResource(R.drawable.novel_reader_night_btn);
            setSkin(5);
            break;
        // Night mode sets brightness to 1 as an absolute value, the lowest value setBrightLess
        // allows.
        case R.id.novel_reader_nightskin_button:
            setBrightLess(1, true);
            mBtnSeeMode.setImageResource(R.drawable.novel_reader_day_btn);
            setSkin(3);
            break;
        case R.id.novel_reader_zoomin:
            editSize(2);
            break;
        case R.id.novel_reader_zoomout:
            editSize(-2);
            break;
        case R.id.novel_reader_web:
            startIntent(5);
            break;
        case R.id.novel_reader_changeskin:
            if (mSkinDialog.getVisibility() == View.GONE) {
                mSkinDialog.setVisibility(View.VISIBLE);
            } else {
                mSkinDialog.setVisibility(View.GONE);
            }
            break;
        case R.id.novel_reader_prevChapter:// 上一章
            // isDoNext is set to true for both chapter buttons. getChapterData's second argument
            // is true only for the previous chapter.
            pagefactory.isDoNext(true);
            if (mReadRecent != null) {
                getChapterData(mReadRecent.PreviousChapterID, true);
            }
            break;
        case R.id.novel_reader_jumpChapter:// 章节跳转
            startIntent(4);
            break;
        case R.id.novel_reader_nextChapter:// 下一章
            pagefactory.isDoNext(true);
            if (mReadRecent != null) {
                getChapterData(mReadRecent.NextChapterID, false);
            }
            break;
        case R.id.left_bar:
            startIntent(1);
            break;
        case R.id.right_bar:
            startIntent(3);
            break;
        case R.id.novel_reader_lightin_1:
            setBrightLess(1, false);
            break;
        case R.id.novel_reader_lightout_1:
            setBrightLess(-1, false);
            break;
        // Toggles night mode. Leaving it restores the saved theme (0 falls back to 4) and the
        // saved brightness. Entering it first saves the current theme and brightness through
        // setLastTheme and setLastBright, so the way back has values to restore.
        case R.id.novel_reader_mode:
            if (m_setting.getTheme() == 3) {
                int tmpTheme = m_setting.getLastTheme();
                tmpTheme = (tmpTheme == 0 ? 4 : tmpTheme);
                setBrightLess(m_setting.getLastBright(), true);
                setSkin(tmpTheme);
                mBtnSeeMode.setImageResource(R.drawable.novel_reader_night_btn);
            } else {
                m_setting.setLastTheme();
                m_setting.setLastBright();
                setBrightLess(1, true);
                setSkin(3);
                mBtnSeeMode.setImageResource(R.drawable.novel_reader_day_btn);
            }
        default:
            break;
        }
    }

    void setAutoReader(boolean isOpen) {

    }

    /**
     * id is the record's neighbour id, and up is true for the previous chapter. An id below 1
     * means there is no neighbour: only plain-text card files can then move, through the chapter
     * index that doTxtChapter reads, and every other case ends in error 5 (previous) or 6 (next).
     * A UMD target equal to CurrentChapter is refused. Otherwise the record is kept in
     * mOldReadRecent, its position is reset to 0, and the chapter loads.
     */
    void getChapterData(int id, boolean up) {
        if (id < 1) {
            if (!up) {

                if (mReadRecent != null && mReadRecent.isCard == 1 && mReadRecent.FileType == 1) {
                    Chapter ch = doTxtChapter(up);
                    if (ch != null) {
                        if (ch.file != null && ch.file.equals("txt") && ch.CurrentPos > -1) {
                            pagefactory.clearLine();
                        }

                        loadChapterData(mBookID, mChapterID, true, ch.file != null, ch.CurrentPos);
                        return;
                    } else {
                        showError(6);
                        return;
                    }

                } else {
                    showError(6);
                    return;
                }
            } else {
                if (mReadRecent != null && mReadRecent.isCard == 1 && mReadRecent.FileType == 2) {
                    // For a UMD book at index 0, a previous id of 0 equals CurrentChapter, so it
                    // is reported as the first chapter with error 5.
                    if (id == mReadRecent.CurrentChapter) {
                        showError(5);
                        return;
                    }
                } else if (mReadRecent != null && mReadRecent.isCard == 1 && mReadRecent.FileType == 1 && mReadRecent.ReadPosition > 0) {
                    Chapter ch = doTxtChapter(up);
                    if (ch != null) {
                        if (ch.file != null && ch.file.equals("txt") && ch.CurrentPos > -1) {
                            pagefactory.clearLine();
                        }

                        // The load reuses the current ids and passes the chapter's position.
                        // initData stores that position as ReadPosition for a type 1 file.
                        loadChapterData(mBookID, mChapterID, true, ch.file != null, ch.CurrentPos);
                        return;
                    } else {
                        showError(5);
                        return;
                    }

                } else {
                    showError(5);
                    return;
                }
            }
        } else {
            if (mReadRecent != null && mReadRecent.isCard == 1 && mReadRecent.FileType == 2) {
                if (id == mReadRecent.CurrentChapter) {
                    showError(6);
                    return;
                }
            }
        }
        if (mReadRecent != null) {
            mOldReadRecent = mReadRecent;
            mReadRecent.ReadPosition = 0;
            // The flag is true only for UMD card files, which makes initData treat id as a UMD
            // chapter index.
            boolean umd = (mReadRecent != null && mReadRecent.isCard == 1 && mReadRecent.FileType == 2);
            loadChapterData(mReadRecent.BookID, id, true, umd, 0);
        }
    }

    /**
     * Hides the skin dialog and saves the theme index, then redraws with the background and colour
     * read back from Setting after the index is stored. Indexes outside 1 to 5 only hide the
     * dialog.
     */
    void setSkin(int index) {
        mSkinDialog.setVisibility(View.GONE);
        switch (index) {
        case 1:
            m_setting.setTheme(1);
            setThemes(m_setting.getBackground(), m_setting.getTextColor(), 1);
            break;
        case 2:
            m_setting.setTheme(2);
            setThemes(m_setting.getBackground(), m_setting.getTextColor(), 2);
            break;
        case 3:
            m_setting.setTheme(3);
            setThemes(m_setting.getBackground(), m_setting.getTextColor(), 3);
            break;
        case 4:
            m_setting.setTheme(4);
            setThemes(m_setting.getBackground(), m_setting.getTextColor(), 4);
            break;
        case 5:
            m_setting.setTheme(5);
            setThemes(m_setting.getBackground(), m_setting.getTextColor(), 5);
            break;
        }
    }

    /**
     * -999 marks "not read yet". The first brightness change takes its starting value from
     * Setting.
     */
    private int mOld_Bright = -999;

    /**
     * With up set, light is an absolute brightness. Without it, only the sign matters: it becomes
     * a step of 2, and a positive light (the finger moving down the screen) lowers the value. The
     * result is clamped to 1 to 255, applied, and shown as a percentage, but not saved;
     * MSG_LIGHT_CLOSE saves it. For example, from 100 a drag of +7 gives 98, a drag of -3 gives
     * 102, and an absolute 300 gives 255.
     */
    public void setBrightLess(int light, boolean up) {
        if (!up) {
            light = light > 0 ? 2 : -2;
        }
        if (mOld_Bright == -999) {
            mOld_Bright = m_setting.getLightBright();
        }
        if (!up) {
            mOld_Bright -= light;
        } else {
            mOld_Bright = light;
        }
        if (mOld_Bright < 1) {
            mOld_Bright = 1;
        }
        if (mOld_Bright > 255) {
            mOld_Bright = 255;
        }

        Util.setBrightness(this, mOld_Bright);
        setScreenLightText(mOld_Bright);
    }

    void setScreenLightText(int brightness) {
        // Converts the 0 to 255 scale to a whole percentage by truncation: 255 gives 100, 128
        // gives 50 (from 50.19), and 1 gives 0.
        float f = (Float.valueOf(brightness) * (1.0f / 255)) * 100;
        mScreenLightText.setIntValue((int) f);
    }

    /**
     * size is +2 or -2, and the method acts only when pagefactory.setFont returns false. Both
     * buttons are turned on first, then the one at its limit is turned off. The limit is checked
     * on the stored size before the step: pressing zoom-in at 48 stores 50, and the next press
     * finds 50, disables the button and changes nothing.
     */
    void editSize(int size) {
        if (!pagefactory.setFont(size)) {
            mBtnZoomIn.setEnabled(true);
            mBtnZoomIn.setFocusable(true);
            mBtnZoomOut.setEnabled(true);
            mBtnZoomOut.setFocusable(true);
            if (size > 0) {
                if (m_setting.getTextSize() >= 50) {
                    mBtnZoomIn.setEnabled(false);
                    mBtnZoomIn.setFocusable(false);
                    return;
                }
            } else {
                if (m_setting.getTextSize() <= 10) {
                    mBtnZoomOut.setEnabled(false);
                    mBtnZoomOut.setFocusable(false);
                    return;
                }
            }
            m_setting.writeTextSize(m_setting.getTextSize() + size);
            setTextSize(m_setting.getTextSize());
        }

    }

    /**
     * 1 disables zoom-in and 2 disables zoom-out; any other value changes nothing.
     */
    public void setZoomState(int type) {
        if (type == 1) {
            mBtnZoomIn.setEnabled(false);
            mBtnZoomIn.setFocusable(false);
        } else if (type == 2) {
            mBtnZoomOut.setEnabled(false);
            mBtnZoomOut.setFocusable(false);
        }
    }

    public void setZoomState() {
        mBtnZoomIn.setEnabled(true);
        mBtnZoomIn.setFocusable(true);
        mBtnZoomOut.setEnabled(true);
        mBtnZoomOut.setFocusable(true);
    }

    /**
     * 1 and 3 open the shelf on tab 0 or 1 and finish this activity, which also runs recycle()
     * through the finish override. 2 opens book info, 4 opens the chapter list at the current
     * chapter (1 with no record), and 5 opens the chapter's web page. Any other value does
     * nothing.
     */
    void startIntent(int type) {
        Intent intent = null;
        switch (type) {
        case 1:
            intent = new Intent(this, BookShift.class);
            intent.putExtra("tab", 0);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
            finish();
            break;
        case 2:
            intent = new Intent(this, BookInfo.class);
            intent.putExtra("bookid", mBookID);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.left_in, R.anim.left_out);
            break;
        case 3:
            intent = new Intent(this, BookShift.class);
            intent.putExtra("tab", 1);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
            finish();
            break;
        case 4:
            intent = new Intent(this, BookDir.class);
            intent.putExtra("bookid", mBookID);
            if (mReadRecent != null) {
                intent.putExtra("bookname", mReadRecent.BookName);
                intent.putExtra("index", mReadRecent.CurrentChapter);
            } else {
                intent.putExtra("bookname", "");
                intent.putExtra("index", 1);
            }
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.push_up_in, R.anim.push_up_out);
            break;
        case 5:
            intent = new Intent(this, WebPage.class);
            if (mReadRecent != null) {
                intent.putExtra("url", mReadRecent.CurrentChapterUrl);
                intent.putExtra("bookname", mReadRecent.BookName);
                intent.putExtra("title", mReadRecent.CurrentChapterName);
            }
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.left_in, R.anim.left_out);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean _result = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back closes the skin dialog first, then the menu, and finishes the activity only
            // when neither is open.
            if (!mIsFullScreen) {
                if (mSkinDialog.getVisibility() == View.VISIBLE) {
                    mSkinDialog.setVisibility(View.GONE);
                } else {
                    mMenuBack.setVisibility(View.GONE);
                    mIsFullScreen = true;
                }
                _result = true;
            } else {
                finish();
                _result = true;
            }
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            // Keys turn pages only when the widget's animation has finished, but the key is
            // consumed either way, so volume keys never change the volume here.
            if (mPageWidget.isFinished()) {
                TurnPage(true, true);
            }
            _result = true;
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
            if (mPageWidget.isFinished()) {
                TurnPage(false, true);
            }
            _result = true;
            break;
        case KeyEvent.KEYCODE_MENU:
            if (mIsFullScreen) {
                mMenuBack.setVisibility(View.VISIBLE);
                if (mSkinDialog.getVisibility() == View.VISIBLE) {
                    mSkinDialog.setVisibility(View.GONE);
                }
                mIsFullScreen = false;
                _result = true;
            } else {
                mMenuBack.setVisibility(View.GONE);
                if (mSkinDialog.getVisibility() == View.VISIBLE) {
                    mSkinDialog.setVisibility(View.GONE);
                }
                mIsFullScreen = true;
                _result = true;
            }
            break;
        default:
            _result = super.onKeyDown(keyCode, event);
        }
        return _result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes volume key releases to match onKeyDown; all other keys go to the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        } else {
            return true;
        }
    }

    /**
     * Builds a synthetic ACTION_DOWN 36 px from the top and 18 px from the left edge for next, or
     * 18 px from the right edge otherwise. drawPage lets the widget work out the direction from
     * that point. When move is false nothing happens.
     */
    private void TurnPage(boolean next, boolean move) {
        long time = SystemClock.uptimeMillis();
        if (next) {
            MotionEvent ev = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 18, 36, 0);
            if (move)
                drawPage(ev);
        } else {
            MotionEvent ev = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, mScreenWidth - 18, 36, 0);
            if (move)
                drawPage(ev);
        }
    }

    /**
     * Turns the held event into a MOVE at fixed coordinates chosen by the up flag, then continues
     * the gesture with MSG_PAGE_2.
     */
    void setEvent(Hodler h) {
        if (h.up) {
            h.ev.setAction(MotionEvent.ACTION_MOVE);
            h.ev.setLocation(189, 83);
        } else {
            h.ev.setAction(MotionEvent.ACTION_MOVE);
            h.ev.setLocation(133, 83);
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PAGE_2, h), 1);
    }

    /**
     * True from a page-turn ACTION_DOWN until its ACTION_UP. It blocks a second turn, and it keeps
     * dispatchTouchEvent from treating the gesture as a central-zone touch.
     */
    private boolean isPageTurn = false;
    private float mLastMotionX;

    private void doNext(MotionEvent ev) {
        mPageWidget.doTouchEvent1(ev);
    }

    /**
     * Carries a synthetic event and its direction flag through the MSG_PAGE_* messages, one object
     * for the whole gesture.
     */
    class Hodler {
        public MotionEvent ev;
        public boolean up;

        public Hodler(MotionEvent e, boolean up) {
            ev = e;
            this.up = up;
        }
    }

    /**
     * Each constant's int code equals its ordinal, from 0 for PREVIOUS to 5 for REFRESH.
     */
    enum Direction {
        PREVIOUS(0),
        NEXT(1),
        NONE(2),
        JUMPTOPREVIOUS(3),
        PRELOAD(4),
        REFRESH(5);

        int value;

        Direction(int value) {
            this.value = value;
        }
    }

    /**
     * Performs the same page step as the touch listener's ACTION_DOWN, without any drag. At a
     * chapter boundary it posts the chapter message and returns before setBitmaps, so the widget
     * keeps the old page. Otherwise the new page is shown at once without animation.
     */
    void drawPage(MotionEvent e) {
        mPageWidget.abortAnimation();
        mPageWidget.calcCornerXY(e.getX(), e.getY());
        pagefactory.onDraw(mCurPageCanvas);
        if (mPageWidget.DragToRight()) {
            try {
                pagefactory.prePage();
            } catch (IOException e1) {
                Log.e("Page", e1.toString());
            }
            if (pagefactory.isfirstPage()) {
                mHandler.sendEmptyMessage(MSG_DATA_PREV);
                return;
            }
            pagefactory.onDraw(mNextPageCanvas);
        } else {
            try {
                pagefactory.nextPage();
            } catch (IOException e1) {
                Log.e("Page", e1.toString());
            }
            if (pagefactory.islastPage()) {
                mHandler.sendEmptyMessage(MSG_DATA_NEXT);
                return;
            }
            pagefactory.onDraw(mNextPageCanvas);
        }
        mPageWidget.setMove(false);
        mPageWidget.setBitmaps();
    }

    private boolean move = false;
    /**
     * Direction of the last touch turn, as returned by DragToRight and passed to resetTouch at a
     * chapter boundary.
     */
    private boolean right = true;
    private int mTouchSlop = 0;
    /**
     * currentNight is set while image content is shown under a temporary day theme instead of
     * night. lastImage is set while the image-mode button state is in force.
     */
    private boolean currentNight = false;
    private boolean lastImage = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch counts as activity for the wake-lock timer.
        mTimeOutCount = 0;
        boolean _result = false;

        // Cases are checked in order: a cancelled gesture with the menu open closes the skin
        // dialog or the menu; the help overlay swallows touches until an ACTION_UP hides it; the
        // central zone handles brightness and the menu; everything else goes to the views.
        if (!mIsFullScreen && ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mSkinDialog.getVisibility() == View.VISIBLE) {
                mSkinDialog.setVisibility(View.GONE);
            } else {
                mMenuBack.setVisibility(View.GONE);
                mIsFullScreen = true;
            }
            _result = true;
        } else if (mHelp != null && mHelp.getVisibility() == View.VISIBLE) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                mHelp.setVisibility(View.GONE);
            }
            _result = true;
        } else if (mIsFullScreen && !isPageTurn && ev.getX() > ((mScreenWidth - getSize(0)) / 2)
                && ev.getX() < (mScreenWidth / 2 + getSize(0) / 2) && ev.getY() > (mScreenHeight - getSize(1)) / 2
                && ev.getY() < (mScreenHeight / 2 + getSize(1) / 2)) {
            // 屏幕中央区域：上下滑动调节亮度，点击呼出菜单
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                pointY = (int) ev.getY();
            }

            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // Vertical moves of more than 2 px show the brightness panel and step brightness
                // by 2 against the direction of travel. pointY is then moved up to the current
                // point, so each step is measured from the last one.
                if (Math.abs(ev.getY() - pointY) > 2) {
                    if (mScreenLightMain.getVisibility() != View.VISIBLE) {
                        mScreenLightMain.setVisibility(View.VISIBLE);
                    }
                    setBrightLess((int) ev.getY() - pointY, false);
                    pointY = (int) ev.getY();
                }
            }

            // The zone requires full screen, so a release with the panel hidden opens the menu. A
            // release with the panel shown saves the brightness and hides the panel 100 ms later
            // through MSG_LIGHT_CLOSE.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (mScreenLightMain.getVisibility() != View.VISIBLE) {
                    if (mIsFullScreen) {
                        mMenuBack.setVisibility(View.VISIBLE);
                        if (mSkinDialog.getVisibility() == View.VISIBLE) {
                            mSkinDialog.setVisibility(View.GONE);
                        }
                        mIsFullScreen = false;
                        return true;
                    } else if (!mIsFullScreen && mSkinDialog.getVisibility() == View.GONE) {
                        mMenuBack.setVisibility(View.GONE);
                        mIsFullScreen = true;
                        return true;
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_LIGHT_CLOSE, 100);
                }
            }
            _result = true;
        } else {
            // A release outside the zone hides the brightness panel without sending
            // MSG_LIGHT_CLOSE, so the brightness is not saved on this path.
            if (ev.getAction() == MotionEvent.ACTION_UP && mScreenLightMain.getVisibility() == View.VISIBLE) {
                mScreenLightMain.setVisibility(View.INVISIBLE);
            }
            // While the loading dialog is showing, touches are consumed here instead of reaching
            // the page.
            if (m_progressDialog != null && m_progressDialog.isShowing()) {
                _result = true;
            } else {
                _result = super.dispatchTouchEvent(ev);
            }
        }
        return _result;
    }

    /**
     * Latest cache progress counts from the download broadcast.
     */
    private int mDownCurrent;
    private int mDownTotal;

    /**
     * 0 gives mScreenLightView's width; any other value gives its height.
     */
    private int getSize(int index) {
        if (index == 0) {
            return mScreenLightView.getWidth();
        } else {
            return mScreenLightView.getHeight();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        mTimeOutCount = 0;
        boolean _result = false;
        // With the menu open, Back closes the skin dialog on any key action. It hides the menu
        // only on ACTION_UP while also consuming the ACTION_DOWN, so onKeyDown's finish() never
        // runs for that press. Otherwise it clears the help overlay the same way before falling
        // back to normal dispatch.
        if (!mIsFullScreen && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mSkinDialog.getVisibility() == View.VISIBLE) {
                mSkinDialog.setVisibility(View.GONE);
                _result = true;
            } else {
                if (mMenuBack.getVisibility() == View.VISIBLE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        mMenuBack.setVisibility(View.GONE);
                        mIsFullScreen = true;
                    }
                    _result = true;
                } else {
                    if (mHelp != null && mHelp.getVisibility() == View.VISIBLE) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            mHelp.setVisibility(View.GONE);
                        }
                        _result = true;
                    } else {
                        _result = super.dispatchKeyEvent(event);
                    }
                }
            }
        } else {
            _result = super.dispatchKeyEvent(event);
        }
        return _result;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once. The wake lock is taken here and released in onPause.
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction("com.book.ui.hint");
        intentFilter.addAction("com.book.ui.down_cache");
        registerReceiver(mBatInfoReceiver, intentFilter);
        switchWakeLock(true);

    }

    @Override
    public void onPause() {
        // Undoes onResume in reverse: the receiver registered there is removed and the wake lock
        // is released.
        unregisterReceiver(mBatInfoReceiver);
        switchWakeLock(false);
        super.onPause();
    }

    /**
     * Keeps the factory's page count on the record; nothing happens before a record is loaded.
     */
    public void setPageCount(int count) {
        if (mReadRecent != null) {

            mReadRecent.PageCount = count;
        }
    }

    @Override
    public void finish() {
        // Frees the page bitmaps as soon as the activity finishes. onDestroy calls recycle()
        // again, and the null and isRecycled checks make the second call do nothing.
        recycle();
        super.finish();

    }

    @Override
    protected void onDestroy() {
        recycle();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * The widget and factory are recycled before the bitmaps they draw from. Both bitmap fields
     * are then set to null, so handler messages that check them after this point do nothing.
     */
    public void recycle() {
        if (mPageWidget != null) {
            mPageWidget.recycle();
        }
        if (pagefactory != null) {
            pagefactory.recycle();
        }
        if (mCurPageBitmap != null) {
            if(!mCurPageBitmap.isRecycled()){
            mCurPageBitmap.recycle();
            }
        }
        mCurPageBitmap = null;

        if (mNextPageBitmap != null) {
        	 if(!mNextPageBitmap.isRecycled()){
            mNextPageBitmap.recycle();
        	 }
        }
        mNextPageBitmap = null;

    }

    /**
     * Reads a chapter index file for this book made of line pairs: a chapter name, then its
     * numeric position. Blank name lines are skipped, and a missing, blank or non-numeric position
     * line ends the scan. Going forward, it returns the first chapter past ReadPosition. Going
     * back, it returns the chapter before the one holding ReadPosition. With positions 0, 500 and
     * 1200 and ReadPosition 800, forward gives 1200 and back gives 0. A missing file, no match or
     * any exception, such as parseLong on "12.5", which passes the pattern, returns null.
     */
    Chapter doTxtChapter(boolean up) {
        BufferedInputStream buffer = null;
        Chapter ch = null;
        String file = Util.getBookFilePath(String.format("file://book-prograph-%d", mReadRecent.BookID), "b" + mReadRecent.BookID);
        File f = new File(file);
        if (!(f.exists() && f.isFile()))
            return null;
        int index = 1;

        try {
            buffer = new BufferedInputStream(new FileInputStream(file));
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(buffer), 10240); // 允许缓存最大容量10k
            String lineText = "";

            ArrayList<Chapter> list = new ArrayList<Chapter>();
            while ((lineText = bufferReader.readLine()) != null) {

                if (lineText.length() <= 0) {
                    continue;
                }
                // Chapter is an inner class of Book, so each entry needs a Book instance to be
                // created from. Entries are numbered from 1 in file order, one for each
                // name/position pair.
                Chapter cur = (new Book()).new Chapter();
                cur.BookID = mReadRecent.BookID;
                cur.ChapterID = index;
                cur.ChapterName = lineText;
                lineText = bufferReader.readLine();
                if (lineText == null)
                    break;
                if (lineText.length() <= 0)
                    break;
                lineText = lineText.trim();
                if (!Pattern.matches("\\d{1,}\\.?\\d*?", lineText))
                    break;
                cur.CurrentPos = Long.parseLong(lineText);
                cur.file = "txt";

                if (up) {
                    // The last collected entry is the chapter that holds ReadPosition. An exact
                    // match therefore returns that last entry, while passing ReadPosition returns
                    // the one two back; with fewer entries than that, the result is null.
                    if (cur.CurrentPos == mReadRecent.ReadPosition) {
                        if (list.size() > 0) {
                            ch = list.get(list.size() - 1);
                        }
                        break;
                    } else if (cur.CurrentPos > mReadRecent.ReadPosition) {
                        if (list.size() > 1) {
                            ch = list.get(list.size() - 2);
                        }
                        break;
                    } else {
                        list.add(cur);
                    }
                } else {
                    if (cur.CurrentPos > mReadRecent.ReadPosition) {
                        ch = cur;
                        break;
                    }
                }

                index++;
            }
            bufferReader.close();
            buffer.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (buffer != null)
                    buffer.close();
            } catch (IOException e) {
            }
        }
        return ch;
    }
}
