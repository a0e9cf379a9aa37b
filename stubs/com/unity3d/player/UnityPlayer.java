// Stand-in for Unity's UnityPlayer (the engine isn't rebuilt): it only logs the message that
// Unity would deliver to the game object. The game brings the real class.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(\"" + message + "\")");
	}
}
