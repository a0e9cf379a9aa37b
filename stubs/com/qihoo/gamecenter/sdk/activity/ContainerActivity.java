// Stand-in for the Qihoo 360 game SDK (a sign-in service that can't be had here): its quit
// screen, a plain dialog whose answer goes back to the caller's callback as {"which": n}.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public class ContainerActivity extends Activity {
	public static IDispatcherCallback callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle("Qihoo 360")
				.setMessage("Quit the game?")
				.setNegativeButton("keep playing", (dialog, which) -> answer(0))
				.setPositiveButton("quit", (dialog, which) -> answer(1))
				.setCancelable(false)
				.show();
	}

	private void answer(int which) {
		callback.onFinished("{\"which\": " + which + "}");
		finish();
	}
}
