/*
 * Keeps a file cache on external storage, placing each entry in the savePath folder under a
 * subfolder named by the book id, or in commPath when the id is null or empty, with a file name
 * made by md5.encodeMD5Hex from the caller's key. The key-based save and get pairs for text, bytes
 * and serialized objects all build that same path, then call the low-level helpers, which create
 * parent folders through checkDirExist and log failures instead of throwing. getFileString and
 * getObject ignore files older than one day. Other static helpers handle brightness, SMS, Base64
 * text, extensions and reflective calls.
 */
package com.book.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64Encoder;

public class Util {
	public static final String BroadUri = "com.book.ui.update";
	public static final String CloseUri = "com.book.ui.close";
	/**文件*/
	private final static String savePath="jobook";
	private final static String fileSeparator=File.separator;
	/**
	 * Used in place of a book id when the id is null or empty, so shared entries stay apart from
	 * per-book ones.
	 */
	private static String commPath="comm";

	/**
	 * 保存文件
	 * @param name
	 * @param str
	 * @param id 书籍id
	 * */
	public static void saveFileString(String name,String str,String id)
	{
		// When storage is not mounted getSDPath gives null and the data is dropped without a log
		// line.
		String sdPath=getSDPath();
		if(sdPath!=null)
		{
			// An id of "42" moves the file from root/jobook/comm/<name> to root/jobook/42/<name>,
			// where name is derived from the key rather than being the key itself.
			String filePath  = sdPath+fileSeparator+savePath+fileSeparator+commPath+fileSeparator+md5.encodeMD5Hex(name);
			if(id!=null && id.length()>0)
				filePath  = sdPath+fileSeparator+savePath+fileSeparator+id+fileSeparator+md5.encodeMD5Hex(name);
			saveString(filePath, str);
		}
	}
	/**
	 * 获取文件数据
	 * @param name
	 * @param id 书籍id
	 * */
	public static String getFileString(String name,String id)
	{
		// Reads through getString, so a missing file, a file older than one day or unmounted
		// storage all give null.
		String sdPath=getSDPath();
		if(sdPath!=null)
		{
			String filePath  = sdPath+fileSeparator+savePath+fileSeparator+commPath+fileSeparator+md5.encodeMD5Hex(name);
			if(id!=null && id.length()>0)
				filePath  = sdPath+fileSeparator+savePath+fileSeparator+id+fileSeparator+md5.encodeMD5Hex(name);
			
			return getString(filePath);
		}else
		{
			return null;
		}
		
	}
	/**
	 * Only builds the path; unlike getFilePath it creates no folders, and it returns null when
	 * storage is unmounted.
	 */
	public static String getBookFilePath(String name,String id)
	{
		String path=null;
		String sdPath=getSDPath();
		if(sdPath!=null)
		{
			String filePath  = sdPath+fileSeparator+savePath+fileSeparator+commPath+fileSeparator+md5.encodeMD5Hex(name);
			if(id!=null && id.length()>0)
				filePath  = sdPath+fileSeparator+savePath+fileSeparator+id+fileSeparator+md5.encodeMD5Hex(name);
			path=filePath;
		}
		return path;
	}
	/**
	 * 获取文件数据
	 * @param name
	 * @param id 书籍id
	 * */
	public static byte[] getFileByte(String name,String id)
	{
		String sdPath=getSDPath();
		if(sdPath!=null)
		{
			String filePath  = sdPath+fileSeparator+savePath+fileSeparator+commPath+fileSeparator+md5.encodeMD5Hex(name);
			if(id!=null && id.length()>0)
				filePath  = sdPath+fileSeparator+savePath+fileSeparator+id+fileSeparator+md5.encodeMD5Hex(name);
			
		
			// Unlike getFileString, byte reads apply no one-day age limit.
			return getByte(filePath);
		}else
		{
			return null;
		}
	}
	public static String getFilePath(String name,String id)
	{
		// Stays "" when storage is unmounted; new File("") has a null parent, which the check
		// below covers.
		String filePath="";
		String sdPath=getSDPath();
		if(sdPath!=null)
		{
			filePath  = sdPath+fileSeparator+savePath+fileSeparator+commPath+fileSeparator+md5.encodeMD5Hex(name);
			if(id!=null && id.length()>0)
				filePath  = sdPath+fileSeparator+savePath+fileSeparator+id+fileSeparator+md5.encodeMD5Hex(name);
		}
		// Creates the parent folder up front so a caller can open a stream on the returned path
		// directly.
		File f = new File(filePath);
		File fp = f.getParentFile();
		if(fp!=null && !fp.exists())
			fp.mkdirs();
		
		return filePath;
	}
	/**
	 * 保存文件
	 * @param name
	 * @param bt
	 * @param id 书籍id
	 * */
	public static void saveFileByte(String name,byte[] bt,String id)
	{
		String sdPath=getSDPath();
		if(sdPath!=null)
		{
			String filePath  = sdPath+fileSeparator+savePath+fileSeparator+commPath+fileSeparator+md5.encodeMD5Hex(name);
			if(id!=null && id.length()>0)
				filePath  = sdPath+fileSeparator+savePath+fileSeparator+id+fileSeparator+md5.encodeMD5Hex(name);
			
			// Replaces any earlier content stored under the same key and id.
			saveByte(filePath, bt);	
		}

	}
	
	/**获取文件数据，不检查有效期*/
	public static String getFileStringNotValid(String name,String id)
	{
		String sdPath=getSDPath();
		if(sdPath!=null)
		{
			String filePath  = sdPath+fileSeparator+savePath+fileSeparator+commPath+fileSeparator+md5.encodeMD5Hex(name);
			if(id!=null && id.length()>0)
				filePath  = sdPath+fileSeparator+savePath+fileSeparator+id+fileSeparator+md5.encodeMD5Hex(name);
			
			// The two-argument overload reads the file whatever its age.
			return getString(filePath,true);
		}else
		{
			return null;
		}
	}
	
	/**
	 * 保存对象数据
	 * @param str
	 * @param byObject
	 * @param id
	 * */
	public static void saveObject(String str,Object byObject,String id){
		
		String sdPath=getSDPath();
		if(sdPath!=null)
		{
		
			String filepath=sdPath+fileSeparator+savePath+fileSeparator+commPath+fileSeparator+md5.encodeMD5Hex(str);
			if(id!=null && id.length()>0)
				filepath  = sdPath+fileSeparator+savePath+fileSeparator+id+fileSeparator+md5.encodeMD5Hex(str);
			// A non-serializable object makes writeObject throw inside saveObj, which logs it
			// instead of passing it on.
			saveObj(filepath, byObject);
		}
	}
	
	/**读取对象数据*/
	public static Object getObject(String str,String id){
		
		String sdPath=getSDPath();
		if(sdPath!=null)
		{
			String filepath=sdPath+fileSeparator+savePath+fileSeparator+commPath+fileSeparator+md5.encodeMD5Hex(str);
			if(id!=null && id.length()>0)
				filepath  = sdPath+fileSeparator+savePath+fileSeparator+id+fileSeparator+md5.encodeMD5Hex(str);
			// Null means a cache miss: a missing, day-old or unreadable file, or a rejected class.
			return openObj(filepath);
		}
		return null;
		
	}
	
	//序列化
	private static void saveObj(String filepath, Object byObject) { 
		 try { 	
		    // checkDirExist returns false only when creating the parent folder throws.
		    if(checkDirExist(filepath))
		    {
			    FileOutputStream fo = new FileOutputStream(filepath); 	    
			    try {
			           //ObjectOutput 接口定义将对象写入流方法  
			           //ObjectOutputStream 类扩展了 ObjectOutput，它将对象写入 OutputStream。 	   
			           ObjectOutputStream oo = new ObjectOutputStream(fo); 	   
			           oo.writeObject(byObject); 		           
			           oo.flush();   
			    } finally {
			           // Closing fo in finally releases the file even when writeObject fails; oo
			           // is flushed first so its buffered bytes reach fo.
			           fo.close();  
			    }
		    }
         }catch (Exception e) { 
         	Log.e("File", "savaObject Error" + e.toString());
         } 
	}
	//反序列化，只读取一天内的文件；只接受 java.lang、java.util 的类及其数组
	private static Object openObj(String filepath) { 
		Object products = null; 
		FileInputStream fi = null;
		try { 
			File f =new File(filepath);
			if(f.exists()){
				// Now minus one day is the cutoff: a file written 23 hours ago is read, one
				// written 25 hours ago is skipped and null is returned with nothing logged.
				Calendar calendar=Calendar.getInstance();
		        calendar.add(Calendar.DATE, -1);
		        if(f.lastModified()>calendar.getTimeInMillis()){
					fi = new FileInputStream(filepath); 
					ObjectInputStream oi = new ObjectInputStream(fi) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							// Strips the leading '[' run and 'L' of an object-array name, so
							// [Ljava.lang.String; is checked as java.lang.String; and the optional
							// ';' in the pattern accepts it.
							String name = desc.getName().replaceFirst("^\\[+L", "");
							if(name.startsWith("[") || name.matches("java\\.(lang|util)\\.[^.]+;?"))
								return super.resolveClass(desc);
							// Caught below like any other exception, so a stream holding another
							// class yields null and a log line.
							throw new InvalidClassException(desc.getName(), "not a cached class");
						}
					}; 
					products = oi.readObject();       	            
			    }
			}else{
				Log.e("File", "File not exists");
			}
		}catch (Exception e) { 
			Log.e("File", "OpenObject Error" + e.toString());
			Log.e("File","Error");
		}finally{
			// Only fi is closed; oi wraps it and is not closed separately.
			try{
				if(fi!=null)
					fi.close();
			}catch(Exception e){
				Log.e("File", e.toString());
			}
		} 
		return products; 
	}
	
	/**
	 * 保存文本内容
	 * @param path 路径
	 * @param str 数据字符串
	 */
	public static void saveString(String path, String str) 
	{ 
		try
		{
			// A null path or string writes nothing; FileWriter replaces any existing content and
			// encodes with the platform default charset.
			if(path !=null && str!=null)
			{
				if(checkDirExist(path))
				{
					File fle=new File(path);
					if(!fle.exists())
						fle.createNewFile();
					
					FileWriter fw = new FileWriter(path); 			
					try {
						fw.write(str); 			
					} finally {
						fw.close(); 
					}
				}
			}
		}catch(Exception e){
			Log.e("File", e.toString());
		}
	} 
	/**
	 * 获取文本内容，只读取一天内的文件
	 * @param path 路径
	 * @return 文本内容
	 */
	public static String getString(String path) 
	{ 	
		if(path==null){ 
			return null;
		}
		String temp=null;
		try
		{
			File f = new File(path);
			if(f.exists()){
				Calendar calendar=Calendar.getInstance();
		        calendar.add(Calendar.DATE, -1);
		        StringBuilder sb=new StringBuilder();
		        // A file past the cutoff returns null with nothing logged, the same result as a
		        // missing file.
		        if(f.lastModified()>calendar.getTimeInMillis()){
			        FileInputStream is=new FileInputStream(f);
			        InputStreamReader ir=new InputStreamReader(is);
			        
			        BufferedReader buf=new BufferedReader(ir);
			
			        int c;
			        // Reads one char at a time through the buffer, decoding with the platform
			        // default charset, which matches what saveString wrote.
			        while((c=buf.read())!=-1){
			        	sb.append((char)c);
			        }
			        buf.close();
			        ir.close();
			        is.close(); 
			        temp=sb.toString();
		        }
			}
		}catch(Exception e)
		{
			Log.e("File", e.toString());
			temp=null;
		}
		return temp;
	}
	/**
	 * 获取文本内容
	 * @param path 路径
	 * @return 文本内容
	 */
	private static String getString(String path,boolean valid) 
	{ 	
		if(path==null){ 
			return null;
		}
		String temp=null;
		try
		{
			// Same reading as getString(String) with no age check.
			File f = new File(path);
			if(f.exists()){
		        StringBuilder sb=new StringBuilder();
		        

		        FileInputStream is=new FileInputStream(f);
		        InputStreamReader ir=new InputStreamReader(is);
		        
		        BufferedReader buf=new BufferedReader(ir);
		
		        int c;
		        while((c=buf.read())!=-1){
		        	sb.append((char)c);
		        }
		        buf.close();
		        ir.close();
		        is.close(); 
		        temp=sb.toString();
			}
		}catch(Exception e){
			Log.e("File", e.toString());
			temp=null;
		}
		return temp;
	}
	
	public static byte[] getByte(String path)
	{
		// Returns null for a null path, a missing file or an I/O error; the array is sized from
		// available() and filled with one read.
		if(path==null)
			return null;
		byte[] b=null;
		try
		{
			File f = new File(path);
			if(f.exists()){
	            FileInputStream is=new FileInputStream(f);
	            b = new byte[is.available()];
	            is.read(b); 
	            is.close();
			}
		}catch(Exception e)
		{
			Log.e("File", e.toString());
			b=null;
		}
		return b;
	}
	
	public static void saveByte(String path,byte[] b)
	{
		try
		{
			// A null path or array writes nothing, and errors are only logged, so a caller cannot
			// tell whether the write happened.
			if(path !=null && b!=null)
			{
				if(checkDirExist(path))
				{
					File fle=new File(path);
					if(!fle.exists())
						fle.createNewFile();
					
					FileOutputStream fo=new FileOutputStream(fle);					
					try {
						fo.write(b);
			            fo.flush();
					} finally {
			            fo.close();
					}
				}
			}
		}catch(Exception e){
			Log.e("File", e.toString());
		}
	}
	
    public static String getSDPath(){
    	File sdDir = null;
    	// Callers here treat null as no usable storage.
    	boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
    	if   (sdCardExist)   
    	{                               
    		sdDir = Environment.getExternalStorageDirectory();//获取跟目录
    	}
    	return sdDir!=null?sdDir.toString():null;
    }
    /**检测缓存目录*/
    public static void checkCacheDir(){
    	String sdPath=getSDPath();
		if(sdPath!=null)
		{
			String filePath  = sdPath+fileSeparator+savePath+fileSeparator+commPath;
			try
			{
				File f = new File(filePath);
				// mkdir creates only the last folder, so this succeeds only when the savePath
				// folder already exists under the root.
				if(!f.exists())
					f.mkdir();
			}catch(Exception e)
			{
				Log.e("File", e.toString());
			}
		}
    }
    
    /**
     * Returns true even when mkdirs fails or the path is null or empty; a path with no parent such
     * as "abc" gives a null getParent, new File(null) throws NullPointerException, and false is
     * returned.
     */
    public static boolean checkDirExist(String path){
    	try
    	{
    		if(path!=null && path.length()>0){
				File f = new File(path);
				File fp = new File(f.getParent());
				if(!fp.exists())
					fp.mkdirs();	
				
			}
    		return true;
    	}catch(Exception e)
		{
			Log.e("Dir", e.toString());
			return false;
		}
    }
    
    /**
     * Ends with a separator so a file name can be appended directly, as getChapterPath does; null
     * when storage is unmounted.
     */
    public static String getCachePath(String bookid){
    	String sdPath=getSDPath();
		if(sdPath!=null)
		{
			if(bookid!=null && bookid.length()>0){
				sdPath=sdPath+fileSeparator+savePath+fileSeparator+bookid+fileSeparator;
			}else
				sdPath=sdPath+fileSeparator+savePath+fileSeparator+commPath+fileSeparator;
		}
		return sdPath;
    }
    
    /**
     * 将Bitmap转换成字节流数据
     * @param bitmap
     * @return
     */
    public static byte[] Bitmap2Bytes(Bitmap bitmap){
    	byte[] res = null;
    	try{
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	// JPEG at quality 100, so any alpha channel in the bitmap is dropped.
	    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	    	res=baos.toByteArray();
			if(baos!=null)
				baos.close();
    	}catch(IOException e){
			Log.e("Bitmap2Bytes", e.toString());
		}
    	return res;
    }
    
	/**发送短信*/
	public static final void sendMSG(Context context,String title,String text)
	{
		// The message body is title and text joined by one space; if no app handles the intent the
		// error is only logged.
		Intent intent  = new Intent(Intent.ACTION_VIEW);   
		intent.setType("vnd.android-dir/mms-sms");
		intent.putExtra("sms_body", title+" "+text);
		try{
			context.startActivity(intent);
		}catch(ActivityNotFoundException e){
			Log.e("SMS", e.toString());
		}
	}
	/**判断屏幕是否处于自动亮度模式，始终返回false*/
    public static boolean isAutoBrightness(ContentResolver aContentResolver){
    	return false;
    }
    /**判断屏幕是否处于手动亮度模式，始终返回false*/
    public static boolean isManualBrightness(ContentResolver aContentResolver){
    	return false;
    }
    // 停止自动亮度调节
    public static void stopAutoBrightness(ContentResolver aContentResolver) {
    	// Changing system settings needs the WRITE_SETTINGS permission, as does setAutoBrightness.
    	Settings.System.putInt(aContentResolver,  
    		Settings.System.SCREEN_BRIGHTNESS_MODE,  
    		Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);  
    }
    
    // 开启亮度自动调节
    public static void setAutoBrightness(ContentResolver aContentResolver) {
    	Settings.System.putInt(aContentResolver,
    		Settings.System.SCREEN_BRIGHTNESS_MODE,
    		Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);  
    }
    
    /**获取屏幕亮度*/
    public static int getScreenBrightness(ContentResolver aContentResolver) { 
    	// Stays 0 when the setting cannot be read; the system value runs from 0 to 255.
    	int nowBrightnessValue=0;
		try {
			nowBrightnessValue= Settings.System.getInt(aContentResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return nowBrightnessValue; 
    }
    
    /**亮度调节*/	
	public static void setBrightness(Activity aActivity,int aBrightness)
	{
		WindowManager.LayoutParams lp = aActivity.getWindow().getAttributes(); 
		// Maps 0-255 to the window's 0-1 range: 128 gives about 0.502, while 0, 1 and negatives
		// fall below 0.008 and are raised to it, so the window never gets a negative value, which
		// would mean use the system setting.
		lp.screenBrightness = Float.valueOf(aBrightness) * (1f / 255f); 
		if(lp.screenBrightness<0.008F)
			lp.screenBrightness=0.008F;
		aActivity.getWindow().setAttributes(lp);
		
	} 
	 
	/**
	 * Writes the system-wide setting, unlike setBrightness which affects only this window;
	 * notifyChange lets observers of that setting see the change.
	 */
	public static void saveBrightness(ContentResolver resolver, int brightness) { 
		Uri uri = Settings.System.getUriFor("screen_brightness"); 
		Settings.System.putInt(resolver, "screen_brightness", brightness); 
		// Let the system know the brightness changed. 
		resolver.notifyChange(uri, null); 
	
	} 
	/**获取文件地址*/
	public static String getChapterPath(int bookId,int chapterid)
	{
		String filePath=null;
		// Ids of 0 or below give null; otherwise the file name is derived from a chapter URL
		// holding chapterid, placed in the book's folder from getCachePath.
		if(bookId>0 && chapterid>0){
			String url=String.format("http://app1.books.example/apps.aspx?apid=1&fucid=9&aid=%d",chapterid);
			filePath=Util.getCachePath(bookId+"")+md5.encodeMD5Hex(url);
		}
		
		return filePath;
	}
	
	
	public static String getExtension(String fileName)
	{
			return getExtension(fileName, "");
	}
	public static String getExtension(String fileName, String defaultValue)
    {	
		if (fileName!=null && fileName.length()>0){
			// A dot at index 0 (".txt") or at the end ("a.") gives defaultValue; "book.tar.gz"
			// gives "gz".
			int i = fileName.lastIndexOf('.');
		      if ((i > 0) && (i < -1 + fileName.length()))
		          return fileName.substring(i + 1);
		}
		return defaultValue;
    }
	
	public static  int getPercent(int x, int y) {
        // Both ints go through float and the result is truncated, so getPercent(1, 3) is 33; a y
        // of 0 gives infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
        float a = Float.parseFloat(x + "");
        float b = Float.parseFloat(y + "");
        return (int) (a / b * 100);
    }
	

    public static int getFileType(String fileName){
	      int type=0;
	      // Returns 1 for txt and 2 for umd in any letter case, and 0 for anything else, including
	      // names with no extension.
	      if(fileName!=null && fileName.length()>0){
	    	  String extension = getExtension(fileName,null);
	    	  if(extension!=null && extension.length()>0){
	    		  extension=extension.toLowerCase();
			      //判断文件类型
			      if(extension.equals("txt")){
			      	type=1;
			      }else if(extension.equals("umd")){
			      	type=2;
			      }
	    	  }
	      
	      }
	      return type;
    }
    
    
    public static String getCurrentTime(){
        Date now = new Date();
        // 24-hour time in the device's default time zone, for example 09:05.
        SimpleDateFormat sim = new SimpleDateFormat("HH:mm");
        return sim.format(now);
    }

    /**
     * 输出调试信息
     * @param filepath 文件路径
     * @param str LOG信息
     * */
    public static void saveLog(String filepath,String str){
		try
		{
	        // Overwrites the file each call; a null str leaves an empty file, and every error is
	        // swallowed.
	        FileWriter fw = new FileWriter(filepath); 		
	        if(str!=null)
	        	fw.write(str); 	
	        else 
	        	fw.write("");
			fw.close(); 
		}catch(Exception e){
			
		}
    }
    public static String getDeCode(String str)
	{
		String ret=str;
		// Decodes Base64 and reads the bytes as UTF-8; on a decode error or an empty result the
		// input comes back unchanged, so callers cannot tell decoded text from raw text.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Base64Encoder b64=new Base64Encoder();
		try
		{
			b64.decode(str, bos);
			if(bos!=null && bos.size()>0){
				byte[] encodebyte = bos.toByteArray();
				if(encodebyte!=null )
					ret= new String(encodebyte,"utf-8");
			}
		}catch(Exception e){
			Log.e("Decode", e.toString());
		}finally{
			try{
				if(bos!=null)
					bos.close();
			}catch(Exception e){
				Log.e("Decode", e.toString());
			}
		}
		return ret;
	}
    /**
     * Looks the method up by reflection, so when the runtime class lacks it the call is skipped
     * with only a debug log.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static void overridePendingTransition(Activity activity,int enterAnim,int exitAnim)
    { 
    	try{
		    Class[] args = new Class[2];
		    args[0] = Integer.TYPE;
		    args[1] = Integer.TYPE;
		
		    Method m;
			m = activity.getClass().getMethod("overridePendingTransition", args);
			if(m!=null){
				m.invoke(activity, new Object[] { enterAnim, exitAnim});
			}
		
    	}catch(Exception e){
    		Log.d("Method", e.toString());
    	}
    }
    
    /**
     * Passes false, so the WebView's scrollbars stay visible instead of fading; a missing method
     * is only logged.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static void setScrollbarFadingEnabled(WebView wv)
    { 
    	try{
		    Class[] args = new Class[1];
		    args[0] = boolean.class;
		
		    Method m;
			m = wv.getClass().getMethod("setScrollbarFadingEnabled", args);
			if(m!=null){
				m.invoke(wv, false);
			}
		
    	}catch(Exception e){
    		Log.d("Method", e.toString());
    	}
    }
    
    /**
     * Found by reflection like the two above; the call needs the KILL_BACKGROUND_PROCESSES
     * permission and any failure is only logged.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static void killBackgroundProcesses(ActivityManager am,String pkg)
    { 
    	try{
		    Class[] args = new Class[1];
		    args[0] = String.class;
		
		    Method m;
			m = am.getClass().getMethod("killBackgroundProcesses", args);
			if(m!=null){
				m.invoke(am, pkg);
			}
		
    	}catch(Exception e){
    		Log.d("Method", e.toString());
    	}
    }

}
