/*
 * Shows a site's book rankings as three lists (indexes 0, 1, 2) on the pages of a SwitchView, with
 * a RadioGroup choosing the page. onCreate wires the views, reveals the tabs named by the "topnum"
 * extra and starts three background loads. Each getData call fills its adapter off the UI thread
 * and posts MSG_LOAD_END with the list index; mHandler then attaches that adapter to its ListView,
 * or shows the application's error when the list is null. Tapping a row opens SearchResult for
 * that book's name, and setCheck with isMove stops radio changes made for the flipper from moving
 * it again.
 */
package com.book.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.book.data.Book;
import com.book.data.SearchAdpter;
import com.book.sys.SwitchView;
import com.book.util.Data;
import com.book.util.UncaughtExceptionHandler;
import com.book.util.Util;

import java.util.List;

public class Ranking extends baseActivity implements RadioGroup.OnCheckedChangeListener{
	/**
	 * One adapter per list, indexed like mRankWeek, mRankMonth and mRankTotal; each is created in
	 * initData but attached to its ListView only once its data has arrived.
	 */
	private SearchAdpter[] mAdapter=new SearchAdpter[3];
	/**
	 * Placeholders the three lists show until their loads end.
	 */
	private SearchAdpter.EmptyAdapter[]emptyAdapter=new SearchAdpter.EmptyAdapter[3];
	private TextView mTitle;
    private SwitchView mFlipper;
    private ListView mRankWeek,mRankMonth,mRankTotal;
    private RadioGroup mGroup;
    private RadioButton[]mRadioButton=new RadioButton[3];
	private final static int MSG_LOAD_END=1;
	private final static int MSG_DATA_ERROR=4;
	private int SiteID;
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views for results posted from the loader threads.
	 */
	private Handler mHandler = new Handler() {
    	@Override 
        public void handleMessage(Message msg) {
    		switch(msg.what){
    		case MSG_LOAD_END:
    			// msg.obj is the boxed list index sent by getData; equals(0) boxes 0 to an
    			// Integer, so an index of 1 fails here and matches the next branch. The divider is
    			// set only now because onCreate removed it for the placeholder.
    			if(msg.obj.equals(0)){
    				mRankWeek.setAdapter(mAdapter[0]);
    				mRankWeek.setDivider(getResources().getDrawable(R.drawable.divider));
    				mAdapter[0].notifyDataSetChanged();
    			}
        		else if(msg.obj.equals(1)){
        			mRankMonth.setAdapter(mAdapter[1]);
        			mRankMonth.setDivider(getResources().getDrawable(R.drawable.divider));
        			mAdapter[1].notifyDataSetChanged();
        		}
        		else if(msg.obj.equals(2)){
        			mRankTotal.setAdapter(mAdapter[2]);
        			mRankTotal.setDivider(getResources().getDrawable(R.drawable.divider));
        			mAdapter[2].notifyDataSetChanged();
        		}
        		break;
    		case MSG_DATA_ERROR:
    			((application)getApplication()).showError(Ranking.this);
    			break;
    		}
    	}
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Replaces the default handler for every thread of the process, not just this activity's.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rank);
		// Typed keys that nothing else handles start a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        mTitle=(TextView) findViewById(R.id.bartitle);
        mGroup=(RadioGroup)findViewById(R.id.rootReader);
        mGroup.setOnCheckedChangeListener(this);
        mFlipper=(SwitchView)findViewById(R.id.content);
        mFlipper.setRank(this);
        // Without the extra the site id is 0, which getData passes on unchanged.
        SiteID=getIntent().getIntExtra("siteid",0);
        String SiteName=getIntent().getStringExtra("sitename");
        if(SiteName!=null&&SiteName.length()>0){
        	mTitle.setText(SiteName);
        	setTitle(SiteName);
        }
        mRadioButton[0]=(RadioButton)findViewById(R.id.book_menu_item_1);
        mRadioButton[1]=(RadioButton)findViewById(R.id.book_menu_item_2);
        mRadioButton[2]=(RadioButton)findViewById(R.id.book_menu_item_3);
        mRankWeek=(ListView)findViewById(R.id.book_menu_item_title_1);
        mRankWeek.setDivider(null);
        // EmptyAdapter is an inner class, so it needs an outer SearchAdpter instance to be created
        // from.
        emptyAdapter[0]=(new SearchAdpter()).new EmptyAdapter();
        mRankWeek.setAdapter(emptyAdapter[0]);
        mRankWeek.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
                // The position is read from mAdapter[0] even while the list still shows the
                // placeholder; a null BookInfo opens nothing.
                if(mAdapter!=null&&mAdapter[0]!=null){
                	Book.BookInfo bookinfo=(Book.BookInfo) mAdapter[0].getItem(position);
            		if(bookinfo!=null){
            		    openIntent(bookinfo.BookName); //打开一个搜索结果
					}
                }
            }
		});
        mRankMonth=(ListView)findViewById(R.id.book_menu_item_title_2);
        mRankMonth.setDivider(null);
        emptyAdapter[1]=(new SearchAdpter()).new EmptyAdapter();
        mRankMonth.setAdapter(emptyAdapter[1]);
        mRankMonth.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(mAdapter!=null&&mAdapter[1]!=null){
                	Book.BookInfo bookinfo=(Book.BookInfo) mAdapter[1].getItem(position);
            		if(bookinfo!=null){
            		    openIntent(bookinfo.BookName); //打开一个搜索结果
					}
                }
            }
		});
        mRankTotal=(ListView)findViewById(R.id.book_menu_item_title_3);
        mRankTotal.setDivider(null);
        emptyAdapter[2]=(new SearchAdpter()).new EmptyAdapter();
        mRankTotal.setAdapter(emptyAdapter[2]);
        mRankTotal.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(mAdapter!=null&&mAdapter[2]!=null){
                	Book.BookInfo bookinfo=(Book.BookInfo) mAdapter[2].getItem(position);
            		if(bookinfo!=null){
            		    openIntent(bookinfo.BookName); //打开一个搜索结果
					}
                }
            }
		});
        // topnum is a comma list such as "1,3": "1" reveals the first tab and list, "2" the
        // second, and any other token the third, so "1,3" shows the first and third. Views are
        // only made visible here, never hidden; when the extra is missing or empty all three are
        // shown.
        String SiteTopNum=getIntent().getStringExtra("topnum");
        String[]nums=null;
        if(SiteTopNum!=null&&SiteTopNum.length()>0){
        	 nums=SiteTopNum.split(",");
        }
        if(nums!=null&&nums.length!=0){
        	for(int i=0;i<nums.length;i++){
        		if(nums[i].equals("1")){
        			mRadioButton[0].setVisibility(View.VISIBLE);
        			mRankWeek.setVisibility(View.VISIBLE);
        		}
        		else if(nums[i].equals("2")){
        			mRadioButton[1].setVisibility(View.VISIBLE);
        			mRankMonth.setVisibility(View.VISIBLE);
        		}
        		else {
					mRadioButton[2].setVisibility(View.VISIBLE);
					mRankTotal.setVisibility(View.VISIBLE);
				}
        	}
        }
        else {
        	mRadioButton[0].setVisibility(View.VISIBLE);
			mRadioButton[1].setVisibility(View.VISIBLE);
			mRadioButton[2].setVisibility(View.VISIBLE);
			mRankWeek.setVisibility(View.VISIBLE);
			mRankMonth.setVisibility(View.VISIBLE);
			mRankTotal.setVisibility(View.VISIBLE);
		}
        findViewById(R.id.left_bar).setOnClickListener(new mClick());
        findViewById(R.id.right_bar).setBackgroundResource(R.drawable.shift_head_pressed);
        findViewById(R.id.novel_reader_tools).setOnClickListener(new mClick());
        // Each list loads in its own AsyncTask, and each finishes independently through mHandler.
        initData(0);
        initData(1);
        initData(2);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	void openIntent(String bookname) 
	{
        // The book name becomes the search words, so a tapped row opens a search for that title.
        Intent intent = new Intent(this, com.book.ui.SearchResult.class);
        intent.putExtra("words", bookname);
        startActivity(intent);
        Util.overridePendingTransition(this, R.anim.left_in, R.anim.left_out);
	}
	/**
	 * A fresh adapter replaces the old one before its task starts, so row taps see it even while
	 * it is empty. Index 0 asks getData for list type 1, index 1 for type 2, and any other index
	 * for type 0. type can be used inside the anonymous task because it is never reassigned.
	 */
	public void initData(int type) {
      if(type==0){
    	  mAdapter[0]=new SearchAdpter(this,1);
          (new AsyncTask<Void, Void, Void>(){
    	  protected Void doInBackground(Void... params) {
  			getData(type, 1);
  		    return null;
  	      }
          }).execute();
      }
      else if(type==1){
    	  mAdapter[1]=new SearchAdpter(this,1);
          (new AsyncTask<Void, Void, Void>(){
    	  protected Void doInBackground(Void... params) {
  			getData(type, 2);
  		    return null;
  	      }
          }).execute();
      }
      else {
    	  mAdapter[2]=new SearchAdpter(this,1);
          (new AsyncTask<Void, Void, Void>(){
    	  protected Void doInBackground(Void... params) {
  			getData(type, 0);
  		    return null;
  	      }
          }).execute();
      }
    }
    /**
     * Runs on the AsyncTask's background thread. type picks the adapter (1 fills index 0, 2 fills
     * index 1, anything else index 2), while id is only echoed back so the handler knows which
     * ListView to bind; for example, getData(2, 0) fills mAdapter[2] and posts MSG_LOAD_END with
     * 2. A null list sends MSG_DATA_ERROR and leaves the placeholder showing.
     */
    void getData(int id,int type){
    	List<Book.BookInfo> list=new Data().getSiteBookList(Ranking.this,SiteID,type);
    	if(list!=null){
    		if(type==1)
    		    mAdapter[0].setBookInfoData(list);
    		else if(type==2)
        	    mAdapter[1].setBookInfoData(list);
    		else 
        	    mAdapter[2].setBookInfoData(list);
    		mHandler.sendMessage(mHandler.obtainMessage(MSG_LOAD_END, Integer.valueOf(id)));
    	}
    	else {
			mHandler.sendEmptyMessage(MSG_DATA_ERROR);
		}
    }
    /*
     * boolean type 跳转到bookshift-type 0 书舍或者 1书城
     */
   void startIntent(boolean type) {
		// The two branches differ only in the tab extra: true gives tab 0 and false gives tab 1.
		if(type){
			Intent intent = new Intent(Ranking.this,BookShift.class);
	        intent.putExtra("tab", 0);
	        startActivity(intent);
		}
		else{
			Intent intent = new Intent(Ranking.this,BookShift.class);
	        intent.putExtra("tab", 1);
	        startActivity(intent);
		}
        Util.overridePendingTransition(this, R.anim.left_in, R.anim.left_out);
        // Finishing after the transition removes this screen from the back stack.
        finish();
    }
/**
 * left_bar returns to BookShift's tab 0 and closes this screen; novel_reader_tools opens BookCorp
 * and leaves this screen beneath it.
 */
class mClick implements View.OnClickListener{
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.left_bar:
			startIntent(true);
			break;
		case R.id.novel_reader_tools://进入书籍库
			Intent intent2=new Intent(Ranking.this, BookCorp.class);
			startActivity(intent2);
			break;
		}
	}}
@Override
public void onCheckedChanged(RadioGroup group, int checkedId) {
	// Skipped while setCheck is checking a button, so a page that is already showing isn't
	// requested again.
	if(!isMove){
    switch(checkedId){
    case R.id.book_menu_item_1:
    	    mFlipper.setToScreen(0);
    	    break;
    case R.id.book_menu_item_2:
    	    mFlipper.setToScreen(1);
    	    break;
    case R.id.book_menu_item_3:
    	    mFlipper.setToScreen(2);
    	    break;
    }
 }
}
/**
 * True only for the span of setCheck's own check call.
 */
private boolean isMove=false;
public void setCheck(int id){ //多重处理避免重复调用
	isMove=true;
	// RadioGroup.check calls onCheckedChanged before it returns, which is why isMove is raised
	// around this call and lowered afterwards.
	mGroup.check(id);
	isMove=false;
}
@Override 
public boolean dispatchKeyEvent(KeyEvent event) {
    // Only the Back key-down is consumed, and it closes the screen; its key-up and all other keys
    // go on to the default dispatch.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
        switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
        }
    }
    return super.dispatchKeyEvent(event);
}
}
