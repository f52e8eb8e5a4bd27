// Stand-in for Unity's engine class, which Unity brings at run time: only what the plug-in calls.
// UnitySendMessage logs each message under the tag "Unity" instead of handing it to a game object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /**
     * Null until a test assigns it; in Unity the engine sets it.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
