/*
 * Robolectric tests that launch UnityActivity, with or without a link as the intent data, run
 * AppsFlyer.Init as the game does, and check what the bridge returns or logs. The AppsFlyerLib
 * used here answers from that launch link. newProcess clears three static singletons before each
 * test, and again partway through some tests. A later launch then acts as a new process, while
 * anything kept outside those singletons stays.
 */
package com.dorvanix.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dorvanix.sdkmanager.UnityActivity;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    /**
     * Its query becomes the conversion and deep-link data of the launch: pid, af_sub1=PROMO7 and
     * deep_link_value=room42.
     */
    private static final String LINK = "https://go.zalroren.example/onelink-placeholder?pid=AppStore&af_sub1=PROMO7&deep_link_value=room42";

    @Before
    public void newProcess() {
        // Clearing these makes each getInstance build a fresh object, so the dev key, the
        // listeners and AppUserId are forgotten.
        ReflectionHelpers.setStaticField(AppsFlyer.class, "instance", null);
        ReflectionHelpers.setStaticField(AppsFlyerLib.class, "instance", null);
        ReflectionHelpers.setStaticField(AppsFlyerProperties.class, "instance", null);
    }

    private static String logs() {
        return ShadowLog.getLogs().stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    /** Launches the app, with the link if not null, and runs AppsFlyer.Init as the game does. */
    private static AppsFlyer launch(String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setData(link == null ? null : Uri.parse(link));
        Activity activity = Robolectric.buildActivity(UnityActivity.class, intent).setup().get();
        AppsFlyer.getInstance().Init(activity);
        return AppsFlyer.getInstance();
    }

    @Test
    public void launchWithLinkGivesSubsAndDeepLink() {
        AppsFlyer appsFlyer = launch(LINK);

        // Only af_sub1 is in the link, yet subs 1 and 2 are both expected to be PROMO7, and sub 3
        // to be an empty string rather than null.
        assertEquals("PROMO7", appsFlyer.GetAFSub(1));
        assertEquals("PROMO7", appsFlyer.GetAFSub(2));
        assertEquals("", appsFlyer.GetAFSub(3));
        assertTrue(appsFlyer.GetDeepLink().contains("\"deep_link_value\":\"room42\""));
    }

    @Test
    public void launchWithoutLinkGivesSavedDeepLinkElseNull() {
        // On an organic launch with nothing saved, the deep link comes back as the text null,
        // while sub 1 is a real null.
        assertEquals("null", launch(null).GetDeepLink());
        assertNull(AppsFlyer.getInstance().GetAFSub(1));

        String found = launch(LINK).GetDeepLink();
        // The deep link of the linked launch is expected to outlive the cleared singletons and to
        // come back on a later launch without a link.
        newProcess();
        assertEquals(found, launch(null).GetDeepLink());
    }

    @Test
    public void initStopsAtMissingToken() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.zalroren.home")
                .applicationInfo.metaData.remove("AF_TOKEN");
        AppsFlyer.getInstance().Init(activity);

        assertTrue(logs().contains("AF_TOKEN == null, AppsFlyer fail"));
        assertFalse(logs().contains("af_status"));
    }

    @Test
    public void customerUserIdIsSetOnce() {
        AppsFlyer appsFlyer = launch(null);
        appsFlyer.SetCustomerUserId("player-1");
        appsFlyer.SetCustomerUserId("player-2");

        // AppsFlyerLib overwrites AppUserId on each call, so keeping player-1 means the bridge
        // passes only the first id on.
        assertEquals("player-1", AppsFlyerProperties.getInstance().getString("AppUserId"));
    }

    @Test
    public void appsFlyerIdGoesToUnityCallback() {
        AppsFlyer appsFlyer = launch(null);
        appsFlyer.setUnityCallback("AFManager", "OnAFMessage");
        appsFlyer.AppsFlyerId();

        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(RuntimeEnvironment.getApplication());
        assertTrue(logs().contains("UnitySendMessage AFManager.OnAFMessage(0:" + uid + ")"));
    }

    @Test
    public void trackEventLogsTypedValuesAndDropsMalformed() {
        AppsFlyer appsFlyer = launch(null);
        appsFlyer.TrackEvent("{\"type\":\"buy\",\"data\":[{\"type1\":\"price\",\"type2\":\"float\",\"value\":\"9.5\"},"
                + "{\"type1\":\"count\",\"type2\":\"int\",\"value\":\"2\"},{\"type1\":\"item\",\"type2\":\"string\",\"value\":\"sword\"}]}");
        assertTrue(logs().matches("(?s).*event buy \\{(?=.*item=sword)(?=.*price=9.5)(?=.*count=2).*"));

        ShadowLog.reset();
        // 1.5 cannot be read as an int, so the whole event is expected to be dropped with
        // TrackEvent fail, not sent without that entry.
        appsFlyer.TrackEvent("{\"type\":\"buy\",\"data\":[{\"type1\":\"count\",\"type2\":\"int\",\"value\":\"1.5\"}]}");
        assertTrue(logs().contains("TrackEvent fail"));
        assertFalse(logs().contains("event buy"));
    }

    @Test
    public void shareLinkCarriesDeepLinkValueBackAtNextLaunch() {
        AppsFlyer appsFlyer = launch(null);
        appsFlyer.setUnityCallback("AFManager", "OnAFMessage");
        appsFlyer.CreateShareLink("spring", "whatsapp", "room 42");

        // LinkGenerator keeps insertion order (pid, c, af_channel, then the added
        // deep_link_value), and Uri.Builder encodes the space in room 42 as %20.
        String link = "https://go.zalroren.example/onelink-placeholder?pid=AppStore&c=spring&af_channel=whatsapp&deep_link_value=room%2042";
        assertTrue(logs().contains("UnitySendMessage AFManager.OnAFMessage(0:" + link + ")"));
        newProcess();
        // On this launch getQueryParameter decodes %20 back to a space, so the deep link carries
        // room 42.
        assertTrue(launch(link).GetDeepLink().contains("\"deep_link_value\":\"room 42\""));
    }
}
