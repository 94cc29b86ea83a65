package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the Unity host activity: makes the player and shows it. Pausing and quitting are left to
 * the subclass's onPause and onDestroy.
 */
public class UnityPlayerActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }
}
