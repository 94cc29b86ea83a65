/*
 * Static helpers that check, request and open notification settings, based on the API level and on
 * a channel with id "default_channel_id". The check treats devices below O as allowed. From O it
 * fails when that channel exists but is blocked, and from 13 it also needs the POST_NOTIFICATIONS
 * runtime permission. A request shows the system prompt from 13, whose answer comes back to the
 * activity under REQUEST_CODE_NOTIFICATION_PERMISSION, and only creates the channel between O and
 * 12.
 */
package com.dorvanix.sdkmanager;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public class NotificationPermissionHelper {
    
    // Request code for notification permission request
    public static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 1001;

    public static boolean isNotificationPermissionGranted(Context context)
    {
        // Notification channels exist only from O, so there is nothing to inspect on older
        // devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 
        {
            // It is regarded as enabled in the lower version and belongs to the default
            return true; 
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
            // A channel that was never created counts as allowed; only importance NONE, meaning
            // the user switched it off, returns false.
            NotificationChannel channel = manager.getNotificationChannel("default_channel_id");
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) 
            {
                return false;
            }
        }

        // If it is Android 13 or above, check whether to display notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 
        {
            // From 13 an unblocked channel is not enough; the runtime permission decides the
            // result.
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    public static void requestNotificationPermission(Activity activity) 
    {
        // Below O neither branch runs and the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 
        {
            // From Tiramisu on, notification permission must be requested explicitly
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_CODE_NOTIFICATION_PERMISSION);
        } 
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
            // The old version simply creates a default notification channel
            createDefaultNotificationChannel(activity);
        }
    }

    // Create a default notification channel (suitable for older versions)
    public static void createDefaultNotificationChannel(Context context) 
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
            String CHANNEL_ID = "default_channel_id";
            String CHANNEL_NAME = "Important Notice";
            String CHANNEL_DESCRIPTION = "App Important Notice";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Uses the same id that the check and the settings intent look up, so all three refer
            // to one channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            channel.setDescription(CHANNEL_DESCRIPTION);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    // Guide users to open notification settings
    public static void openAppNotificationSettings(Context context) 
    {
        // Opens this app's notification page in system settings. From O the channel extra points
        // it at the default channel.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
            intent.putExtra("android.provider.extra.CHANNEL_ID", "default_channel_id");
        }
        context.startActivity(intent);
    }
}
