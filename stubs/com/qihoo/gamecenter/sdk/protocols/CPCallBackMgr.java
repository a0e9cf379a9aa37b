// Stand-in for the Qihoo 360 game SDK (a sign-in service that can't be had here):
// the callback through which the SDK tells the game of its events, such as an account switch.
package com.qihoo.gamecenter.sdk.protocols;

import android.content.Context;

public class CPCallBackMgr {
	public interface MatrixCallBack {
		void execute(Context context, int what, String extras);
	}
}
