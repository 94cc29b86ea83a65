/*
 * The Unity host activity. At startup it checks notification permission and logs the launch
 * extras. It forwards activity results by reflection to plugin classes, and it offers static
 * helpers for Unity to share content, open the store page and read assets. mActivity is set only
 * at the end of onCreate. Until then ShareImage and ShareText return 0 and readFileFromAssets
 * returns "".
 */
package com.dorvanix.sdkmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class UnityActivity extends UnityPlayerActivity 
{
    /**
     * Each name is loaded by reflection in onActivityResult and must declare a static
     * onActivityResult(int, int, Intent); a class that is absent only produces a logged exception.
     */
    private  String[] strClass = 
    {
        "com.dorvanix.facebook.Facebook",
        "com.dorvanix.line.Line"
    };

    private static final String TAG = "UnityActivity";
    private static UnityActivity mActivity = null;

    @Override
    protected void onPause() 
    {
        super.onPause();
        mUnityPlayer.pause();
        // Tells the Unity object named "Main Camera" that the app paused by calling its
        // OnApplicationPause method with "true".
        UnityPlayer.UnitySendMessage("Main Camera", "OnApplicationPause", "true");
    }

    @Override
    protected void onDestroy() 
    {
        mUnityPlayer.quit();
        super.onDestroy();
    }

    public static Activity GetActivity()
    {
        return mActivity;
    }

    private void checkAndRequestNotificationPermission() 
    {
        // A dialog appears only when the check fails, which below O never happens, so the settings
        // prompt applies from O through 12.
        if (!NotificationPermissionHelper.isNotificationPermissionGranted(this)) 
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 
            {
                // Version 13 and above: Display system dialog box to request permission
                NotificationPermissionHelper.requestNotificationPermission(this);
            } 
            else 
            {
                // Older versions: Display prompt to guide users to settings
                new AlertDialog.Builder(this)
                    .setTitle("Notification access is disabled")
                    .setMessage("Please enable notification permissions in Settings to avoid missing important messages")
                    .setPositiveButton("Settings", (dialog, which) -> {
                        // The positive button sends the user to the app's notification settings
                        // for the default channel.
                        NotificationPermissionHelper.openAppNotificationSettings(this);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            }
        }
    }    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        
        Bundle extras = getIntent().getExtras();

        // Runs before mActivity is assigned, so anything it triggers uses this directly, not
        // GetActivity.
        checkAndRequestNotificationPermission();

        if (extras != null) 
        {
            for (String key : extras.keySet()) 
            {
                Log.d(TAG, key + " = " + extras.get(key));
            }
        } 
        else 
        {
            Log.d(TAG, "No extras found");
        }

        Log.d(TAG, " onCreate");    

        // Assigned last; from here on the static helpers find an activity.
        mActivity = this;        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {        
        super.onActivityResult(requestCode, resultCode, data);

        for(int i = 0; i < strClass.length; ++i)
        {
            try 
            {
                Log.d(TAG, "onActivityResult " + requestCode);
                // Each plugin is tried in its own try block, so one failing lookup or call does
                // not skip the rest.
                Class<?> pluginClass = Class.forName(strClass[i]);
                Method method = pluginClass.getMethod("onActivityResult", int.class, int.class, Intent.class);
                // invoke receives null as the target because the plugin method is static.
                method.invoke(null, requestCode, resultCode, data);
            } 
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d(TAG, strClass[i] + " 调用 onActivityResult 失败: " + e.getMessage()); 
            }        
        }    
    }   

    public static int ShareImage(String imagePath){
        Log.d("ShareImage", " a1 " + imagePath);
        Activity activity = UnityActivity.GetActivity();
        if(activity == null)
        {
            return 0;
        }

        Log.d("ShareImage", " a2");
        Intent intent = new Intent();         
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
        intent.setType("image/*");
        Log.d("ShareImage", " a3");
        Intent shareIntent = Intent.createChooser(intent, "Share via");
        activity.startActivity(shareIntent);

        return 1;
    }
    /**
     * Same flow as ShareImage for plain text, returning 1 on start and 0 without an activity.
     */
    public static int ShareText(String text){
        Activity activity = UnityActivity.GetActivity();
        if(activity == null)
        {
            return 0;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(intent, "Share");
        activity.startActivity(shareIntent);

        return 1;
    } 

    public static void OpenMarket()    
    {
        try 
        {
            // The store app is tried first through a market URI restricted to its package.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + UnityActivity.GetActivity().getPackageName()));
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityActivity.GetActivity().startActivity(intent);  
        } 
        catch (ActivityNotFoundException anfe) 
        {   
            // When no app handles the market URI, an https store page opens in whatever app
            // handles web links.
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + UnityActivity.GetActivity().getPackageName()));
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            UnityActivity.GetActivity().startActivity(intent2);       
        }
    }

    /**
     * Returns "" on any failure, including a missing file or a call before onCreate.
     */
    public static String readFileFromAssets(String fileName)
    {
        try 
        {
            InputStream is = mActivity.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            int c;
            // Reads one char at a time through the default charset until read returns -1 at end of
            // stream.
            while ((c = reader.read()) != -1)
            {
                sb.append((char) c);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) 
        {
            e.printStackTrace();
            return "";
        }
    }   

}
