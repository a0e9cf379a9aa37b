// Stand-in for the Qihoo 360 game SDK (a sign-in service that can't be had here):
// the callback that a screen of the SDK answers through.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
