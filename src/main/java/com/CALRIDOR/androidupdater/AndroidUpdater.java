package com.CALRIDOR.androidupdater;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class AndroidUpdater {
	
	static Activity m_Activity;
	static String m_URL;
	
	public boolean run(Activity activity,int serverVersion,String serverUrl)
	{
		boolean needUpdate = false;
		int localVersionCode = getVersionCode(activity);//local version
		
		if( serverVersion > localVersionCode)
		{
			needUpdate = true;
			m_Activity = activity;
			m_URL = serverUrl;
			new Thread( runUpdateManager ).start();//on new thread, can not update UI here.
		}
		
		return needUpdate;
	}
		
	//获取当前客户端版本信息 
	private int getVersionCode(Activity context) 
	{ 
		int versionCode = 0; 
		try{ 
				String packageName = context.getPackageName();
				versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode; 
		} catch (Exception e) {
				Log.e("AndroidUpdater",e.getMessage() ); 
		}
		return versionCode; 
	} 
	
	//because this is a new thread, do not operate the UI directly
	Runnable runUpdateManager = new Runnable()
	{
		@Override
		public void run()
		{
			Looper.prepare(); 
			Handler handler = new Handler(){
				 @Override
		         public void handleMessage(Message msg)
		         {
					UpdateManager manager = new UpdateManager(m_Activity);
					manager.run(m_URL);// invoke the library
		         }
			};
			
			Message message = new Message();
			handler.sendMessage(message);
			Looper.loop();// message pump
		}
	};

}
