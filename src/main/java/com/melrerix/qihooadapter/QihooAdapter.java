/*
 * Bridges a Unity game to the game-center SDK's Matrix API. Initialize stores the game activity in
 * static m_Activity, initialises Matrix with mSDKCallback and calls Start. Every lifecycle wrapper
 * then forwards to Matrix with that stored activity, so Initialize must run first. Exit opens the
 * SDK quit screen through ContainerActivity, and mQuitCallback decides from its JSON result
 * whether to tear the SDK down and tell Unity.
 */
package com.melrerix.qihooadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class QihooAdapter extends Activity {
	public static final String Unity_Gameobject_Name = "AndroidSDKAdapter";
	public static final String LOG_TAG = "Qihoo";
	private static Activity m_Activity;

	protected CPCallBackMgr.MatrixCallBack mSDKCallback = new CPCallBackMgr.MatrixCallBack() {

		@Override
		public void execute(Context context, int what, String extras) {
			if (what == 258) {// 切换账号
				Log.v(LOG_TAG, "调用SDK切换账号功能");
			}
		}
	};
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(final String data) {
			Log.d(LOG_TAG, "mQuitCallback, data is " + data);
			try {
				JSONObject jSONObject = new JSONObject(data);
				// A missing "which" key gives -1, which falls to the default branch and exits.
				int result = jSONObject.optInt("which", -1);
				switch (result) {
				// Only 0 keeps the game running.
				case 0:
					break;
				default:
					// The kill tag is set before destroy so the SDK teardown knows the app is
					// quitting.
					Matrix.setKillAppTag(true);
					Matrix.destroy(m_Activity);
					// Tells the Unity object named by Unity_Gameobject_Name to run OnExit.
					UnityPlayer.UnitySendMessage(Unity_Gameobject_Name,
							"OnExit", "");
					QihooAdapter.this.finish();
					break;
				}
			} catch (Exception e) {
				// Bad JSON is only logged, and the game keeps running.
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded with the stored game activity, not this one.
		Matrix.onActivityResult(m_Activity, requestCode, resultCode, data);
		Log.d(LOG_TAG, "onActivityResult");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Matrix.onNewIntent(m_Activity, intent);
	}

	/**
	 * Destroy this sdk
	 */
	@Override
	protected void onDestroy() {
		Log.v(LOG_TAG, "Destory 1124");
		// The SDK is torn down before the activity's own onDestroy.
		Matrix.destroy(m_Activity);
		super.onDestroy();
	}

	/**
	 * Init and start the SDK
	 * 
	 * @param activity
	 */
	public void Initialize(Activity activity) {
		m_Activity = activity;
		Matrix.init(activity, mSDKCallback);
		Log.v(LOG_TAG, "Initialize");
		Start();
	}

	/**
	 * Notice a resume.
	 */
	public void Resume() {
		Matrix.onResume(m_Activity);
		Log.v(LOG_TAG, "Resume");
	}

	/**
	 * Start the sdk.
	 */
	public void Start() {
		Matrix.onStart(m_Activity);
		Log.v(LOG_TAG, "Start");
	}

	/**
	 * Notice a Restart
	 */
	public void Restart() {
		Matrix.onRestart(m_Activity);
		Log.v(LOG_TAG, "Restart");
	}

	/**
	 * Notice a Pause
	 */
	public void Pause() {
		Matrix.onPause(m_Activity);
		Log.v(LOG_TAG, "Pause");
	}

	/**
	 * Notice a Stop
	 */
	public void Stop() {
		Matrix.onStop(m_Activity);
		Log.v(LOG_TAG, "Stop");
	}

	/*
	 * Show the SDK quit dialog
	 */
	public void Exit() {
		Log.v(LOG_TAG, "Exit");
		doSdkQuit(false);
	}

	protected void doSdkQuit(boolean isLandScape) {
		Bundle bundle = new Bundle();
		// isLandScape is passed under "screen_orientation"; Exit always sends false.
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", 2050);

		bundle.putString("ui_background_pictrue", "");
		Intent intent = new Intent(m_Activity, ContainerActivity.class);
		intent.putExtras(bundle);
		// The quit screen's result comes back to mQuitCallback.
		Matrix.invokeActivity(m_Activity, intent, this.mQuitCallback);
	}
}
