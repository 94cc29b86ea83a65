/*
 * Robolectric tests of the Firebase bridge. Each test launches UnityActivity with an optional
 * link, runs Init, and then idles the main looper, where the expected result arrives later.
 * newProcess clears the bridge singleton and FirebaseApp's default app, so a relaunch within a
 * test starts the bridge anew. Values such as the token are still expected to stay across that
 * relaunch.
 */
package com.dorvanix.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorvanix.sdkmanager.UnityActivity;
import com.google.firebase.FirebaseApp;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    private static final String EVENT = "{\"type\":\"level_up\",\"data\":[{\"type1\":\"score\",\"type2\":\"float\",\"value\":\"0.1\"},"
            + "{\"type1\":\"level\",\"type2\":\"int\",\"value\":\"3\"},{\"type1\":\"hero\",\"type2\":\"text\",\"value\":\"mage\"}]}";

    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(Firebase.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseApp.class, "defaultApp", null);
    }

    private static String logs() {
        return ShadowLog.getLogs().stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    /** Launches the app, with the link if not null, and runs Firebase.Init as the game does. */
    private static Firebase launch(String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setData(link == null ? null : Uri.parse(link));
        Firebase.getInstance().Init(Robolectric.buildActivity(UnityActivity.class, intent).setup().get());
        return Firebase.getInstance();
    }

    @Test
    public void tokenArrivesAfterInitAndStaysAcrossLaunches() {
        Firebase firebase = launch(null);
        // Before the main looper runs, the token is still the empty string, because its value is
        // delivered by posted work.
        assertEquals("", firebase.GetToken());

        shadowOf(Looper.getMainLooper()).idle();
        String token = firebase.GetToken();
        // fail is the failure value, so either text would mean no token arrived.
        assertFalse(token.isEmpty() || token.equals("fail"));

        newProcess();
        launch(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The relaunch is expected to give back the very same token, not a new one.
        assertEquals(token, Firebase.getInstance().GetToken());
    }

    @Test
    public void dynamicLinkOfLaunchElseNull() {
        Firebase firebase = launch("https://zalroren.page.example/?link=https%3A%2F%2Fgame.example%2Finvite%3Fcode%3D5&apn=com.zalroren.home");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://game.example/invite?code=5", firebase.GetDynamicLinks());

        newProcess();
        firebase = launch(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a link, the result is the text null, not a null reference.
        assertEquals("null", firebase.GetDynamicLinks());
    }

    @Test
    public void trackEventLogsTypedParams() {
        launch(null).TrackEvent(EVENT);
        // The \b after 0\.1 rejects a float widened to double, which would print
        // score=0.10000000149011612; the lookaheads accept the parameters in any order.
        assertTrue(logs().matches("(?s).*event level_up(?=.*score=0\\.1\\b)(?=.*level=3)(?=.*hero=mage).*"));
    }

    @Test
    public void trackEventBeforeInitOrMalformedIsDropped() {
        Firebase.getInstance().TrackEvent(EVENT);
        launch(null).TrackEvent("{\"type\":\"level_up\",\"data\":[{\"type1\":\"level\",\"type2\":\"int\",\"value\":\"x\"}]}");

        // One fail comes from the call before Init and the other from the level value x, which is
        // not an int; neither event reaches the log.
        assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.msg.equals("TrackEvent fail")).count());
        assertFalse(logs().contains("event level_up"));
    }
}
