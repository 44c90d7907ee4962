/*
 * An inline address bar for the hosting WebPage activity. The context must be that activity,
 * because the constructor casts it. Tapping page_stop loads the typed address and closes the bar,
 * and Back also closes it.
 */
package com.book.sys;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.book.ui.R;
import com.book.ui.WebPage;

public class EditUrl extends LinearLayout{

	private WebPage mWebPage;
	private InputMethodManager inputMethodManager;
	private EditText mEditUrl;
	private ImageView mPageStop;
	
	
	public EditUrl(Context context) {
		super(context,null);
		LayoutInflater.from(context).inflate(R.layout.edit_bar, this);
		mEditUrl=(EditText)this.findViewById(R.id.edit_url);
		mEditUrl.setOnClickListener(new mClick());
		mPageStop=(ImageView)this.findViewById(R.id.page_stop);
		mPageStop.setOnClickListener(new mClick());
		mWebPage=(WebPage)context;
		inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
	}
	
	public void setUrlText(String url){
		if(url!=null){
			mEditUrl.setText(url);
			// Selecting all lets the first keystroke replace the shown address.
			mEditUrl.selectAll();
		}
	}
	
	public void setFocus(){
		this.mEditUrl.requestFocus();
		inputMethodManager.showSoftInput(mEditUrl,0);
	}
	
	public void hideFocus(){
		inputMethodManager.hideSoftInputFromWindow(mEditUrl.getWindowToken(), 0);
	}
	
	class mClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			// The edit field shares this listener but has no case, so tapping it does nothing
			// extra.
			switch(v.getId()){
				case R.id.page_stop:
					mWebPage.loadUrl(mEditUrl.getText().toString());
					mWebPage.closeEditUrl();
				break;
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled=false;
		switch(event.getKeyCode())
		{
		// The action is not checked, so closeEditUrl runs on both key down and key up. Other keys
		// fall through to normal dispatch.
		case KeyEvent.KEYCODE_BACK:
			mWebPage.closeEditUrl();
			handled=true;
			break;
		default:
			 handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
	
}
