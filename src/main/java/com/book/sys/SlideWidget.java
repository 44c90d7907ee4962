/*
 * Draws a horizontal slide page turn between the current and next page bitmaps held by the Page,
 * with a stretched shadow strip at the moving edge. Touch handlers move mTouch.x, and on release
 * they start the Scroller; computeScroll copies the scroller position back into mTouch.x, and
 * onDraw renders the pages from it. calcCornerXY must run at the start of a drag so MoveRight,
 * which sets the layout and the scroll direction, is current. setActivity must run before
 * setScreenSize or any drawing, since both use mPage, and nothing is drawn while mFirst is true.
 */
package com.book.sys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Scroller;

import com.book.ui.Page;
import com.book.ui.R;
import com.book.util.ImageUtil;

public class SlideWidget extends View {
    private int mWidth = 480;
    private int mHeight = 800;
    private int mCornerX = 0;
    boolean mIsRTandLB; 
    private Page mPage;
    PointF mTouch = new PointF(); 
    /**
     * True when the drag began on the left half (mCornerX 0); it picks which bitmap stays
     * underneath and which way the release animation runs.
     */
    private boolean MoveRight = true;
    private int shadowWidth = 30;
    private boolean mFirst=true;//第一次启动阅读
    private boolean mBookVip = false;//是否是vip书
    private boolean mMove = false;//是否移动
    private Bitmap mShadow = null;//背影
    private Rect mTarget = null;//背影矩形
    Scroller mScroller;
    /**
     * Distance from the down point to the right edge, added to the move x on leftward drags.
     * Example: width 480, down at 400 gives 80, so a move to 300 puts the edge at 380.
     */
    float left = 0;

    public SlideWidget(Context context) { 
        super(context);
        setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        mScroller = new Scroller(getContext(), new AccelerateInterpolator());
    	mTouch.x = 0.01f;
        mTouch.y = 0.01f;
    } 
    
     public void setActivity(Page page) { 
        mPage = page; 
     	// The display size replaces the 480x800 defaults; the shadow bitmap is sized to this
     	// height, so it is rebuilt below.
     	mWidth = page.getWindowManager().getDefaultDisplay().getWidth();
     	mHeight = page.getWindowManager().getDefaultDisplay().getHeight();
       	if(mShadow!=null && !mShadow.isRecycled()){
	 		 mShadow.recycle();
			 mShadow = null;
		 }
    	Drawable d = mPage.getResources().getDrawable(R.drawable.read_shadow); 
		 if(d!=null){
		 	// The shadow width follows the drawable's own width; if the drawable is null the
		 	// previous width, 30 at first, is kept.
		 	shadowWidth = d.getIntrinsicWidth();
		 }
    	mShadow = ImageUtil.drawableToBitmap(d,shadowWidth,mHeight);
    	
    	if(mShadow!=null){
    		// Source rectangle covering the whole shadow bitmap, which drawShadow stretches into
    		// each destination strip.
    		mTarget = new Rect(0, 0 , shadowWidth, mHeight); 
    	}
     } 
     
     /**
 	 * 设置屏幕大小
 	 * @param w 屏幕宽
 	 * @param h 屏幕高
 	 */
 	public void setScreenSize(int w, int h) { 
 		mWidth = w;
 		mHeight = h;
		if(mShadow!=null && !mShadow.isRecycled()){
	 		 mShadow.recycle();
			 mShadow = null;
		 }
		Drawable d = mPage.getResources().getDrawable(R.drawable.read_shadow);
		 if(d!=null){
		 	shadowWidth = d.getIntrinsicWidth();
		 }
    	mShadow = ImageUtil.drawableToBitmap(d,shadowWidth,mHeight);
    	
    	if(mShadow!=null){
    		mTarget = new Rect(0, 0 , shadowWidth, mHeight); 
    	}
	 	postInvalidate();
  	}
     
	/**
	 * 计算拖拽点对应的拖拽脚,以便计算翻页时的开始拖动方向
	 * @param x 屏幕上的x坐标
	 * @param y 屏幕上的y坐标
	 */
	public void calcCornerXY(float x, float y) {
		 
		// Example, width 480: x 240 gives corner 0 and MoveRight true; x 241 gives corner 480 and
		// MoveRight false.
		if (x <= mWidth / 2) 
			mCornerX = 0; 
		else 
			mCornerX = mWidth; 

		if ( mCornerX == 0) 
			MoveRight = true; 
	    else 
	         MoveRight = false; 
	}
	
	 @Override
	 public void setX(float x) {
	        // Overrides View.setX, so it moves only the drag edge and not the view's own position.
	        mTouch.x = x; 
	 }
	 
	 
	/**
	 * 恢复拖动位置
	 */
	public void resetTouch(boolean bMoveRight) { 
		// A right move rests at mWidth+shadowWidth so the shadow strip is off screen too; a left
		// move rests at mWidth.
		if(bMoveRight)
			mTouch.x =  mWidth+shadowWidth ;
		else mTouch.x =  mWidth;
	}
	
	
	/**
	 * 触屏事件处理
	 * @param event 触屏事件
	 * @return 可以处理事件
	 */
	public boolean doTouchEvent(MotionEvent event) { 
		// VIP books ignore the gesture but still report it as handled.
		if(!mBookVip){  
		if(event.getAction() == MotionEvent.ACTION_MOVE){ 
			
			   mTouch.x = event.getX(); 
			   if(!MoveRight)
	    	    	mTouch.x += left ;
			    postInvalidate();
			}
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			
			   mTouch.x = event.getX();
			   left = mWidth-mTouch.x;
			   if(left<0)
		    		  left = 0;
			 }
		if(event.getAction() == MotionEvent.ACTION_UP){
			
				mTouch.x = event.getX();
			   	postInvalidate();
				startAnimation(300);
			}
			
		}
		return true;
	}
	
	/**
	 * 触屏事件处理
	 * @param event 触屏事件
	 * @return 可以处理事件
	 */
	public boolean doTouchEvent1(MotionEvent event) { 
		// Unlike doTouchEvent, this variant adds no down offset, redraws on down, and scales the
		// release duration with the distance left.
		if(!mBookVip){
		if(event.getAction() == MotionEvent.ACTION_MOVE){ 
			
			   mTouch.x = event.getX(); 
			   postInvalidate();
			}
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			
			   mTouch.x = event.getX();
			   postInvalidate();
			 }
		if(event.getAction() == MotionEvent.ACTION_UP){
			
				mTouch.x = event.getX();
				float dx =0;
				// A release within one shadow width of the right edge jumps to 2*shadowWidth.
				// Example: width 480, shadow 30, release at 470 gives x 60 and dx 420.
				if(Math.abs(mWidth-mTouch.x)<shadowWidth){
					mTouch.x =shadowWidth*2; 
				}
				dx = Math.abs(mWidth-mTouch.x);
				
				// The duration never drops below 250 ms: a release at 400 gives dx 80, which
				// becomes 250.
				if(dx<250)
					dx = 250;
			   	postInvalidate();
				startAnimation((int)(dx));
			}
		   
		 
		}
		return true;
	}
	
	/**
	 * 绘制当前页面区域
	 * @param canvas 画布
	 */
	private void drawCurrentPageArea(Canvas canvas) {
		// Without both bitmaps the page factory draws straight onto the canvas, as a GIF for VIP
		// books.
		if( mPage.mCurPageBitmap == null || mPage.mNextPageBitmap == null ){
			if(!mBookVip){
				 
				mPage.pagefactory.onDraw(canvas) ;
			}else{
				mPage.pagefactory.drawGif(canvas);
			}
			 return ;
		}
			
		// Turns on anti-aliasing and bitmap filtering for every draw on this canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));


		if(!mBookVip){
			if(mMove ){
				if(MoveRight)
				{
					// Right move: the current page stays put and the next page slides in with its
					// right edge at mTouch.x-shadowWidth. Example: width 480, shadow 30, x 200
					// draws the next page at -310, so its right edge is at 170 and the shadow
					// covers 170 to 200.
					canvas.drawBitmap(mPage.mCurPageBitmap,0,0 , null);
					Rect r = new Rect((int)(mTouch.x-shadowWidth),0,(int)(mTouch.x),mHeight); 
					if(mShadow!=null && r.left<mWidth)
						drawShadow(canvas, r);
					canvas.drawBitmap(mPage.mNextPageBitmap, mTouch.x-mWidth-shadowWidth,0, null);
				} else{
					// Left move: the next page is the background and the current page slides out
					// with its right edge at mTouch.x. Example: x 300 draws it at -180, with the
					// shadow covering 300 to 330.
					canvas.drawBitmap(mPage.mNextPageBitmap,0,0 , null);
					Rect r = new Rect((int)(mTouch.x),0,(int)(mTouch.x+shadowWidth),mHeight);
					if(mShadow!=null && r.right>0)
						drawShadow(canvas, r);
			    	canvas.drawBitmap(mPage.mCurPageBitmap,	-(mWidth - mTouch.x), 0, null);
				}
			} else 
			{ 
				// With no move in progress, the next page fills the view.
				canvas.drawBitmap(mPage.mNextPageBitmap,0,0 , null);
				
			}
		} else {
			canvas.drawBitmap(mPage.mNextPageBitmap,0,0 , null);
		}
	}
	/**
	 * 绘制阴影
	 * @param canvas
	 */
	private void drawShadow(Canvas canvas,Rect r) {
		if (mShadow != null) { 
				canvas.drawBitmap(mShadow, mTarget, r, null); 
		} 
	}
	


	/**
  	 * 图像数据层参数设置 
  	 */
	public void setBitmaps() { 
		 if(!mBookVip)
			invalidate();
	}
	
	public void setImageBitmaps(){
		invalidate();
	}
	 
	/**
     * 是否有移动
     */
	public void setMove( boolean bool ){
		this.mMove = bool;
	}
	
	/**
     * 第一次打开
     */
	public void firstRead(){
		this.mFirst = false ;
		invalidate();
	}
	
	/**
     * 设置屏幕大小
     */
	public void setScreen( int width , int height ){
		this.mWidth = width;
		this.mHeight = height;
	}
	
	@Override
	protected void onDraw(Canvas canvas){ 
		// Nothing is drawn until firstRead or setFirst(false) clears mFirst.
		if(!mFirst)
			drawCurrentPageArea(canvas); 
	}

	 @Override
	  public void computeScroll() {
	        super.computeScroll();
	        if (mScroller.computeScrollOffset()) {
	        	float x = mScroller.getCurrX();  
	        	// Each frame is capped at mWidth+shadowWidth, the same right-move resting place
	        	// used by resetTouch and abortAnimation.
	        	if(x>mWidth+shadowWidth)
	        		mTouch.x = mWidth+shadowWidth;
	        	else mTouch.x = x;
	        	postInvalidate();
	        }
	    } 

	    private void startAnimation(int durationMillis) { 
	    
			int dx ;
			// The scroll targets 2*mWidth - mTouch.x in the drag direction, and durationMillis is the
			// scroll duration. A right move always overshoots and is capped in computeScroll.
			if(MoveRight)  
				dx = (int)(mWidth*2-mTouch.x);  
			else dx = -(int)(mWidth*2-mTouch.x);  
			// Example: width 480, x 100 moving right gives dx 860 and an end of 960, which
			// computeScroll caps at 510; moving left gives dx -860 and an end of -760.
			mScroller.startScroll((int)mTouch.x, 0, dx, 0, durationMillis);
	   }
	    
	    /**
	     * 完成动画
	     */
	    public void abortAnimation(){
	    	if (!mScroller.isFinished()) {
	    		mScroller.abortAnimation();
	    		// Jumps straight to the resting place: past the right edge by the shadow width, or
	    		// left of 0 by it, so no strip stays visible.
	    		if(MoveRight)
	    			mTouch.x = mWidth+shadowWidth;
	    		else mTouch.x = -shadowWidth;
	    		postInvalidate();
	    	}
	    }
	    public boolean canDragOver(){
	    	return true;
	    }
		public boolean DragToRight(){
	    	// Same test as MoveRight: true when the drag began on the left half.
	    	return mCornerX <= 0;
	    }
		
		public boolean isFinished(){
			return mScroller.isFinished();
		}
		
	/**
	 * 设置是否是vip书
	 */
	public void setBookVip(boolean flag){
		mBookVip = flag;
	}
	
	/**
	 * 设置是否是第一次启动
	 */
	public void setFirst(boolean flag){
		mFirst = flag;
	}

	public void recycle() {
		if (mShadow != null && !mShadow.isRecycled()) {
			mShadow.recycle();
			mShadow = null;
		}
	}
}
