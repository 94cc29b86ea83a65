/*
 * Robolectric tests of UnityActivity and NotificationPermissionHelper. They cover what a launch
 * logs, requests and shows about notifications, and how the lifecycle drives the player. They also
 * cover the static share, store and asset calls, and the passing of activity results to the
 * Facebook and Line plugin classes. Before each test the static mActivity is cleared, so calls
 * made before any launch see none.
 */
package com.dorvanix.sdkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetLastLaunch() {
        ReflectionHelpers.setStaticField(UnityActivity.class, "mActivity", null);
    }

    private static String logs() {
        return ShadowLog.getLogs().stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    private static UnityActivity launch() {
        return Robolectric.buildActivity(UnityActivity.class).setup().get();
    }

    @Test
    public void launchLogsExtrasAndAsksForNotificationPermission() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("ref", "ad");
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class, intent).setup().get();

        // Each launch extra is expected in the log as key = value.
        assertTrue(logs().contains("ref = ad"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // With the permission not yet granted, a launch is expected to request POST_NOTIFICATIONS
        // at runtime with request code 1001, the same code the helper uses further down.
        assertEquals(1001, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // A launch also makes this activity the one GetActivity returns.
        assertSame(activity, UnityActivity.GetActivity());
    }

    @Test
    public void launchWithPermissionGrantedAsksNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UnityActivity activity = launch();

        // A launch intent without extras logs No extras found instead.
        assertTrue(logs().contains("No extras found"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void belowAndroid13LaunchShowsDialogLeadingToSettings() {
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is API 32, below API 33 where POST_NOTIFICATIONS became a runtime permission, so no
        // request is expected. The channel created next at IMPORTANCE_NONE counts as not granted,
        // which is why a dialog is expected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            app.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("default_channel_id", "Important Notice", NotificationManager.IMPORTANCE_NONE));
            UnityActivity activity = launch();

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs whatever the click posted to the main looper before the started activity is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            assertNull(shadowOf(activity).getLastRequestedPermission());
        } finally {
            // SDK_INT is a static field, so it is restored even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void pauseResumeAndDestroyDriveThePlayer() {
        ActivityController<UnityActivity> controller = Robolectric.buildActivity(UnityActivity.class).setup();
        // setup runs onResume, which is expected to resume the player.
        assertTrue(logs().contains("player resumed"));

        controller.pause();
        assertTrue(logs().contains("player paused"));
        assertTrue(logs().contains("UnitySendMessage Main Camera.OnApplicationPause(true)"));

        controller.stop().destroy();
        // Destroy is expected to make the player quit.
        assertTrue(logs().contains("player quit"));
    }

    @Test
    public void activityResultSkipsEachAbsentPlugin() {
        ShadowLog.reset();
        // -1 is Activity.RESULT_OK. A failure line is expected for Facebook and also for Line, so
        // one failing plugin does not stop the next from being tried.
        launch().onActivityResult(64206, -1, null);

        String logs = logs();
        assertTrue(logs.contains("com.dorvanix.facebook.Facebook 调用 onActivityResult 失败"));
        assertTrue(logs.contains("com.dorvanix.line.Line 调用 onActivityResult 失败"));
    }

    @Test
    public void callsBeforeLaunchReturnTheirFailureValues() {
        // With no launched activity, both shares return 0 and the asset read returns an empty
        // string.
        assertEquals(0, UnityActivity.ShareImage("content://media/external/images/media/7"));
        assertEquals(0, UnityActivity.ShareText("hi"));
        assertEquals("", UnityActivity.readFileFromAssets("sample.txt"));
    }

    @Test
    public void shareStartsChooserAroundSendIntent() {
        UnityActivity activity = launch();
        shadowOf(activity).getNextStartedActivity(); // the permission request

        assertEquals(1, UnityActivity.ShareImage("content://media/external/images/media/7"));
        Intent image = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/*", image.getType());
        assertEquals(Uri.parse("content://media/external/images/media/7"), image.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        assertEquals(1, UnityActivity.ShareText("Join me!"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("Join me!", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openMarketUsesStoreAppElseWebPage() {
        UnityActivity activity = launch();
        shadowOf(activity).getNextStartedActivity();

        UnityActivity.OpenMarket();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // By default Robolectric starts intents without checking that anything resolves them, so
        // the Play Store intent goes through.
        assertEquals("market://details?id=com.zalroren.home", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalroren.home"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // checkActivities(true) makes startActivity throw for any intent nothing resolves. Only
        // the web page is registered, so OpenMarket is expected to fall back to it.
        shadowOf(app).checkActivities(true);
        UnityActivity.OpenMarket();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void readFileFromAssetsKeepsLineBreaksAndMissingGivesEmpty() {
        launch();
        // A line break is expected after each line of sample.txt, the last one included; a missing
        // asset gives the empty string.
        assertEquals("First line\nSecond line\n", UnityActivity.readFileFromAssets("sample.txt"));
        assertEquals("", UnityActivity.readFileFromAssets("missing.txt"));
    }

    @Test
    public void blockedChannelOrDeniedPermissionIsNotGranted() {
        // Robolectric grants no permissions at first, so the check starts out false.
        assertFalse(NotificationPermissionHelper.isNotificationPermissionGranted(app));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(NotificationPermissionHelper.isNotificationPermissionGranted(app));

        app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("default_channel_id", "Important Notice", NotificationManager.IMPORTANCE_NONE));
        // A channel at IMPORTANCE_NONE counts as blocked, and that outweighs the granted
        // permission.
        assertFalse(NotificationPermissionHelper.isNotificationPermissionGranted(app));
    }

    @Test
    public void helperRequestsCreatesChannelAndOpensSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UnityActivity activity = launch();

        // The helper is expected to request even though the permission is already granted.
        NotificationPermissionHelper.requestNotificationPermission(activity);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        NotificationPermissionHelper.createDefaultNotificationChannel(activity);
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("default_channel_id");
        assertEquals("Important Notice", channel.getName().toString());

        NotificationPermissionHelper.openAppNotificationSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.zalroren.home", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The settings intent names both the app package and the default channel.
        assertEquals("default_channel_id", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
