// Stand-in for the Unity engine's player, which no registry serves: it renders nothing and only
// logs what the engine is told, under the tag "Unity", so the start and the tests can read it.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {
    static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
    }

    public void pause() {
        Log.d(TAG, "player paused");
    }

    public void resume() {
        Log.d(TAG, "player resumed");
    }

    public void quit() {
        Log.d(TAG, "player quit");
    }

    /** What the game's C# scripts would receive: the method of the named GameObject, with the message. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
