// Stand-in for the Unity engine's UnityPlayer, for building and running the plug-in without Unity.
// It holds only what the plug-in uses: the game's activity, which the game sets, and the message
// call to a C# object, which here is only logged. A game brings Unity's own class instead.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Unity's own class delivers the call to the named method on the named GameObject instead.
     */
    public static void UnitySendMessage(String gameObject, String method, String value) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + value + ")");
    }
}
