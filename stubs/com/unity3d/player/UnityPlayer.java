// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it holds the current
// activity and logs each message meant for a Unity game object under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Unity's real call delivers the string to that object's method; this only logs it.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
