/*
 * Wraps the AppsFlyer SDK for a Unity game through one shared instance. Init stores the Activity,
 * reads the SDK key and OneLink settings from manifest meta-data, and starts the SDK. It registers
 * listeners that keep the af_sub1 attribution values and the latest deep link in fields, which the
 * getters later return. Init must run first, because the preference helpers, AppsFlyerId,
 * TrackEvent and CreateShareLink all use the Activity it stores. Results go back to Unity as
 * "type:message" strings, sent to the object and method given to setUnityCallback.
 */
package com.dorvanix.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.appsflyer.share.LinkGenerator;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsFlyer {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AppsFlyer instance;
    private String TAG = "OOXX_AppsFlyer";
    /**
     * Filled by Init from meta-data; CreateShareLink passes it and ONE_LINK_DOMAIN to setBaseURL.
     */
    private String ONE_LINK_ID; // 记得设置
    private String ONE_LINK_DOMAIN; // 记得设置
    /**
     * Holds the latest deep link's string form, or the text "null" when LoadUrl found nothing
     * saved.
     */
    private String strDeepLink = "";
    private Activity mActivity = null;
    /**
     * af_sub1 from install conversion data; it becomes null if that key is absent.
     */
    private String strAFSub1 = "";
    /**
     * af_sub1 from app-open attribution, returned by GetAFSub(2).
     */
    private String strAFSub2 = "";
    private String unityGameObjectName;
    private String unityCallbackMethodName;

    public static AppsFlyer getInstance() {
        if (null == instance) {
            instance = new AppsFlyer();
        }
        return instance;
    }

    public void setUnityCallback(String gameObjectName, String methodName) {
        this.unityGameObjectName = gameObjectName;
        this.unityCallbackMethodName = methodName;
    }

    /**
     * Returns the literal text "null", not a null reference, when the key is absent or the lookup
     * throws (for example when metaData itself is null). Callers therefore compare the result with
     * "null".
     */
    public String getMeta(Activity activity, String name) {
        PackageManager pm = activity.getPackageManager();  // 获取包管理器
        try {
            // 通过包管理器获取指定包名应用的全部信息
            ApplicationInfo info = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;    // 获取bundle数据
            return bundle.getString(name, "null");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * Writes under key "URL" in a private preferences file named after TAG, so a later launch
     * without a deep link can reuse this one.
     */
    public void SaveUrl(String url) {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();   //获取editor对象
        editor.putString("URL", url);
        editor.apply(); //提交
        Log.d(TAG, "SaveUrl" + url);
    }

    /**
     * Gives back the text "null" when nothing was saved, which matches the check in GetDeepLink.
     */
    public String LoadUrl() {
        SharedPreferences read_sp = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE); //获取对象
        String url = read_sp.getString("URL", "null");   //读取保存的URL
        Log.d(TAG, "LoadUrl: " + url);
        return url;
    }

    /**
     * The three meta-data keys are checked in order, and the first missing one makes Init return
     * before the SDK is set up. mActivity is still set, but the OneLink fields after the failing
     * key stay unset.
     */
    public void Init(Activity activity) {
        mActivity = activity;
        String strKey = getMeta(mActivity, "AF_TOKEN");
        if (strKey.equals("null")) {
            Log.d(TAG, "AF_TOKEN == null, AppsFlyer fail");
            return;
        }
        Log.d(TAG, "AF_TOKEN loaded");
        ONE_LINK_ID = getMeta(mActivity, "ONE_LINK_ID");
        if (ONE_LINK_ID.equals("null")) {
            Log.d(TAG, "ONE_LINK_ID == null, AppsFlyer fail");
            return;
        }
        Log.d(TAG, "ONE_LINK_ID = " + ONE_LINK_ID);
        ONE_LINK_DOMAIN = getMeta(mActivity, "ONE_LINK_DOMAIN");
        if (ONE_LINK_DOMAIN.equals("null")) {
            Log.d(TAG, "ONE_LINK_DOMAIN == null, AppsFlyer fail");
            return;
        }
        Log.d(TAG, "ONE_LINK_DOMAIN = " + ONE_LINK_DOMAIN);
        AppsFlyerLib.getInstance().setDebugLog(true);
        // Of the attribution data only af_sub1 is kept; every other attribute is just logged.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {

                for (String attrName : conversionData.keySet()) {
                    Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
                // 获取推广码
                strAFSub1 = (String) conversionData.get("af_sub1");
                Log.d("AppsFlyer", "推广码是: " + strAFSub1);
            }

            @Override
            public void onConversionDataFail(String s) {
                Log.d(TAG, "error getting conversion data: " + s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
                // 获取打开APP时来源的推广码 sub1
                strAFSub2 = conversionData.get("af_sub1");
                Log.d("AppsFlyer", "App 打开来源推广码: " + strAFSub2);
            }

            @Override
            public void onAttributionFailure(String s) {
                Log.d(TAG, "error onAttributionFailure : " + s);
            }
        };
        // The listener is passed in here, so conversion callbacks from the SDK write strAFSub1 and
        // strAFSub2.
        AppsFlyerLib.getInstance().init(strKey, conversionDataListener, mActivity.getApplicationContext());

        AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener() {
            @Override
            public void onDeepLinking(DeepLinkResult deepLinkResult) {
                // On FOUND the link text is both kept and saved. Any other status falls back to
                // the last saved link, which is "null" if none exists.
                if (deepLinkResult.getStatus() == DeepLinkResult.Status.FOUND) {
                    DeepLink deepLinkObj = deepLinkResult.getDeepLink();
                    Log.d(TAG, "deepLink: " + deepLinkObj.toString());
                    strDeepLink = deepLinkObj.toString();
                    SaveUrl(strDeepLink);
                } else {
                    Log.d(TAG, "deepLink: fail code " + deepLinkResult.getError());
                    strDeepLink = LoadUrl();
                }
            }
        });

        AppsFlyerLib.getInstance().start(mActivity);
    }

    /**
     * GetAFSub(1) gives strAFSub1, GetAFSub(2) gives strAFSub2, and any other number gives "".
     */
    public String GetAFSub(int nSub) {
        if (nSub == 1) {
            return strAFSub1;
        }
        if (nSub == 2) {
            return strAFSub2;
        }
        return "";
    }

    /**
     * Sets the ID only when the SDK property "AppUserId" is still empty; an existing ID is logged
     * and left unchanged.
     */
    public void SetCustomerUserId(String strUserId) {
        String userId = AppsFlyerProperties.getInstance().getString("AppUserId");
        if (userId == null) {
            Log.d(TAG, "setCustomerUserId:" + strUserId);
            // Set your own UserID
            AppsFlyerLib.getInstance().setCustomerUserId(strUserId);
        } else {
            Log.d(TAG, "setCustomerUserId:" + userId);
        }
    }

    /**
     * Sends "0:<id>" to Unity when the SDK returns an ID, otherwise "1:fail".
     */
    public void AppsFlyerId() {
        String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
        Log.d("LOG_TAG", "appsFlyerId ： : " + appsFlyerUID);
        if (null != appsFlyerUID) {
            UnitySendMessage(0, appsFlyerUID);
        } else {
            UnitySendMessage(1, "fail");
        }
    }

    /**
     * For example, type 0 with msg "abc" reaches Unity as "0:abc".
     */
    void UnitySendMessage(int type, String msg) {
        UnityPlayer.UnitySendMessage(unityGameObjectName, unityCallbackMethodName, String.format("%d:%s", type, msg));
    }

    /**
     * Expects JSON like {"type":"buy","data":[{"type1":"price","type2":"float","value":"9.5"}]},
     * which logs event "buy" with {price=9.5f}. A type2 of "int" is parsed as an Integer, and any
     * other type2 keeps the value as text. A missing key or bad number anywhere drops the whole
     * event.
     */
    public void TrackEvent(String strEvent) {
        Log.d(TAG, "TrackEvent " + strEvent);
        try {
            JSONObject jsonObject = new JSONObject(strEvent);
            final String type = jsonObject.getString("type");
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            Map<String, Object> eventValue = new HashMap<String, Object>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                String type1 = item.getString("type1");
                String type2 = item.getString("type2");
                String value = item.getString("value");
                if (type2.equals("float"))
                    eventValue.put(type1, Float.parseFloat(value));
                else if (type2.equals("int"))
                    eventValue.put(type1, Integer.parseInt(value));
                else
                    eventValue.put(type1, value);
            }
            // The send result only reaches the log; nothing is reported to Unity.
            AppsFlyerLib.getInstance().logEvent(mActivity, type, eventValue, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, strEvent + "     事件发送成功！");
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, strEvent + "    事件发送失败: " + i + " - " + s);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "TrackEvent fail");
        }
    }

    public String GetDeepLink() {
        Log.d(TAG, "GetDeepLink : " + strDeepLink);
        // An empty or "null" link is reloaded from preferences, so the caller may still get the
        // text "null".
        if (strDeepLink.equals("null") || strDeepLink.isEmpty()) {
            strDeepLink = LoadUrl();
        }
        return strDeepLink;
    }

    /**
     * Sets extra data and the customer user ID to the deep link value, then builds a link with
     * campaign, channel and a deep_link_value parameter. Unlike SetCustomerUserId, this sets the
     * ID without checking for an existing one. The link is sent to Unity as "0:<link>".
     */
    public void CreateShareLink(String strParam, String strChannel, String strDeep_Link_Value) {
        //填充额外数据之前先将 waitForCustomerUserID API 设为 True
        AppsFlyerLib.getInstance().setAdditionalData(new HashMap<String, Object>() {{
            put("waitForCustomerId", true);
        }});
        AppsFlyerLib.getInstance().setCustomerUserId(strDeep_Link_Value);
        // 初始化 LinkGenerator 实例
        LinkGenerator linkGenerator = new LinkGenerator("AppStore");
        // 配置参数
        linkGenerator.setCampaign(strParam)
                .setChannel(strChannel)
                .addParameter("deep_link_value", strDeep_Link_Value);

        // The base URL combines the OneLink ID and domain read in Init with this app's package
        // name.
        linkGenerator.setBaseURL(ONE_LINK_ID, ONE_LINK_DOMAIN, mActivity.getPackageName());
        // 生成链接
        String oneLink = linkGenerator.generateLink();

        Log.d(TAG, "生成的 OneLink 短链: " + oneLink);
        UnitySendMessage(0, oneLink);

    }
}
