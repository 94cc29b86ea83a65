// Stand-in for the AppsFlyer SDK, whose attribution service can't be had here. It answers from the
// link the app was opened with (the launch intent's data), as the service would for that launch.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static AppsFlyerLib instance;
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private DeepLinkListener deepLinkListener;
    private Map<String, Object> additionalData;

    public static AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /**
     * The real SDK turns its own debug logging on or off; this one only logs the flag.
     */
    public void setDebugLog(boolean debug) {
        Log.d(TAG, "debug log " + debug);
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /** Attributes this launch: non-organic with the launch link's parameters, organic without a link. */
    public void start(Activity activity) {
        if (devKey == null) {
            Log.d(TAG, "start before init: nothing is attributed");
            return;
        }
        // Unlike the real SDK, which reports the launch to AppsFlyer's servers and delivers
        // conversion data later, this calls the listeners before start returns.
        Uri link = activity.getIntent().getData();
        Map<String, String> params = new HashMap<>();
        if (link != null && link.isHierarchical()) {
            for (String name : link.getQueryParameterNames()) {
                params.put(name, link.getQueryParameter(name));
            }
        }
        Map<String, Object> conversion = new HashMap<String, Object>(params);
        conversion.put("af_status", link != null ? "Non-organic" : "Organic");
        conversionListener.onConversionDataSuccess(conversion);
        if (link != null) {
            conversionListener.onAppOpenAttribution(params);
        }
        if (deepLinkListener != null) {
            deepLinkListener.onDeepLinking(link != null
                    ? new DeepLinkResult(new DeepLink(params), null)
                    : new DeepLinkResult(null, "no deep link in this launch"));
        }
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set("AppUserId", id);
    }

    /** This install's id: made once and kept in the app's preferences. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Long.toUnsignedString(UUID.randomUUID().getLeastSignificantBits());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void setAdditionalData(Map<String, Object> data) {
        additionalData = data;
    }

    public void logEvent(Context context, String name, Map<String, Object> values, AppsFlyerRequestListener listener) {
        if (devKey == null) {
            listener.onError(1, "SDK not initialized: call init first");
            return;
        }
        // The real SDK sends the event to its servers; here it is only logged and success is
        // reported.
        Log.d(TAG, "event " + name + " " + values + " " + additionalData);
        listener.onSuccess();
    }
}
