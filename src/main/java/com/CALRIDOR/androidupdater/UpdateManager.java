/*
 * Asks the user whether to update, then downloads an APK over HTTP to external storage and hands
 * it to the system installer. run stores the URL and shows a dialog that the back key cannot
 * close, with an extra line when not on Wi-Fi. The Update button opens a progress dialog and
 * starts a download thread, and the Exit button kills the process. The thread reports through
 * mHandler with DOWNLOAD_START, DOWNLOADING, DOWNLOAD_FINISH or EXCEPTION. It shares progress,
 * progressMax, cancelUpdate and mSavePath with the handler and the dialogs.
 */
package com.CALRIDOR.androidupdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {
	private static final String soft_update_title = "游戏更新";
	private static final String soft_update_info = "检测到新版本，立即更新吗？";
	private static final String soft_update_later = "退出";
	private static final String soft_update_no_wifi = "注意：当前不在Wifi网络中";
	private static final String soft_update_updatebtn = "更新";
	private static final String soft_update_cancel = "取消";
	private static final String soft_updating = "正在更新";
	private static final String soft_update_noapk = "找不到APK文件！";
	
	/**
	 * Message codes the download thread posts to mHandler; each case in handleMessage matches one
	 * of them.
	 */
	private static final int DOWNLOAD_START = 1;
	private static final int DOWNLOADING = 2;
	private static final int DOWNLOAD_FINISH = 3;
	private static final int EXCEPTION = 4;
	private String m_URL;
	private String mSavePath;//the apk path
	/**
	 * Running byte count, written by the download thread and read by mHandler to move the bar.
	 */
	private int progress;
	private int progressMax;
	private boolean cancelUpdate = false;
	private Activity mActivity; // current activity
	private ProgressDialog mDownloadProgress; // the progress bar

	public UpdateManager(Activity context)
	{
		this.mActivity = context;
	}
	
	public void run(String url)
	{
		m_URL = url;
		showNoticeDialog();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this UpdateManager, so
	 * the download thread's messages run there and can touch the dialogs.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch ( msg.what )
			{
				case DOWNLOAD_START:
					// Bar units are KB with integer division, e.g. a length of 5,242,880 bytes
					// gives a max of 5120 and 1500 bytes gives 1.
					mDownloadProgress.setMax(progressMax/1024);
					break;
				case DOWNLOADING:
					mDownloadProgress.setProgress(progress/1024);
					break;
				case DOWNLOAD_FINISH:
					mDownloadProgress.setProgress(progressMax/1024);// this is NOT the real progress, just a shortcut way to show you are done
					//do the apk install.
					installApk();
					break;
				case EXCEPTION:
					// msg.obj is always the Exception packed by SendExceptionMessage, and its
					// message becomes the toast text.
					Toast.makeText(mActivity,((Exception)msg.obj).getMessage(), Toast.LENGTH_LONG).show();				
					break;
				default:
					break;
			}
		}
	};

	private void SendExceptionMessage(Exception e)
	{
		Message msg = new Message();
		msg.obj = e;
		msg.what = EXCEPTION;
		mHandler.sendMessage(msg);
	}

	private void exit()
	{
		// Ends the whole app at once without dismissing dialogs or finishing the activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// is current use Wifi network
	private boolean isWifi()
	{
		boolean isWifi = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means no active network, which counts as not Wi-Fi.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			isWifi = true;
		}
		return isWifi;
	}

	// display the first dialog
	private void showNoticeDialog()
	{
		// build Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(soft_update_title);
		if ( isWifi() )
		{
			builder.setMessage(soft_update_info);
		}
		else
		{
			builder.setMessage(soft_update_info + "\n" + soft_update_no_wifi);
		}
		// update 更新
		builder.setPositiveButton(soft_update_updatebtn, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// show downloading progress bar
				showDownloadDialog();
			}
		});
		// Exit 退出
		builder.setNegativeButton(soft_update_later, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// if choose do not update, just exit.
				exit();
			}
		});
		// can not use back key to cancel the dialog.
		builder.setCancelable(false);
		builder.show();
	}

	// show the progress bar
	private void showDownloadDialog()
	{
		mDownloadProgress = new ProgressDialog(mActivity);
		mDownloadProgress.setTitle(soft_updating);
		mDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownloadProgress.setCancelable(true);
		mDownloadProgress.setCanceledOnTouchOutside(false);
		// Both numbers are in KB because the handler divides by 1024 before setting max and
		// progress.
		mDownloadProgress.setProgressNumberFormat("%1d/%2dKB");

		mDownloadProgress.setButton(DialogInterface.BUTTON_NEGATIVE,
				soft_update_cancel,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int whichButton)
			{
				// Setting the flag stops the download loop in case that thread runs before the
				// process is gone.
				cancelUpdate = true;
				exit();
			}
		});

		mDownloadProgress.show();
		// mDownloadProgress is created before the thread starts, so the handler's first
		// DOWNLOAD_START finds the dialog in place.
		downloadApk();
	}

	private void downloadApk()
	{
		new downloadApkThread().start();
	}

	private class downloadApkThread extends Thread
	{
		@Override
		public void run()
		{
			InputStream is = null;
			FileOutputStream fos = null;
			try
			{
				// Without mounted external storage nothing is fetched, and the user sees the
				// no-APK toast through EXCEPTION.
				if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
				{
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					mSavePath = sdpath + "download";
					URL url = new URL(m_URL);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					
					// HttpURLConnection returns -1 here when the server sends no length.
					progressMax = conn.getContentLength();//get the apk total size, for progress display.
					mHandler.sendEmptyMessage(DOWNLOAD_START);
					is = conn.getInputStream();
					File file = new File(mSavePath);
					
					if( !file.exists() )
					{
						file.mkdir();
					}
					
					// The APK is saved under the package name with no extension, and installApk
					// rebuilds this same path.
					File apkFile = new File(mSavePath, mActivity.getPackageName());
					fos = new FileOutputStream(apkFile);
					byte buf[] = new byte[1024];
					
					do
					{
						// read returns -1 at end of stream, so that case posts DOWNLOAD_FINISH and
						// leaves the loop without writing.
						int numread = is.read(buf);
						
						progress += numread;
						
						// One DOWNLOADING message per 1 KB chunk, each redrawing the bar.
						mHandler.sendEmptyMessage(DOWNLOADING);
						
						if ( numread <= 0 )
						{
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						// write data
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// click cancel is stop the
											// downloading
					fos.close();
					is.close();
				}
				else
				{
					// Routed through the handler because this thread may not show a toast.
					SendExceptionMessage(new Exception(soft_update_noapk));
				}
			}
			catch (Exception e)
			{
				// Any network or file error becomes a toast, then both streams are closed, and
				// errors from closing are ignored.
				SendExceptionMessage(e);
				try
				{
					if ( fos != null ) fos.close();
					if ( is != null ) is.close();
				}
				catch (Exception closeError)
				{
				}
			}
		}
	};

	// install apk
	private void installApk()
	{
		File apkfile = new File(mSavePath, mActivity.getPackageName());
		// Guards against a failed or skipped download before the installer is launched.
		if( !apkfile.exists() )
		{
			Toast.makeText(mActivity, soft_update_noapk, Toast.LENGTH_LONG).show();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A file URI with the APK MIME type makes the system open its package installer.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mActivity.startActivity(i);
		// The game activity is finished once the installer has been started.
		mActivity.finish();

	}
}
