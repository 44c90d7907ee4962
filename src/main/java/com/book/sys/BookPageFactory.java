/*
 * Lays out and paints reading pages for a Page screen in three modes picked by mMode: 1 pages
 * through a memory-mapped text file by byte offsets, 0 pages through in-memory strings pre-split
 * into width-fitting lines, and 2 hands image chapters to a GifUtil. The setters recompute the
 * visible area, the lines per page (mLineCount) and PageFontCount, which caps how far the
 * paragraph readers scan. In file mode nextPage and prePage move the window
 * m_mbBufBegin..m_mbBufEnd with readParagraphForward/Back inside pageDown/pageUp and cache the
 * result in m_lines. onDraw paints m_lines plus a footer with progress, time and battery. One of
 * openbook, readString or readImage must run before paging or drawing, and mode-2 calls need the
 * mUtil that readImage creates.
 */
package com.book.sys;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;

import com.book.data.Book;
import com.book.data.Book.ImageBook;
import com.book.data.Book.SiteColor;
import com.book.data.Book.TxtLine;
import com.book.data.DataProvider;
import com.book.ui.Page;
import com.book.ui.R;
import com.book.util.ImageUtil;
import com.book.util.Util;
import com.book.util.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Vector;

import org.mozilla.intl.chardet.CharsetDetector;

public class BookPageFactory {

    private File book_file = null;
    /**
     * Read-only map of the whole file; m_mbBufBegin and m_mbBufEnd are byte offsets into it for
     * the start and end of the page on screen.
     */
    private MappedByteBuffer m_mbBuf = null;
    /**
     * Byte length of the opened file in mode 1; in string mode measure() reuses it as a running
     * character count of all laid-out lines.
     */
    private long m_mbBufLen = 0;
    private int m_mbBufBegin = 0;
    private int m_mbBufEnd = 0;
    private String m_strCharsetName = "UTF-8";
    private Bitmap m_book_bg = null;
    /**
     * Chosen per content by the caller; above zero the footer shows a volume number mCIndex+1,
     * otherwise a chapter number mCIndex.
     */
    private int cType = 0;
    private int m_textColor = Color.BLACK;
    private int m_backColor = Color.parseColor("#FBECD2"); // 背景颜色
    private int m_fontSize = 24;                // 字体大小
    private int lineSpace = 10; // 行间距
    private int mPageIndex = 1; // 当前面数
    private int mWidth;
    private int mHeight;
    private int mPaddingTop = 6;
    private int mPaddingLeft = 6;
    private int mPaddingRight = 6;
    private int mPaddingBottom = 6;
    /**
     * Number of pages in string mode; measure() sets it and nextPage compares mPageIndex against
     * it.
     */
    private int mPageCount = 0;
    private int mLineCount; // 每页可以显示的行数
    private int mBottomLineHeight = 1;
    /**
     * A non-null value makes the footers draw the time and battery icon; it starts as "100%" so
     * they show before any battery update arrives.
     */
    private String mBetteryCount = "100%";
    private float mVisibleHeight; // 绘制内容的高
    private float mVisibleWidth; // 绘制内容的宽
    private boolean m_isfirstPage, m_islastPage;
    private Paint mPaint;
    private Paint btmPaint;
    private Paint betteryPaint;
    private Vector<String> m_lines = new Vector<String>();
    private Vector<TxtLine> mTextList = new Vector<TxtLine>();
    /**
     * Distance from the right edge where the time text and battery icon of the footer begin.
     */
    private int mRightBottom = 90;
    private int btnMargin = 8;
    /**
     * File offset where the last mode-1 pageDown started; measuretext() rewinds m_mbBufEnd to it
     * so a relayout redraws the same page.
     */
    private int curPos = 0;
    /**
     * Pixel offsets of the battery icon's parts, replaced in the constructor by dimension
     * resources.
     */
    private float mBettery_1 = 45;
    private float mBettery_2 = 8;
    private float mBettery_3 = 48;
    private float mBettery_4 = 11;
    private float mBettery_5 = 3;
    private float mBettery_6 = 6;
    private float mBettery_7 = 1;
    private float mBettery_8 = 2;
    private float mBettery_9 = 2;
    // 电量比例
    private float bettryFill = 0.1f;
    /**
     * When false, measure() jumps straight to the last page of the new string content.
     */
    private boolean doNext = true;

    //是否VIP，如果是VIP则使用系统缩放功能
    private boolean Vip = false;
    //新屏幕密度
    private int newDensity = 160;
    //当前屏幕密度
    private int curDensity = 160;
    //默认底部文字大小
    private int bottomFontSize = 12;
    //每页最大文字数
    private int PageFontCount = 800;
    private Page mPage;

    /**
     * 0 for string content, 1 for a text file, 2 for image content; most public methods branch on
     * it.
     */
    private int mMode;
    private String[] mContent;
    private String mTitle = "";
    /**
     * Chapter or volume index printed in the footer.
     */
    private int mCIndex = 1;
    /**
     * Direction handed to GifUtil.doTouchEvent: true for forward, false for back.
     */
    private boolean ImageNext = true;
    private GifUtil mUtil;
    boolean mFirst = true;

    /**
     * Reads the screen density, builds the body, footer and battery paints, and pulls paddings,
     * line spacing and battery sizes from dimension resources before deriving the page geometry.
     */
    public BookPageFactory(int w, int h, Page page) {
        mWidth = w;
        mHeight = h;
        mPage = page;
        DisplayMetrics dm = new DisplayMetrics();
        mPage.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        curDensity = dm.densityDpi;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mPaint.setTextAlign(Align.LEFT);
        mPaint.setTextSize(m_fontSize);
        mPaint.setColor(m_textColor);
        mPaint.setTypeface(Typeface.SERIF);
        mPaint.setSubpixelText(true);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);

        btmPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        btmPaint.setTextAlign(Align.LEFT);
        bottomFontSize = mPage.getResources().getDimensionPixelSize(R.dimen.page_bottom_text_size);
        btmPaint.setTextSize(bottomFontSize);
        btmPaint.setColor(m_textColor);
        btmPaint.setTypeface(Typeface.SERIF);
        btmPaint.setSubpixelText(true);
        btmPaint.setAntiAlias(true);
        btmPaint.setFilterBitmap(true);

        betteryPaint = new Paint();
        betteryPaint.setColor(m_textColor);
        betteryPaint.setStyle(Style.STROKE);
        FontMetrics metrics = btmPaint.getFontMetrics();
        // Footer text height from the top of the tallest glyph to the bottom of descenders,
        // rounded up; footer baselines sit half of it above the bottom edge.
        mBottomLineHeight = (int) Math.ceil(metrics.descent - metrics.top);
        lineSpace = mPage.getResources().getDimensionPixelSize(R.dimen.read_page_text_line_space);
        mPaddingLeft = (int) mPage.getResources().getDimension(R.dimen.page_padding_left);
        mPaddingRight = (int) mPage.getResources().getDimension(R.dimen.page_padding_right);
        mPaddingTop = (int) mPage.getResources().getDimension(R.dimen.page_padding_top);
        mPaddingBottom = (int) mPage.getResources().getDimension(R.dimen.page_padding_bottom);
        mRightBottom = (int) mPage.getResources().getDimension(R.dimen.page_bottom_right_text);

        mVisibleWidth = mWidth - mPaddingLeft - mPaddingRight;
        // btnMargin keeps a strip above the bottom padding free of body text.
        mVisibleHeight = mHeight - mPaddingTop - mPaddingBottom - btnMargin;
        // Example: height 800, top and bottom padding 6, margin 8 gives 780; with font 24 and
        // spacing 10 each line takes 34, so 22 lines fit.
        mLineCount = (int) (mVisibleHeight / (m_fontSize + lineSpace)); //可显示的行数

        mBettery_1 = page.getResources().getDimension(R.dimen.read_page_bettry_1);
        mBettery_2 = page.getResources().getDimension(R.dimen.read_page_bettry_2);
        mBettery_3 = page.getResources().getDimension(R.dimen.read_page_bettry_3);
        mBettery_4 = page.getResources().getDimension(R.dimen.read_page_bettry_4);
        mBettery_5 = page.getResources().getDimension(R.dimen.read_page_bettry_5);
        mBettery_6 = page.getResources().getDimension(R.dimen.read_page_bettry_6);
        mBettery_7 = page.getResources().getDimension(R.dimen.read_page_bettry_7);
        mBettery_8 = page.getResources().getDimension(R.dimen.read_page_bettry_8);
        mBettery_9 = page.getResources().getDimension(R.dimen.read_page_bettry_9);

        // Characters per line are estimated from the width of "a", then multiplied by the line
        // count; example: width 700 and "a" 14 wide give 50 per line, times 22 lines is 1100, and
        // the next line adds half again for 1650.
        int mPageCounts = (int) mVisibleWidth / (int) mPaint.measureText("a", 0, 1) * mLineCount;
        mPageCounts = mPageCounts + (int) (mPageCounts * 0.5);
        PageFontCount = mPageCounts;
    }

    /**
     * Recomputes the geometry for a new size, then measure() rebuilds the string line list or
     * rewinds file mode to the current page start.
     */
    public void setScreenSize(int w, int h) {
        mWidth = w;
        mHeight = h;
        mVisibleWidth = mWidth - mPaddingLeft - mPaddingRight;
        mVisibleHeight = mHeight - mPaddingTop - mPaddingBottom - btnMargin;
        mLineCount = (int) (mVisibleHeight / (m_fontSize + lineSpace)); //可显示的行数
        int mPageCounts = (int) mVisibleWidth / (int) mPaint.measureText("a", 0, 1) * mLineCount;
        mPageCounts = mPageCounts + (int) (mPageCounts * 0.5);
        PageFontCount = mPageCounts;
        measure();
    }

    /**
     * Updates the body paint and the per-page counts; it does not call measure(), so lines already
     * laid out keep their old breaks until the next layout.
     */
    public void setTextSize(int m_fontSize) {
        this.m_fontSize = m_fontSize;
        mPaint.setTextSize(this.m_fontSize);
        mLineCount = (int) (mVisibleHeight / (this.m_fontSize + lineSpace)); //可显示的行数
        int mPageCounts = (int) mVisibleWidth / (int) mPaint.measureText("a", 0, 1) * mLineCount;
        mPageCounts = mPageCounts + (int) (mPageCounts * 0.5);
        PageFontCount = mPageCounts;
    }

    /**
     * Footer text and battery icon share the body text colour.
     */
    public void setTextColor(int m_textColor) {
        this.m_textColor = m_textColor;
        mPaint.setColor(m_textColor);
        btmPaint.setColor(m_textColor);
        betteryPaint.setColor(this.m_textColor);
    }

    /**
     * Same recalculation as setTextSize but for the gap between lines; no relayout is triggered
     * here.
     */
    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
        mLineCount = (int) (mVisibleHeight / (m_fontSize + this.lineSpace)); //可显示的行数
        int mPageCounts = (int) mVisibleWidth / (int) mPaint.measureText("a", 0, 1) * mLineCount;
        mPageCounts = mPageCounts + (int) (mPageCounts * 0.5);
        PageFontCount = mPageCounts;
    }

    /**
     * Replaces all four paddings and recomputes the visible area and counts without relayout.
     */
    public void setPadding1(int left, int top, int right, int bottom) {
        mPaddingTop = top;
        mPaddingLeft = left;
        mPaddingRight = right;
        mPaddingBottom = bottom;
        mVisibleWidth = mWidth - mPaddingLeft - mPaddingRight;
        mVisibleHeight = mHeight - mPaddingTop - mPaddingBottom - btnMargin;
        mLineCount = (int) (mVisibleHeight / (m_fontSize + lineSpace)); //可显示的行数
        int mPageCounts = (int) mVisibleWidth / (int) mPaint.measureText("a", 0, 1) * mLineCount;
        mPageCounts = mPageCounts + (int) (mPageCounts * 0.5);
        PageFontCount = mPageCounts;
    }

    /**
     * Switches to file mode, detects the charset, and maps the whole file; a pos of -1 or less
     * keeps the previous begin and end offsets.
     */
    public void openbook(String strFilePath, int pos, String name) {
        if (mPage.mNextPageCanvas != null)
            mPage.mNextPageCanvas.setDensity(curDensity);
        btmPaint.setTextSize(bottomFontSize);

        try {
            mMode = 1;
            book_file = new File(strFilePath);
            if (name != null)
                mTitle = tools.subString(name, 20);

            // Runs before mapping so m_strCharsetName is set for the first pageDown decode.
            detectEncode();
            long lLen = book_file.length();
            m_mbBufLen = (int) lLen;
            // Setting both ends to pos makes the first pageDown lay out forward from pos.
            if (pos > -1) {
                m_mbBufBegin = pos;
                m_mbBufEnd = pos;
            }
            RandomAccessFile raf = new RandomAccessFile(book_file, "r");
            try {
                // The mapping stays usable after the channel is closed in the finally block, as
                // the NIO mapping contract allows.
                m_mbBuf = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, lLen);
            } finally {
                raf.close();
            }
        } catch (Exception e) {
            // Any failure is only logged, so m_mbBuf can remain null or hold a previously opened
            // file.
            Log.e("File", e.toString());
        }
    }

    /**
     * Guesses the charset from at most the first 5 KB, falling back to "utf-8"; on an exception
     * the previous charset name is kept.
     */
    private void detectEncode() {
        BufferedInputStream bis;
        try {
            bis = new BufferedInputStream(new FileInputStream(book_file));
            CharsetDetector detector = new CharsetDetector();
            m_strCharsetName = detector.detectChineseCharset(bis, 5 * 1024, "utf-8");
            bis.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Loads a chapter as string paragraphs; count is the page to show and is raised to 1 if lower.
     * measure() splits the text into lines, and clearing m_lines makes the next onDraw lay out
     * that page.
     */
    public void readString(String[] content, int count, int index, String name, int type) {
        if (mPage.mNextPageCanvas != null)
            mPage.mNextPageCanvas.setDensity(curDensity);
        btmPaint.setTextSize(bottomFontSize);
        mMode = 0;
        Vip = false;
        mContent = content;
        mCIndex = index;
        cType = type;
        if (name != null)
            mTitle = tools.subString(name, 20);
        // measure() below may still move mPageIndex to the last page when doNext is false.
        mPageIndex = count < 1 ? 1 : count;
        measure();
        m_lines.clear();
    }

    /**
     * Loads an image chapter: picks the site's filter colours and the saved ImageBook state, then
     * builds a GifUtil sized to the screen and starts it.
     */
    public void readImage(String[] content, int SiteID, int BookID, int index, String name, int type, boolean vip) {
        mMode = 2;
        mContent = content;
        mCIndex = index;
        cType = type;
        Vip = vip;
        if (name != null)
            mTitle = tools.subString(name, 12);
        mPageIndex = 0;
        m_lines.clear();

        // FilterColor is a comma-separated list split into an array for GifUtil.
        SiteColor sColor = DataProvider.getInstance(mPage).getSiteColor(SiteID);
        ImageBook book = DataProvider.getInstance(mPage).getImageBook(BookID);

        newDensity = mPage.m_setting.getDensity();
        ZoomButton();

        mUtil = new GifUtil(mPage, mWidth, mHeight, mPage, curDensity, newDensity);
        // Footer text shrinks with the zoom density; example: size 18, newDensity 240, curDensity
        // 320 gives 18*240/320 = 13 after integer division.
        btmPaint.setTextSize(bottomFontSize * newDensity / curDensity);

        mUtil.setHandler(mPage.mHandler);
        if (sColor != null && sColor.FilterColor != null && sColor.FilterColor.length() > 0) {
            mUtil.setFilterColor(sColor.FilterColor.split(","));
        }
        // With no saved state for this book, a zeroed ImageBook is used so GifUtil starts from the
        // beginning.
        if (book == null) {
            book = new Book().new ImageBook();
            book.BookID = BookID;
            book.Serial = 0;
            book.Index = 0;
            book.Rheight = 0;
            book.Aheight = 0;
            book.Width = 0;
        }
        mUtil.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        mUtil.setImageBook(book);
        mUtil.setImageUrl(content);
        if (mPage.mNextPageCanvas != null)
            mPage.mNextPageCanvas.setDensity(newDensity);
        mUtil.ready();
    }

    /**
     * Finds where the paragraph ending at nFromPos begins by scanning backward for the previous
     * line feed, and returns the bytes from just after it up to nFromPos. A match at the very
     * first position checked is ignored, because that is the break ending the paragraph just
     * above.
     */
    protected byte[] readParagraphBack(int nFromPos) {
        int i;
        byte b0, b1;
        if (m_strCharsetName.equals("UTF-16LE")) {
            i = nFromPos - 2;
            // Byte 0 is never examined; the scan also stops once it is more than PageFontCount
            // bytes back.
            while (i > 0) {
                b0 = m_mbBuf.get(i);
                b1 = m_mbBuf.get(i + 1);
                // In UTF-16LE a newline is the pair 0x0a 0x00, so the start is set past both
                // bytes; a lone 0x0a moves the start one byte on.
                if (b0 == 0x0a && b1 == 0x00 && i != nFromPos - 2) {
                    i += 2;
                    break;
                } else if (b0 == 0x0a && i != nFromPos - 2) {
                    i += 1;
                    break;
                }
                if (nFromPos - i > -1 && nFromPos - i > PageFontCount)
                    break;
                i--;
            }

        } else if (m_strCharsetName.equals("UTF-16BE")) {
            i = nFromPos - 2;
            while (i > 0) {
                b0 = m_mbBuf.get(i);
                b1 = m_mbBuf.get(i + 1);
                if (b0 == 0x00 && b1 == 0x0a && i != nFromPos - 2) {
                    i += 2;
                    break;
                } else if (b0 == 0x0a && i != nFromPos - 2) {
                    i += 1;
                    break;
                }
                if (nFromPos - i > -1 && nFromPos - i > PageFontCount)
                    break;
                i--;
            }
        } else {
            // For byte charsets, "\r\n" or "\n\n" moves the start past the pair; example:
            // "ab\r\ncd" with nFromPos 6 checks i=4, then i=3 finds 0x0a and returns "cd".
            i = nFromPos - 2;
            while (i > 0) {
                b0 = m_mbBuf.get(i);
                b1 = m_mbBuf.get(i + 1);
                if (((b0 == 0x0d && b1 == 0x0a) || (b0 == 0x0a && b1 == 0x0a)) && i != nFromPos - 2) {
                    i += 2;
                    break;
                } else if (b0 == 0x0a && i != nFromPos - 2) {
                    i += 1;
                    break;
                }
                if (nFromPos - i > -1 && nFromPos - i > PageFontCount)
                    break;
                i--;
            }
        }
        // nFromPos below 2 starts i negative; clamping to 0 returns bytes from the file start.
        if (i < 0) {
            i = 0;
        }
        int nParaSize = nFromPos - i;
        byte[] buf = new byte[nParaSize];
        for (int j = 0; j < nParaSize; j++) {
            buf[j] = m_mbBuf.get(i + j);
        }

        return buf;
    }

    /**
     * Reads from nFromPos up to and including the next line break, two bytes per step, and returns
     * those bytes. It stops early after more than PageFontCount bytes or when fewer than two bytes
     * remain.
     */
    protected byte[] readParagraphForward(int nFromPos) {
        int nStart = nFromPos;
        int i = nStart;
        byte b0, b1;
        if (m_strCharsetName.equals("UTF-16LE")) {
            while (i < m_mbBufLen - 1) {
                b0 = m_mbBuf.get(i++);
                b1 = m_mbBuf.get(i++);
                if (b0 == 0x0a && b1 == 0x00) {
                    break;
                } else if (b0 == 0x0a) {
                    i -= 1;
                    break;
                } else if (b1 == 0x0a) {
                    break;
                }
                if (i - nFromPos > -1 && i - nFromPos > PageFontCount)
                    break;
            }
        } else if (m_strCharsetName.equals("UTF-16BE")) {
            while (i < m_mbBufLen - 1) {
                b0 = m_mbBuf.get(i++);
                b1 = m_mbBuf.get(i++);
                if (b0 == 0x00 && b1 == 0x0a) {
                    break;
                } else if (b0 == 0x0a) {
                    i -= 1;
                    break;
                } else if (b1 == 0x0a) {
                    break;
                }
                if (i - nFromPos > -1 && i - nFromPos > PageFontCount)
                    break;
            }
        } else {
            while (i < m_mbBufLen - 1) {
                b0 = m_mbBuf.get(i++);
                b1 = m_mbBuf.get(i++);
                if (b0 == 0x0d && b1 == 0x0a) {
                    break;
                } else if (b0 == 0x0a && b1 == 0x0a) {
                    break;
                } else if (b0 == 0x0a) {
                    i -= 1;
                    break;
                } else if (b1 == 0x0a) {
                    break;
                }
                if (i - nFromPos > -1 && i - nFromPos > PageFontCount)
                    break;
            }
        }

        int nParaSize = i - nStart;
        byte[] buf = new byte[nParaSize];
        for (i = 0; i < nParaSize; i++) {
            buf[i] = m_mbBuf.get(nFromPos + i);
        }

        return buf;
    }

    /**
     * Builds the lines of one page. In file mode it lays out forward from m_mbBufEnd and leaves
     * m_mbBufEnd at the first byte not shown; in the other branch it slices mTextList by
     * mPageIndex.
     */
    protected Vector<String> pageDown() {
        Vector<String> lines = new Vector<String>();
        if (mMode == 1) {
            String strParagraph = "";
            // Remembered so measuretext() can lay out this same page again.
            curPos = m_mbBufEnd;
            while (lines.size() < mLineCount && m_mbBufEnd < m_mbBufLen) {
                byte[] paraBuf = readParagraphForward(m_mbBufEnd);
                m_mbBufEnd += paraBuf.length;
                try {
                    strParagraph = new String(paraBuf, m_strCharsetName);

                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }
                // Double newlines are folded into "\r\n" so both conventions split into the same
                // pieces.
                strParagraph = strParagraph.replaceAll("\n\n", "\r\n");
                String[] data = strParagraph.split("\r\n");
                // Each piece becomes an iLine carrying its byte length in the file charset;
                // entries with empty text, len 0 and a br string stand for the line breaks between
                // pieces.
                Vector<iLine> newData = new Vector<iLine>();
                if (data.length > 1) {
                    for (int j = 0; j < data.length; j++) {
                        String[] sData = data[j].split("\n");
                        if (sData.length > 1) {
                            for (int k = 0; k < sData.length; k++) {
                                iLine newL = new iLine();
                                newL.line = sData[k];
                                newL.wrap = true;
                                try {
                                    newL.len = sData[k].getBytes(m_strCharsetName).length;
                                } catch (UnsupportedEncodingException e) {

                                    e.printStackTrace();
                                }

                                newData.add(newL);
                                iLine newL1 = new iLine();
                                newL1.line = "";
                                newL1.wrap = false;
                                newL1.br = "\n";
                                newL1.len = 0;
                                newData.add(newL1);
                            }
                        } else {
                            iLine newL = new iLine();
                            newL.line = data[j];
                            newL.wrap = true;
                            try {
                                newL.len = data[j].getBytes(m_strCharsetName).length;
                            } catch (UnsupportedEncodingException e) {

                                e.printStackTrace();
                            }

                            newData.add(newL);
                        }

                        iLine newL = new iLine();
                        newL.line = "";
                        newL.wrap = false;
                        newL.br = "\r\n";
                        newL.len = 0;
                        newData.add(newL);
                    }
                } else {
                    String[] sData = strParagraph.split("\n");
                    if (sData.length > 1) {
                        for (int j = 0; j < sData.length; j++) {
                            iLine newL = new iLine();
                            newL.line = sData[j];
                            newL.wrap = true;
                            try {
                                newL.len = sData[j].getBytes(m_strCharsetName).length;
                            } catch (UnsupportedEncodingException e) {

                                e.printStackTrace();
                            }

                            newData.add(newL);
                            iLine newL1 = new iLine();
                            newL1.line = "";
                            newL1.wrap = false;
                            newL1.br = "\n";
                            newL1.len = 0;
                            newData.add(newL1);
                        }
                    } else {
                        iLine newL = new iLine();
                        // A paragraph without internal breaks loses its \r, \n and tab characters
                        // for display, and a break entry is added if it had a trailing break.
                        newL.line = strParagraph.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\t", "");
                        try {
                            newL.len = strParagraph.getBytes(m_strCharsetName).length;
                        } catch (UnsupportedEncodingException e) {

                            e.printStackTrace();
                        }
                        newL.wrap = false;
                        newData.add(newL);
                        if (strParagraph.indexOf("\r\n") != -1) {
                            iLine newL1 = new iLine();
                            newL1.line = "";
                            newL1.wrap = false;
                            newL1.br = "\r\n";
                            newL1.len = 0;
                            newData.add(newL1);
                        } else {
                            if (strParagraph.replaceAll("\r\n", "").indexOf("\n") != -1) {
                                iLine newL1 = new iLine();
                                newL1.line = "";
                                newL1.wrap = false;
                                newL1.br = "\n";
                                newL1.len = 0;
                                newData.add(newL1);
                            }
                        }
                    }
                }
                // An empty decode still adds a blank line so the loop moves toward mLineCount even
                // when no bytes were read.
                if (strParagraph.length() == 0) {
                    lines.add(strParagraph);
                }
                boolean isEnd = false;
                // sb collects exactly the text that reached the page plus the breaks consumed, to
                // measure how many bytes were used.
                StringBuilder sb = new StringBuilder();
                while (newData.size() > 0 && !isEnd) {
                    iLine line = newData.remove(0);
                    while (line.line.length() > 0) {
                        // breakText returns how many characters of the segment fit in
                        // mVisibleWidth, measuring from the start.
                        int nSize = mPaint.breakText(line.line, true, mVisibleWidth, null);
                        lines.add(line.line.substring(0, nSize).replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", ""));
                        sb.append(line.line.substring(0, nSize));
                        line.line = line.line.substring(nSize);
                        if (lines.size() >= mLineCount) {
                            isEnd = true;
                            // When the page fills exactly at the end of a segment, a following
                            // break entry is consumed too, so the next page does not open with a
                            // blank line.
                            if (line.line.length() == 0) {
                                iLine line1 = null;
                                if (newData.size() > 0)
                                    line1 = newData.remove(0);
                                if (line1 != null && line1.len == 0 && line1.br != null) {
                                    sb.append(line1.br);
                                    isEnd = true;
                                }
                            }
                            break;
                        }
                    }
                    if (isEnd)
                        break;
                    // Break entries add no lines but their characters count toward the consumed
                    // bytes.
                    if (line.len == 0 && line.br != null)
                        sb.append(line.br);
                }

                // 回退未显示部分的字节数
                try {
                    // Moves the end back by the bytes of the paragraph not shown; example: a
                    // 300-byte paragraph of which 180 bytes fit leaves m_mbBufEnd 120 bytes before
                    // the paragraph's end, so the next page resumes mid-paragraph.
                    m_mbBufEnd -= (strParagraph.getBytes(m_strCharsetName).length - sb.toString().getBytes(m_strCharsetName).length);
                } catch (Exception e) {

                }
            }
        } else {
            if (mPageIndex < 1) {
                mPageIndex = 1;
            }
            // Pages are fixed slices of mTextList; example: 20 lines per page and page 3 read
            // indices 40 to 59.
            int nFromPos = (mPageIndex - 1) * mLineCount;
            for (int i = nFromPos; i < mPageIndex * mLineCount
                    && i < mTextList.size(); i++) {
                TxtLine line = mTextList.get(i);
                if (line.lineString != null) {
                    lines.add(line.lineString.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", ""));
                } else {
                    lines.add("");
                }

                // Each line's offset is the running character count from measure(), so
                // m_mbBufBegin ends as the offset of the last such line on the page and feeds the
                // footer percentage.
                if (mPageIndex > 1 && line.offset > 0) {
                    m_mbBufBegin = line.offset;
                }
            }

            if (mPageIndex == 1) {
                m_mbBufBegin = 0;
            }
        }

        return lines;
    }

    /**
     * Finds the start of the page before the current one in file mode by collecting whole
     * paragraphs backward until at least mLineCount wrapped lines exist or the file start is
     * reached.
     */
    protected void pageUp() {
        if (m_mbBufBegin < 0)
            m_mbBufBegin = 0;
        Vector<String> lines = new Vector<String>();
        String strParagraph = "";
        while (lines.size() < mLineCount && m_mbBufBegin > 0) {
            Vector<String> tLines = new Vector<String>();
            byte[] paraBuf = readParagraphBack(m_mbBufBegin);
            m_mbBufBegin -= paraBuf.length;
            try {
                strParagraph = new String(paraBuf, m_strCharsetName);
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
            // Breaks are stripped before wrapping, so each backward paragraph becomes plain
            // wrapped lines.
            strParagraph = strParagraph.replaceAll("\n\n", "").replaceAll("\r\n", "").replaceAll("\n", "");
            if (strParagraph.length() == 0) {
                tLines.add(strParagraph);
            }

            while (strParagraph.length() > 0) {
                int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);

                tLines.add(strParagraph.substring(0, nSize));
                strParagraph = strParagraph.substring(nSize);
            }
            // Earlier paragraphs are inserted in front so lines stays in reading order.
            lines.addAll(0, tLines);
        }
        // Surplus lines at the top are dropped and their bytes added back to m_mbBufBegin;
        // example: 26 lines gathered for a 20-line page drops 6.
        while (lines.size() > mLineCount) {
            try {
                m_mbBufBegin += lines.get(0).getBytes(m_strCharsetName).length;
                lines.remove(0);
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
        }
        // Collapsing the end onto the new start lets the following pageDown lay out forward from
        // there.
        m_mbBufEnd = m_mbBufBegin;
    }

    /**
     * Steps back one page: file mode via pageUp then pageDown, image mode through GifUtil, string
     * mode by decrementing mPageIndex. At the first page it only sets the first-page flag.
     */
    public void prePage() throws IOException {
        if (mMode == 1) {
            if (m_mbBufBegin <= 0) {
                m_mbBufBegin = 0;
                m_isfirstPage = true;
            } else {
                m_isfirstPage = false;
                m_lines.clear();
                pageUp();
                // Reports the new start offset to the Page before lines are rebuilt.
                mPage.updatePosition(m_mbBufBegin);
                m_lines = pageDown();
            }
        } else if (mMode == 2) {
            ImageNext = false;
            // The background is painted on the next-page canvas before GifUtil draws the previous
            // image onto it.
            drawBackGound(mPage.mNextPageCanvas);
            mUtil.doTouchEvent(ImageNext);
        } else {
            if (mPageIndex == 1) {
                m_isfirstPage = true;
            } else {
                m_isfirstPage = false;
                m_lines.clear();
                mPageIndex -= 1;
                mPage.updatePosition(mPageIndex);
                m_lines = pageDown();
            }
        }
    }

    /**
     * Steps forward one page; in file mode the new page starts where the shown one ended.
     */
    public void nextPage() throws IOException {
        if (mMode == 1) {
            // Within one byte of the end counts as the last page, so no empty page follows.
            if (m_mbBufEnd >= m_mbBufLen - 1) {
                // 最后一页
                m_islastPage = true;
            } else {
                m_islastPage = false;
                m_lines.clear();
                m_mbBufBegin = m_mbBufEnd;
                mPage.updatePosition(m_mbBufBegin);
                m_lines = pageDown();
            }
        } else if (mMode == 2) {
            ImageNext = true;
            drawBackGound(mPage.mNextPageCanvas);
            mUtil.doTouchEvent(ImageNext);
        } else {
            // In string mode the last page is reached when the index equals the page count from
            // measure().
            if (mPageIndex == mPageCount)
                m_islastPage = true;
            else {
                m_islastPage = false;
                m_lines.clear();
                mPageIndex += 1;
                mPage.updatePosition(mPageIndex);
                m_lines = pageDown();
            }
        }
    }

    /**
     * Relays the current page only in string mode, for example after measure() rebuilt mTextList.
     */
    public void curPage() {
        if (mMode == 0) {
            m_lines.clear();
            m_lines = pageDown();
        }
    }

    public void onDrawImage() {
        mUtil.doTouchEvent(true);
    }

    public void onDrawNull(Canvas c) {
        drawBackGound(c);
    }

    /**
     * Paints the current page and footer; a null canvas is ignored and image mode paints nothing
     * here.
     */
    public void onDraw(Canvas c) {
        if (c != null) {
            if (mMode == 1) {
                // An empty cache, as after measure() or clearLine(), is refilled before drawing.
                if (m_lines.size() == 0)
                    m_lines = pageDown();
                drawBackGound(c);
                if (m_lines.size() > 0) {
                    int y = mPaddingTop;
                    for (int i = 0; i < m_lines.size(); i++) {
                        String strLine = m_lines.get(i);
                        // ascent() is negative, so the first baseline sits one ascent below the
                        // top padding and each further line is font size plus spacing lower.
                        c.drawText(strLine, mPaddingLeft, y - mPaint.ascent() + (m_fontSize + lineSpace) * i,
                                mPaint);
                    }
                }
                // Progress is the page start's share of the file; example: begin 5000 of 200000
                // bytes gives 0.025, printed "2.5%" by the "#0.0" pattern.
                float rate = (float) (m_mbBufBegin * 1.0 / m_mbBufLen);
                DecimalFormat df = new DecimalFormat("#0.0");
                c.drawText(df.format(rate * 100) + "%" + " " + mTitle, mPaddingLeft, mHeight - mBottomLineHeight / 2, btmPaint);
                if (mBetteryCount != null) {
                    float fLeft = mWidth - mRightBottom;
                    float fTop = mHeight - mBottomLineHeight / 2;
                    c.drawText(Util.getCurrentTime() + " ", fLeft, fTop, btmPaint);
                    betteryPaint.setStyle(Style.FILL);
                    // Small filled rectangle left of the outline, built from the battery offsets.
                    c.drawRect(
                            new Rect((int) (fLeft + mBettery_1),
                                    (int) (fTop - mBettery_2),
                                    (int) (fLeft + mBettery_3),
                                    (int) (fTop - mBettery_5
                                            + mBettery_7)), betteryPaint);
                    betteryPaint.setStyle(Style.STROKE);
                    Rect r2 = new Rect((int) (fLeft + mBettery_3), (int) (fTop - mBettery_4),
                            (int) (mWidth - mPaddingRight - mBettery_6), (int) fTop);
                    c.drawRect(r2, betteryPaint);
                    betteryPaint.setStyle(Style.FILL);
                    // The unfilled part is (width-3)*(1-fill); example: outline 43 wide and fill
                    // 0.75 give 40*0.25 = 10, so the filled bar starts 12 px in and ends 1 px
                    // before the right edge.
                    float bet = r2.right - r2.left - 3;
                    if (bet < 0) bet = 0;
                    bet -= (bet * bettryFill);
                    Rect r3 = new Rect();
                    r3.top = r2.top + 2;
                    r3.bottom = r2.bottom - 1;
                    r3.left = r2.left + 2 + (int) bet;
                    r3.right = r2.right - 1;
                    c.drawRect(r3, betteryPaint);
                }
            } else if (mMode == 2) {
                // Image pages are drawn by GifUtil through drawGif and drawImageFooter.
                return;
            } else {
                if (m_lines.size() == 0)
                    m_lines = pageDown();
                drawBackGound(c);
                if (m_lines.size() > 0) {
                    int y = mPaddingTop;
                    for (int i = 0; i < m_lines.size(); i++) {
                        String strLine = m_lines.get(i);
                        c.drawText(strLine, mPaddingLeft, y - mPaint.ascent() + (m_fontSize + lineSpace) * i,
                                mPaint);
                    }

                    StringBuilder strPercent = new StringBuilder();
                    // In string mode both numbers are character counts from measure(), so the
                    // percentage tracks position within the chapter.
                    strPercent.append(tools.myPercent(m_mbBufBegin, (int) m_mbBufLen) + " " + mTitle);
                    if (cType > 0)
                        strPercent.append(" 第" + (mCIndex + 1) + "卷 ");
                    else
                        strPercent.append(" 第" + (mCIndex) + "章 ");
                    c.drawText(strPercent.toString(), mPaddingLeft, mHeight - mBottomLineHeight / 2, btmPaint);

                    if (mBetteryCount != null) {
                        float fLeft = mWidth - mRightBottom;
                        float fTop = mHeight - mBottomLineHeight / 2;
                        c.drawText(Util.getCurrentTime() + " ", fLeft, fTop, btmPaint);
                        betteryPaint.setStyle(Style.FILL);
                        c.drawRect(
                                new Rect((int) (fLeft + mBettery_1),
                                        (int) (fTop - mBettery_2),
                                        (int) (fLeft + mBettery_3),
                                        (int) (fTop - mBettery_5
                                                + mBettery_7)), betteryPaint);
                        betteryPaint.setStyle(Style.STROKE);
                        Rect r2 = new Rect((int) (fLeft + mBettery_3), (int) (fTop - mBettery_4),
                                (int) (mWidth - mPaddingRight - mBettery_6), (int) fTop);
                        c.drawRect(r2, betteryPaint);
                        betteryPaint.setStyle(Style.FILL);
                        float bet = r2.right - r2.left - 3;
                        if (bet < 0) bet = 0;
                        bet -= (bet * bettryFill);
                        Rect r3 = new Rect();
                        r3.top = r2.top + 2;
                        r3.bottom = r2.bottom - 1;
                        r3.left = r2.left + 2 + (int) bet;
                        r3.right = r2.right - 1;
                        c.drawRect(r3, betteryPaint);
                    }
                }
            }
        }
    }

    /**
     * Stores the battery share for the icon and a percent label; example: level 57 of 100 gives
     * 0.57 and "57%". A scale of 0 makes the integer division throw ArithmeticException.
     */
    public void onBatteryInfoReceiver(int level, int scale) {
        bettryFill = Float.parseFloat(level + "") / Float.parseFloat(scale + "");
        mBetteryCount = String.valueOf((level * 100 / scale)) + "%";
    }

    /**
     * Footer for image mode: same layout as onDraw but every position and size is scaled by
     * newDensity/curDensity to match the zoomed canvas.
     */
    public void drawImageFooter(Canvas c, int width, int height, int currentPage, int maxPage, int page, int pageCount) {
        if (c != null) {
            StringBuilder strPercent = new StringBuilder();
            // Shows image progress as myPercent(page, pageCount), then the 1-based image number
            // over maxPage, then the title and chapter.
            strPercent.append("[图(" + tools.myPercent(page, pageCount) + ")" + (currentPage + 1) + "/" + maxPage + "] " + mTitle);
            strPercent.append(" 第" + (mCIndex) + "章 ");
            // int fields scale with integer division; example: padding 12 at densities 240/320
            // gives 9.
            c.drawText(strPercent.toString(), mPaddingLeft * newDensity / curDensity, height - mBottomLineHeight * newDensity / curDensity / 2, btmPaint);

            if (mBetteryCount != null) {
                float fLeft = width - mRightBottom * newDensity / curDensity;
                float fTop = height - mBottomLineHeight * newDensity / curDensity / 2;
                c.drawText(Util.getCurrentTime() + " ", fLeft, fTop, btmPaint);
                betteryPaint.setStyle(Style.FILL);
                c.drawRect(
                        new Rect((int) (fLeft + mBettery_1 * newDensity / curDensity),
                                (int) (fTop - mBettery_2 * newDensity / curDensity),
                                (int) (fLeft + mBettery_3 * newDensity / curDensity),
                                (int) (fTop - mBettery_5 * newDensity / curDensity
                                        + mBettery_7 * newDensity / curDensity)), betteryPaint);
                betteryPaint.setStyle(Style.STROKE);
                Rect r2 = new Rect((int) (fLeft + mBettery_3 * newDensity / curDensity),
                        (int) (fTop - mBettery_4 * newDensity / curDensity),
                        (int) (width - mPaddingRight * newDensity / curDensity - mBettery_6 * newDensity / curDensity),
                        (int) fTop);
                c.drawRect(r2, betteryPaint);
                betteryPaint.setStyle(Style.FILL);
                float bet = r2.right - r2.left - 4;
                if (bet < 0) bet = 0;
                bet -= (bet * bettryFill);
                Rect r3 = new Rect();
                r3.top = r2.top + 2;
                r3.bottom = r2.bottom - 1;
                r3.left = r2.left + 2 + (int) bet;
                r3.right = r2.right - 1;
                c.drawRect(r3, betteryPaint);
            }
        }
    }

    /**
     * Replaces the background bitmap with one scaled by ImageUtil only when width is positive,
     * recycling the old one first; running out of memory leaves no bitmap, so the plain colour is
     * used.
     */
    public void setBgBitmap(int width, int height, int out) {
        try {
            if (width > 0) {
                if (m_book_bg != null && !m_book_bg.isRecycled()) {
                    m_book_bg.recycle();
                    m_book_bg = null;
                }
                m_book_bg = ImageUtil.ScaledBitmap(mPage, width, height, out);

            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // In VIP image mode the background on the next-page canvas is redrawn right away through
        // GifUtil.
        if (mMode == 2 && Vip && mUtil != null)
            mUtil.onDrawBg(mPage.mNextPageCanvas);
    }

    /**
     * A background bitmap takes priority over m_backColor.
     */
    private void drawBackGound(Canvas canvas) {
        if (canvas != null)
            if (m_book_bg != null)
                canvas.drawBitmap(m_book_bg, 0, 0, null);
            else {
                canvas.drawColor(m_backColor);
            }
    }

    /**
     * Image mode asks GifUtil; other modes return the flag set by prePage.
     */
    public boolean isfirstPage() {
        if (mMode == 2) {
            return mUtil.isFirstPage();
        } else
            return m_isfirstPage;
    }

    /**
     * Image mode asks GifUtil; other modes return the flag set by nextPage.
     */
    public boolean islastPage() {
        if (mMode == 2)
            return mUtil.isLastPage();
        else
            return m_islastPage;
    }

    /**
     * File mode only rewinds to the current page start; otherwise, unless VIP is on, the string
     * content is rebuilt into mTextList and the page count is recomputed.
     */
    public void measure() {
        if (mMode == 1) {
            measuretext();
        } else if (!Vip) {
            m_mbBufLen = 0;
            m_mbBufBegin = 0;
            mTextList.clear();
            if (mContent == null || mContent.length == 0) {
                mPage.setPageCount(0);
            } else {
                int l = 1;
                for (int i = 0; i < mContent.length; i++) {
                    int nFromPos = 0;
                    // Each string is cut into lines that fit mVisibleWidth, looking at 200
                    // characters at a time to keep breakText's input short.
                    while (nFromPos < mContent[i].length()) {
                        String str = mContent[i].substring(nFromPos);
                        if (str.length() > 200)
                            str = str.substring(0, 200);
                        int nSize = mPaint.breakText(str,
                                true, mVisibleWidth, null);
                        if (nSize > 0) {
                            m_mbBufLen += nSize;
                            // The stored offset is the running character total up to the end of
                            // this line, used as page progress.
                            mTextList.add(new Book().new TxtLine((int) m_mbBufLen, str.substring(0, nSize)));
                            l++;
                            nFromPos += nSize;
                        }
                    }
                    // A blank separator line follows string i only when it is not the first or
                    // last and the string before it is non-empty.
                    if (i > 0 && mContent[i - 1].length() > 0 && i < mContent.length - 1) {
                        mTextList.add(new Book().new TxtLine(0, ""));
                        l++;
                    }
                }

                // Ceiling division; example: 45 lines at 20 per page give 2 with remainder 5, so 3
                // pages.
                mPageCount = mTextList.size() / mLineCount;
                if (mTextList.size() % mLineCount > 0) {
                    mPageCount++;
                }
                mPage.setPageCount(mPageCount);
                if (!doNext) {
                    mPageIndex = mPageCount;
                }
            }
        }
    }

    /**
     * Makes the next pageDown start again at the first byte of the page last laid out.
     */
    void measuretext() {
        m_mbBufEnd = curPos;
        m_lines.clear();
    }

    /**
     * Set before loading string content; false opens the content on its last page.
     */
    public void isDoNext(boolean doNext) {
        this.doNext = doNext;
    }

    /**
     * VIP only: zooms image pages by changing the stored density in steps of 10, out for out > 0
     * and in otherwise, kept between 160 and curDensity. At a limit it returns true without
     * change; non-VIP returns false.
     */
    public boolean setFont(int out) {
        boolean isSucess = false;
        if (Vip) {
            int cDensity = mPage.m_setting.getDensity();
            if (out > 0) {
                if (cDensity <= 160)
                    return true;
                // Example: curDensity 320 and a stored 250 zoomed out give 240.
                cDensity -= 10;
            } else {
                if (cDensity >= curDensity)
                    return true;
                cDensity += 10;
            }

            if (cDensity < 160)
                cDensity = 160;
            if (cDensity > curDensity)
                cDensity = curDensity;

            mPage.m_setting.setDensity(cDensity);
            newDensity = cDensity;

            ZoomButton();

            btmPaint.setTextSize(bottomFontSize * newDensity / curDensity);
            // GifUtil gets the new pair so it can rescale images the same way as the footer.
            mUtil.setDensity(curDensity, newDensity);
            isSucess = true;
        }
        return isSucess;
    }

    /**
     * Clears the zoom state, then marks the minimum at 160 or the maximum at curDensity so the
     * Page can react; values in between leave it cleared.
     */
    void ZoomButton() {
        mPage.setZoomState();

        if (newDensity <= 160) {
            mPage.setZoomState(1);
        } else if (newDensity >= curDensity) {
            mPage.setZoomState(2);
        }
    }

    /**
     * Frees the background bitmap and GifUtil resources, then asks the VM to collect and finalize.
     */
    public void recycle() {
        if (m_book_bg != null && !m_book_bg.isRecycled()) {
            //Bitmap 对象如果不在使用时，使用recycle() 方法
            m_book_bg.recycle();
            m_book_bg = null;
        }
        if (mUtil != null)
            mUtil.recycle();
        System.gc();
        System.runFinalization();
    }

    /**
     * One piece of a paragraph during pageDown: text to wrap, its byte length in the file charset,
     * and for break-only entries the break string with len 0.
     */
    class iLine {
        private String line;
        private int len;
        private boolean wrap;
        private String br;
    }

    /**
     * Needs the GifUtil from readImage.
     */
    public void drawGif(Canvas canvas) {
        mUtil.onDraw(canvas);
    }

    /**
     * Empties the cache so the next onDraw lays the page out again through pageDown.
     */
    public void clearLine() {
        m_lines.clear();
    }
}
