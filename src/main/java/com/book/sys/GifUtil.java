/*
 * Splits one tall downloaded image into horizontal bands at blank rows and lays the bands out page
 * by page on a canvas, wrapping any band wider than the drawing area onto further rows. setUrl
 * loads the bitmap in the background, either from a per-book file cache or by download. initList
 * then finds the band cuts and sends MSG_LOAD_IMAGE through the handler. onDraw and onDrawBg
 * render one page, starting from band index idx and horizontal offset lastGifWidth. Page starts
 * are kept in pageList so paging back can restore them, and isFirstPage/isLastPage switch to the
 * previous or next URL when paging runs off an image.
 */
package com.book.sys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;

import com.book.data.Book;
import com.book.ui.Page;
import com.book.util.Http;
import com.book.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

public class GifUtil {
		private Context mContext;
		private Page mPage;
		/**
		 * Exclusive bottom row of each band, in ascending order; band i spans from LineEnd[i-1]
		 * (or row 0) to LineEnd[i].
		 */
		private Vector<Integer> LineEnd = new Vector<Integer>();
		private boolean doNext = true;
		/**
		 * Start of each page, keyed by page number: the band index and the horizontal offset into
		 * that band where the page begins.
		 */
		private HashMap<Integer, perPage> pageList = new HashMap<Integer, perPage>();
		private Book.ImageBook mImageBook;
		private Bitmap gif;
		private String[] mImageUrl;
		private Vector<Integer> mColors;		
		private int mUrlIndex = 0;
		private boolean mFirst = true;
		private int mPaddingTop = 6;
		private int mPaddingLeft = 6;
		private int mPaddingRight = 6;
		private int mPaddingBottom = 6;
		private int drawScreenWidth = 0;
		private int drawScreenHeight = 0;
		private int drawFootWidth = 0;
		private int drawFootHeight = 0;
		private Paint mPaint;
		private int newDensity = 160;
		private int curDensity = 160;		
		private int mScreenWidth = 320;
		private int mScreenHeight = 480;
		private int mGifHeight = 0;
		/**
		 * Index into LineEnd of the band the next page starts from; when a page fills part way
		 * through a band it stays on that band.
		 */
		private int idx = 0;
		private int perScreenH = 0;
		private boolean fullScreen = false;
		/**
		 * One past the page last drawn forward, so pIndex-1 is the page on screen and pIndex-2 the
		 * page before it.
		 */
		private int pIndex = 1;
		private boolean drawing = false;
		private int lastWidth = 0;
		private int lastHeight = 0;
		private int lastVSpace = 0;//gif垂直间距	
		/**
		 * Horizontal offset into the current band where drawing resumes after a page filled part
		 * way across a wide band.
		 */
		private int lastGifWidth = 0;
		private int gifW = 0;
		private int gifH = 0;
		private boolean parseing = false;		
		private Handler mHandler=null;
	
		public GifUtil(Context context, int mWidth, int mHeight, Page page, int Density, int nDensity){
			mContext = context;
			newDensity = nDensity;
			curDensity = Density;
			mScreenWidth = mWidth;
			mScreenHeight = mHeight;
			// The drawing area is the screen size scaled by newDensity/curDensity; for example,
			// 320 wide going from 160 to 240 gives 480.
			drawScreenWidth = mWidth*newDensity/curDensity;
			drawScreenHeight = mHeight*newDensity/curDensity;
			drawFootWidth = drawScreenWidth;
			drawFootHeight = drawScreenHeight;
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			mPaint.setColorFilter(new PorterDuffColorFilter(0xffcacddb, PorterDuff.Mode.DST));
			mPaint.setAntiAlias(true);
			mPaint.setSubpixelText(true);
			mPage = page;
		
		}

		protected void onDraw(Canvas canvas) {
			if (gif==null || gif.isRecycled()) return;
			if (canvas==null){
				mHandler.sendEmptyMessage(Page.MSG_DRAW_NOT_BG);
				return;
			}
			if (parseing || drawing) return;
			drawing = true;

			mPage.pagefactory.onDrawNull(canvas);

			// LineEnd stays empty when the image is no taller than the drawing area; the handler
			// gets MSG_ERROR_VIP1 only once.
			if (LineEnd==null || LineEnd.size()<=idx){
				if (mFirst){
					mFirst = false;
					mHandler.sendEmptyMessage(Page.MSG_ERROR_VIP1);		
				}				
				drawing = false;
				return;
			}

			perScreenH = 0;
			fullScreen = false;
			lastHeight = 0;
			lastWidth = 0;
			lastVSpace = 0;
			
			// Going forward, record where this page begins, only once, so paging back can return
			// to it.
			if (doNext){
				if (pageList.get(pIndex)==null) pageList.put(pIndex, new perPage(idx, lastGifWidth));
			}else{
				// Going back, pIndex-2 is the page before the one on screen. For example, after
				// pages 1 and 2 pIndex is 3, so page 1 is restored and pIndex becomes 2; it is not
				// incremented again because doNext is false.
				if (pIndex-2==0){
					return;	
				}
				perPage node = pageList.get(pIndex-2);
				if (node!=null){
					idx = node.idx;
					lastGifWidth = node.startWidth;
					pIndex--;
				}
			}
			
			int Hs = 0;
			if (idx>0) Hs = LineEnd.get(idx-1);
			
			int iDrawLen = 0;
			int eH = 0;
			int i = idx;
			while (i<LineEnd.size()) {
				int iHight = LineEnd.get(i);
				eH = getLineStart(Hs, iHight);
				iDrawLen += drawLast(canvas, eH, iHight, lastHeight);
				
				// Stop when the page is full, with idx kept on the unfinished band and
				// lastGifWidth holding its offset, or when the last band has been drawn.
				if (fullScreen || i==LineEnd.size()-1){
					if (doNext){
						pIndex++;						
					}
					idx = i;
					break;
				}
				Hs = iHight;
				i++;
			}
			mGifHeight = eH;
			
			mPage.pagefactory.drawImageFooter(canvas, drawFootWidth, drawFootHeight, mUrlIndex, mImageUrl.length, mGifHeight, gifH);
			
			mHandler.sendEmptyMessage(Page.MSG_SHOW_IMAGE);
			if (mFirst){
				mFirst = false;
				mHandler.sendEmptyMessage(Page.MSG_ERROR_VIP);				
			}
			drawing = false;
		}

		/**
		 * If the previous band's last row left room, the new band's first piece goes to the right
		 * of it, and drawInit draws the rest starting from that piece's trimmed width.
		 */
		private int drawLast(Canvas canvas, int eH, int iHight, int iDrawLen){
			int lastH = iDrawLen;
			if (lastWidth>0){
				// lastWidth changes from the width used to the width left; for example, a 300 wide
				// area with a 200 px tail leaves 100.
				lastWidth = drawScreenWidth - lastWidth;
				Rect src = new Rect(0, eH, Math.min(lastWidth, gifW), iHight);
				Rect for_rect = null;
				if (iHight-eH>=lastVSpace){
					for_rect = new Rect(drawScreenWidth-lastWidth+mPaddingLeft, lastHeight, drawScreenWidth+mPaddingLeft, lastHeight+iHight-eH);
				}else{
					// A band shorter than the previous row moves down by the difference, so the
					// two share a bottom edge.
					lastHeight +=lastVSpace-(iHight-eH);
					for_rect = new Rect(drawScreenWidth-lastWidth+mPaddingLeft, lastHeight, drawScreenWidth+mPaddingLeft, lastHeight+iHight-eH);
				}
				Rect rect = drawGif(canvas, src, for_rect);
				
				int ih = iHight-eH;
				// ih is the row below this piece, or below the band height when the piece held no
				// ink; drawInit stacks further rows from there.
				if (rect.bottom>0) ih = lastHeight+rect.bottom-rect.top;
				else ih = lastHeight+ih;
				
				lastH = drawInit(canvas, rect.right, gifW, eH, iHight, ih);
			}else{
				lastH = drawInit(canvas, 0, gifW, eH, iHight, lastH);
			}
			return lastH;
		}
		
		/**
		 * Draws one band as consecutive pieces of at most drawScreenWidth pixels, each on its own
		 * row, until the band's right edge is reached or the page is full, and returns the height
		 * added.
		 */
		private int drawInit(Canvas canvas, int startWidth, int endWidth, int eH, int iHight, int iDrawLen){
			if (startWidth==0 && lastGifWidth>0){
				startWidth = lastGifWidth;
				lastGifWidth = 0;
			}
			boolean toend = false;
			int imgw = 0;
			int lastTH = 0;
			while (true) {
				imgw = drawScreenWidth;
				if (imgw>gifW-startWidth){ 
					imgw = gifW-startWidth;
					toend = true;
				}
				// When the next row would not fit, the page is marked full and the offset is
				// saved, so the next page continues from the same spot in this band.
				if (lastHeight+mPaddingTop+mPaddingBottom+(iHight-eH)>drawScreenHeight){
					fullScreen = true;
					lastGifWidth = startWidth;
					return lastTH;
				}
				
				Rect src = new Rect(startWidth, eH, startWidth+imgw, iHight);
				Rect for_rect = new Rect(mPaddingLeft, iDrawLen+lastTH+mPaddingTop, mPaddingLeft+imgw, iDrawLen+lastTH+mPaddingTop+iHight-eH);
				Rect ret = drawGif(canvas, src, for_rect);
				if (ret!=null) imgw = ret.right-ret.left;
				
				// Advances by the trimmed width, so the next piece starts at the gap where this
				// one was cut.
				startWidth+=imgw;
				lastHeight = for_rect.top;
				if (ret.bottom>0){
					lastTH += iHight-eH; 
					perScreenH += iHight-eH;
				}else{
					// A piece with no ink adds no height and frees its row.
					lastHeight -=mPaddingTop;
					imgw = 0;
				}
				if (toend) break;
			}
			// If the last row leaves more than 5 px free, its width and height are recorded so
			// drawLast can place the next band beside it.
			if (drawScreenWidth-imgw>5){				
				lastWidth = imgw;
				lastVSpace = iHight-eH;
			}else{
				lastWidth = 0;
			}
			return lastTH;
		}	

		/**
		 * Copies src at 1:1 scale after trimming its right edge to a gap. When the region has no
		 * ink nothing is drawn, and the returned src has bottom set to 0 as a marker.
		 */
		private Rect drawGif(Canvas canvas, Rect src, Rect dst){
			src = trimToGap(src);
			dst.right = dst.left+src.right-src.left;
			if (hasColor(src.left, src.right, src.top, src.bottom)){
				canvas.drawBitmap(gif, src, dst, null);
			}else{
				src.bottom = 0;
			}
			return src;
		}
		
		/**
		 * Moves the right edge left to the first place where two adjacent columns have no ink
		 * across the rows, so a cut does not split a glyph. The rect is unchanged if no such pair
		 * exists or if it already reaches the image edge. Example: with right at 300, column 300
		 * inked and columns 299 and 298 blank, right becomes 299.
		 */
		private Rect trimToGap(Rect rect){
			int i = rect.right;
			if (i==gifW) return rect;
			while (i>rect.left) {				
				boolean bl = true;
				for (int j = rect.top; j < rect.bottom; j++) {
					int c = gif.getPixel(i, j);
					if (isColor(c) && bl) {
						bl = false;
						break;
					}
				}
				if (bl){
					bl = isWhite(i-1, rect.top, rect.bottom);
					if (bl){
						rect.right = i;				
						break;
					}
				}
				i--;
			}
			return rect;
		}
		
		private boolean isWhite(int x, int top, int bottom) {
			boolean flag = true;
			for (int j = top; j < bottom; j++) {
				int c = gif.getPixel(x, j);
				if (isColor(c)) {
					flag = false;
					break;
				}
			}
			return flag;
		}
		
		/**
		 * Runs in the background. The old bitmap is recycled first, and a cached file is used when
		 * present, otherwise the image is downloaded and cached. Any failure or an undecodable
		 * image sends MSG_DATA_ERROR.
		 */
		private void setUrl(final String url, final int bookid) {
			if (url==null || url.length()<=0) return;
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {	
					try {
					if (mFirst) mHandler.sendEmptyMessage(Page.MSG_SHOW_IMG_VIP);	
					mGifHeight = 0;
					if (gif != null && !gif.isRecycled()) {
						gif.recycle();
						gif = null;
					}
					System.gc();
					// The cache path comes from both the URL and the book id.
					String filePath = Util.getFilePath(url, bookid+"");
					File file = new File(filePath);
					if (!file.exists()){
						byte[] data = Http.downByte(mContext, new URL(url), filePath);
						if (data!=null && data.length>0){
							FileOutputStream fileOS = new FileOutputStream(file);
							try {
				            fileOS.write(data);
				            fileOS.flush();
							} finally {
				            fileOS.close();
							}
				    		try {
				    			gif = BitmapFactory.decodeByteArray(data, 0, data.length);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
						}					
					}else{
						FileInputStream fis = new FileInputStream(file);
			        	byte[] data = new byte[(int)file.length()];
			        	try {
			        	fis.read(data);
			        	} finally {
			        	fis.close();
			        	}
			        	if (data!=null && data.length>0){
				    		try {
				    			gif = BitmapFactory.decodeByteArray(data, 0, data.length);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
			        	}						
					}
					// A null bitmap here covers a failed download, an empty file, and an
					// undecodable or out-of-memory decode.
					if (gif==null){
						mHandler.sendEmptyMessage(Page.MSG_DATA_ERROR);
					}else{
			    		gifW = gif.getWidth();
			    		gifH = gif.getHeight();
						mImageBook.Aheight = gifH;
						initList();
						
					}
					}catch(Exception ex){
						ex.printStackTrace();
						mHandler.sendEmptyMessage(Page.MSG_DATA_ERROR);
					}
				return null;
				}
			}.execute();
		}
		
		/**
		 * A blank row more than 10 rows past the previous cut ends a band, and scanning then skips
		 * ahead to the next inked row. Example: blank row 40 becomes a cut and scanning resumes at
		 * nextColor(55). Images no taller than the drawing area get no bands.
		 */
		private void initList(){
			parseing = true;

			if (gifH>drawScreenHeight){
				int j = 0;
				// This local idx shadows the field and tracks the last cut row.
				int idx = 0;
				while (j<gifH) {
					boolean flag = true;
					for (int i=0; i<gifW; i++){
						int c = gif.getPixel(i, j);
						if (isColor(c) && flag){
							flag = false;
							break;
						}
					}			
					if (flag && j>idx+10){//隔开10个以上像素
						idx = j;
						addLineEnd(idx);
						j = nextColor(idx+15);
					}else{
						j++;
					}
					if (j+10>gifH) break;
				}
				// Ink below the last cut ends a band at the image bottom.
				if (j<gifH) addLineEnd(gifH);
			}
			parseing = false;
			mHandler.sendEmptyMessage(Page.MSG_LOAD_IMAGE);
		}		

		/**
		 * Steps from row j in 15-row jumps while rows are blank, and returns the first inked row
		 * found or a value at or past gifH.
		 */
		private int nextColor(int j) {
			while (j<gifH) {
				boolean flag = true;
				for (int i=0; i<gifW; i++){
					int c = gif.getPixel(i, j);
					if (isColor(c)){
						flag = false;
						break;
					}
				}	
				if (flag){
					j+=15;
				}else{
					break;
				}
			}
			return j;
		}
		
		private void addLineEnd(int iHight){			
			LineEnd.add(iHight);
		}

		/**
		 * Returns the row 6 above the band's first inked row, or Hs when the ink starts within 6
		 * rows of Hs or none is found. Example: Hs 100 with first ink at 120 gives 114; ink at 104
		 * gives 100.
		 */
		private int getLineStart(int Hs, int iHight){
			int i = 0;
			for (int j=Hs; j<iHight; j++){
				for (int x=0; x<gifW; x++){
					int c = gif.getPixel(x, j);
					if (isColor(c)){
						i = j;
						break;
					}
				}
				if (i>0) break;
			}
			if (i-Hs>6){
				i = i-6;
			}else{
				i = Hs; 
			}
			return i;
		}

		private boolean hasColor(int left, int right, int top, int bottom) {
			boolean flag = false;
			int x = left;
			int y = top;
			while (y < bottom) {
				while (x < right) {
					int c = gif.getPixel(x, y);
					if (isColor(c)) {
						flag = true;
						break;
					}
					x++;
				}
				if (flag) break;
				x = left;
				y++;
			}
			return flag;			
		}
		
		/**
		 * Ink is any pixel whose signed ARGB value is at or below -9999999, unless it is the
		 * background color 0xffcacddb or a filter color.
		 */
		private boolean isColor(int p){			
			if (p==0xffcacddb || isFilterColor(p)) return false;
			if (p<=-9999999) return true;			
			return false;
		}
		
		/**
		 * Returns true when the move cannot be made (no image, first page going back, or last band
		 * going forward); otherwise it draws the page in the background and returns false.
		 */
		public boolean doTouchEvent(boolean next){
			if (gif==null) return true;
			doNext = next;
			if (!doNext && pIndex-2<1){
				return true;				
			}
			if (doNext && idx==LineEnd.size()-1){
				return true;
			}
			// An exception clears the drawing flag, so later draws are not blocked, and reports
			// MSG_DATA_ERROR.
			new AsyncTask<Void, Void, Void>() {			 
				@Override
				protected Void doInBackground(Void... params) {	
					try {
						onDraw(mPage.mNextPageCanvas);
					} catch (Exception e) {
						e.printStackTrace();
						drawing = false;
						mHandler.sendEmptyMessage(Page.MSG_DATA_ERROR);
					}
					return null;
				}			
			}.execute();
			return false;
		}

		/**
		 * At the first page while paging back, this returns true on the first image; otherwise it
		 * switches to the previous URL, resets paging to that image's first page, starts loading
		 * it and returns false. It also returns false when not at the first page.
		 */
		public boolean isFirstPage(){
			if (!doNext && pIndex-2<1 && gif!=null){
				if (mUrlIndex==0){
					return true;
				}else if (mUrlIndex-1>-1){
						mUrlIndex--;
						idx = 0;
						lastGifWidth = 0;
						LineEnd.clear();						
						pageList.clear();
						pIndex = 1;
						mHandler.sendEmptyMessage(Page.MSG_SHOW_IMG_PREV);
						setUrl(mImageUrl[mUrlIndex], mImageBook.BookID);
						return false;	
				}
				return true;
			}
			return false;
		}

		/**
		 * Mirror of isFirstPage for the end of an image: moves to the next URL if one exists, and
		 * otherwise returns true.
		 */
		public boolean isLastPage(){
			if (doNext && idx==LineEnd.size()-1 && gif!=null){
				if (mImageUrl.length>mUrlIndex+1){
					mUrlIndex++;
					idx = 0;
					lastGifWidth = 0;
					LineEnd.clear();
					pageList.clear();
					pIndex = 1;
					mHandler.sendEmptyMessage(Page.MSG_SHOW_IMG_NEXT);
					setUrl(mImageUrl[mUrlIndex], mImageBook.BookID);
					return false;				
				}
				return true;
			}
			return false;
		}
		
		private boolean isFilterColor(int p){
			if (mColors==null || mColors.size()==0) return false;
			for (int i=0; i<mColors.size(); i++){
				if (mColors.get(i)==p) return true;
			}
			return false;
		}
		
		/**
		 * Replaces any earlier list; empty strings are skipped and Color.parseColor throws
		 * IllegalArgumentException for an unknown format.
		 */
		public void setFilterColor(String... colors){
			mColors = new Vector<Integer>();
			for (int i=0; i<colors.length; i++){
				if (colors[i]!=null && colors[i].length()>0) mColors.add(Color.parseColor(colors[i]));
			}
		}		

		public void setHandler(Handler handler){
			mHandler = handler;
		}
		
		public void setImageBook(Book.ImageBook book){
			mImageBook = book;
			idx = mImageBook.Index;
			lastGifWidth = mImageBook.Width;
		}

		public void setImageUrl(String... urls){
			mImageUrl = urls;
		}		
		
		public void ready(){
			setUrl(mImageUrl[mUrlIndex], mImageBook.BookID);
		}	
				
		/**
		 * Takes density-scaled padding off the current drawing area; the footer keeps the full
		 * area.
		 */
		public void setPadding(int left, int top, int right, int bottom){
			mPaddingLeft = left;
			mPaddingTop = top;
			mPaddingRight = right;
			mPaddingBottom = bottom;
			drawScreenWidth = drawScreenWidth-mPaddingLeft*newDensity/curDensity;
			drawScreenWidth = drawScreenWidth-mPaddingRight*newDensity/curDensity;			
			drawScreenHeight = drawScreenHeight-mPaddingTop*newDensity/curDensity;
			drawScreenHeight = drawScreenHeight-mPaddingBottom*newDensity/curDensity;
		}	

		class perPage{			
			public int idx;
			public int startWidth;
			
			public perPage(int i, int s){
				idx = i;
				startWidth = s;
			}			
		}

		/**
		 * Redraws the page on screen (pIndex-1) from its saved start; pIndex is decremented and
		 * then incremented when the loop breaks, so it ends unchanged.
		 */
		protected void onDrawBg(Canvas canvas) {
			if (gif==null || gif.isRecycled()) return;
			if (canvas==null) return;
			if (parseing || drawing) return;
			drawing = true;
		
			mPage.pagefactory.onDrawNull(canvas);
			
			if (LineEnd==null || LineEnd.size()<=idx){
				drawing = false;
				return;
			}
			
			perScreenH = 0;
			fullScreen = false;
			lastHeight = 0;
			lastWidth = 0;
			lastVSpace = 0;			

			if (pIndex-1==0){
				drawing = false;
				return;
			}
			perPage node = pageList.get(pIndex-1);
			if (node==null){
				drawing = false;
				return;
			}
			idx = node.idx;
			lastGifWidth = node.startWidth;
			pIndex--;
			
			int Hs = 0;
			if (idx>0) Hs = LineEnd.get(idx-1);
			
			int iDrawLen = 0;
			int i = idx;
			while (i<LineEnd.size()) {
				int iHight = LineEnd.get(i);
				int eH = getLineStart(Hs, iHight);
				iDrawLen += drawLast(canvas, eH, iHight, lastHeight);
				
				if (fullScreen || i==LineEnd.size()-1){
					pIndex++;
					idx = i;
					break;
				}
				Hs = iHight;
				i++;
			}
			
			mPage.pagefactory.drawImageFooter(canvas, drawFootWidth, drawFootHeight, mUrlIndex, mImageUrl.length, mGifHeight, gifH);
			
			mHandler.sendEmptyMessage(Page.MSG_SHOW_IMAGE);
			if (mFirst){
				mFirst = false;
				mHandler.sendEmptyMessage(Page.MSG_ERROR_VIP);				
			}
			drawing = false;
		}

		/**
		 * Rebuilds the drawing area from the unscaled screen size and padding, so repeated calls
		 * do not accumulate, then redraws the current page.
		 */
		public void setDensity(int Density, int nDensity){
			newDensity = nDensity;
			curDensity = Density;
			drawScreenWidth = mScreenWidth*newDensity/curDensity;
			drawScreenHeight = mScreenHeight*newDensity/curDensity;
			drawFootWidth = drawScreenWidth;
			drawFootHeight = drawScreenHeight;
			drawScreenWidth = drawScreenWidth-mPaddingLeft*newDensity/curDensity;
			drawScreenWidth = drawScreenWidth-mPaddingRight*newDensity/curDensity;			
			drawScreenHeight = drawScreenHeight-mPaddingTop*newDensity/curDensity;
			drawScreenHeight = drawScreenHeight-mPaddingBottom*newDensity/curDensity;
			if (mPage.mNextPageCanvas!=null) mPage.mNextPageCanvas.setDensity(newDensity);
			onDrawBg(mPage.mNextPageCanvas);
		}

		/**
		 * After this, draws return at once until setUrl decodes a new bitmap.
		 */
		public void recycle(){
			if (gif != null && !gif.isRecycled()) {
				gif.recycle();
				gif = null;
			}			
		}		
	}
