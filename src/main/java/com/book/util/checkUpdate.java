/*
 * Checks for a newer app version and reports it in dialogs. checkVersion fetches a response in an
 * AsyncTask, decodes it with Util.getDeCode, splits it on "<split>" into id, name, notes and
 * download address, and posts the outcome to mHandler, which runs the dialog work on the thread
 * that created this object. show adds a progress dialog and passes hand=true, so a no-update
 * result is told to the user; with hand=false it only dismisses the progress dialog. Pressing OK
 * on the update dialog opens the stored address.
 */
package com.book.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.book.sys.JAlertDialog1;
import com.book.ui.R;

import java.net.URL;

public class checkUpdate {
	/**版本信息*/
	public class UpdateInfo{
		public String verID;/**版本号码*/
		public String verName;/**版本名称*/
		public String verMemo;/**版本说明*/
		public String verUrl;/**版本地址*/
		public UpdateInfo(String verID,String verName,String verMemo,String verUrl)
		{
			this.verID = verID;
			this.verName = verName;
			this.verMemo = verMemo;
			this.verUrl = verUrl;
		}
	}
	private ProgressDialog mProgressDialog;
	private JAlertDialog1 mDialog;
	private Activity mContext;
	private View mParent;
	private final static int MSG_FIND_VER = 1;
	private final static int MSG_NOTFIND_VER = 2;
	private final static int MSG_NOTFIND_VER1 = 3;
	public checkUpdate(Activity aContext,View parent)
	{
		mContext = aContext;
		mParent = parent;
	}
	public void show()
	{
		mProgressDialog = ProgressDialog.show(mContext, "", "正在检查更新...", true, true);
		checkVersion(true);
	}
	public void checkVersion(final boolean hand){
    	new AsyncTask<Void, Void, Void>(){
        	@Override
			protected Void doInBackground(Void... params) {
        		try{
    				URL url = new URL("http://books.example/apps.aspx?apid=1&fucid=505");
    	    		String result=Http.downloadXml(mContext,url,false,null,null,null);
    	    		// A null or empty response, a short split or any exception all lead to
    	    		// sendMessage(hand).
    	    		if(result!=null && result.length()>0)
    	    		{
    	    			String val = Util.getDeCode(result);
    	    			if(val != null)
    	    			{    	    				
    		    	    	String []temp = val.split("<split>");
    		    	    	// Fewer than four parts counts as no update; parts past the fourth are
    		    	    	// ignored.
    		    	    	if(temp!=null && temp.length>3){
    		    	    		UpdateInfo info = new UpdateInfo(temp[0],temp[1],temp[2],temp[3]);
    		    	    		mHandler.sendMessage(mHandler.obtainMessage(MSG_FIND_VER,info));
    		    	    	}else{
    		    	    		sendMessage(hand);
    		    	    	}
    	    			}else
    	    			{
    	    				sendMessage(hand);
    	    			}
    	    		}else{
    	    			sendMessage(hand);
    	    		}
        		}catch(Exception e){
        			Log.e("Update", e.toString());
        			sendMessage(hand);
        		}

				return null;
			}
        	
        }.execute();
    }
    class mClick implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.dlg_ok:
		    		if(mDialog!=null && mDialog.isShowing())
		    		{
		    			mDialog.dismiss();
		    			// notUpdate sets no tag, so the up-to-date dialog's OK button only closes
		    			// it.
		    			if(mDialog.getTag()!=null)
		    			{
		    				UpdateInfo info = (UpdateInfo)mDialog.getTag();
							Intent intent =new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(info.verUrl));
							mContext.startActivity(intent);
		    				
		    			}
		    		}
					break;
			}
		}
    }
    private void alertUpdate(UpdateInfo info)
    {
    	try {
			// Skipped when the activity is finishing, so no dialog is shown over a closing screen.
			if(mContext!=null && !mContext.isFinishing()){
					mDialog = new JAlertDialog1(mContext,R.layout.book_update,mContext.getResources().getDimensionPixelSize(R.dimen.dialog_width_1),mContext.getResources().getDimensionPixelSize(R.dimen.dialog_height_2));
			    	mDialog.setTitle(info.verName);
			    	mDialog.setMessage(info.verMemo);
			    	mDialog.setAlign();
			    	mDialog.setOKClick(new mClick());
			    	mDialog.setTag(info);
			    	mDialog.setCancelEnable();	    	
					mDialog.setOKText("立即更新");
			    	mDialog.setCancelText("稍候更新");
			    	mDialog.show(mParent);	
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
    }
    private void notUpdate()
    {
    	try {
			if(mContext!=null && !mContext.isFinishing()){
					mDialog = new JAlertDialog1(mContext,R.layout.book_update,mContext.getResources().getDimensionPixelSize(R.dimen.dialog_width_2),mContext.getResources().getDimensionPixelSize(R.dimen.dialog_height_1));
			    	mDialog.setTitle("版本更新");
			    	mDialog.setMessage("当前已经是最新版本!");
			    	mDialog.setOKClick(new mClick());
			    	mDialog.show(mParent);	
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
    }
    /**
     * hand is true for the user-started check from show, so only that case shows the up-to-date
     * dialog.
     */
    void sendMessage(boolean hand){
		if(hand)
			mHandler.sendEmptyMessage(MSG_NOTFIND_VER);
		else
			mHandler.sendEmptyMessage(MSG_NOTFIND_VER1);
    }
    void dismissProgress(){
		if(mProgressDialog!=null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
    }
	/**
	 * Created during field setup, so it binds to the looper of the thread that constructs
	 * checkUpdate; dialogs are built on that thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what)
			{
				case MSG_FIND_VER:
					alertUpdate((UpdateInfo)msg.obj);
					dismissProgress();
				break;
				case MSG_NOTFIND_VER:
					dismissProgress();
					notUpdate();
				break;
				case MSG_NOTFIND_VER1:
					dismissProgress();
				break;
			}
		}
	};

}
