// Stand-in for the Qihoo 360 game SDK (a sign-in service that can't be had here): keeps what
// it is handed, logs each call with the activity it got, and starts the SDK's screens.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

public class Matrix {
	public static final String TAG = "Matrix";
	public static Activity activity;
	public static CPCallBackMgr.MatrixCallBack callBack;
	public static boolean killAppTag;

	private static void log(String call, Activity activity) {
		Log.i(TAG, call + " " + activity);
	}

	public static void init(Activity activity, CPCallBackMgr.MatrixCallBack callBack) {
		Matrix.activity = activity;
		Matrix.callBack = callBack;
		log("init", activity);
	}

	public static void onStart(Activity activity) {
		log("onStart", activity);
	}

	public static void onResume(Activity activity) {
		log("onResume", activity);
	}

	public static void onRestart(Activity activity) {
		log("onRestart", activity);
	}

	public static void onPause(Activity activity) {
		log("onPause", activity);
	}

	public static void onStop(Activity activity) {
		log("onStop", activity);
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		log("onActivityResult", activity);
	}

	public static void onNewIntent(Activity activity, Intent intent) {
		log("onNewIntent", activity);
	}

	public static void destroy(Activity activity) {
		log("destroy", activity);
	}

	public static void setKillAppTag(boolean kill) {
		killAppTag = kill;
		Log.i(TAG, "setKillAppTag " + kill);
	}

	/** Starts one of the SDK's screens, which answers through the callback. */
	public static void invokeActivity(Activity activity, Intent intent, IDispatcherCallback callback) {
		log("invokeActivity", activity);
		ContainerActivity.callback = callback;
		activity.startActivity(intent);
	}
}
