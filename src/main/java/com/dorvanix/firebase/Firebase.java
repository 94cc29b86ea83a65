/*
 * A singleton that starts Firebase with a host activity, then launches two asynchronous lookups:
 * the messaging registration token, and a pending dynamic link in the launch intent. Their results
 * land in fields that the two getters read. Init must run first, because it stores the activity
 * that the dynamic-link lookup reads and creates the analytics instance that TrackEvent uses. The
 * fields are written from task callbacks, so a getter called too early returns the starting value.
 * TrackEvent turns a JSON description into one analytics event.
 */
package com.dorvanix.firebase;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;

public class Firebase 
{
    private String TAG = "OOXX_Firebase";
    /**
     * Created on the first call to getInstance, and every later call returns the same object.
     */
    private static Firebase instance;
    private Activity mActivity = null;
    private String unityGameObjectName;
    private String unityCallbackMethodName;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Holds "" while the token task is pending, the token once it succeeds, and "fail" after any
     * failure, so callers can tell pending from failed.
     */
    private String strFirebase_token = "";
    /**
     * The text "null", not a null reference, means no link: it is the starting value and is set
     * again when the lookup finds no link or fails.
     */
    private String links = "null";
    
    public static Firebase getInstance() 
    {
        if(instance == null)
        {
            instance = new Firebase();
        }
        return instance;
    }

    public void setUnityCallback(String unityGameObjectName, String unityCallbackMethodName) 
    {
        this.unityGameObjectName = unityGameObjectName;
        this.unityCallbackMethodName = unityCallbackMethodName;
    }

    public void Init(Activity activity)
    {
        mActivity = activity;
        Log.d(TAG, "Init");

        //Firebase init
        FirebaseApp.initializeApp(mActivity);
        // FirebaseApp is initialized first because both lookups below go through Firebase service
        // instances.
        Messaging_Init();
        DynamicLinks_Init();

        // Created last; a TrackEvent call before this point throws on the null field and ends in
        // its catch block.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    public String GetToken()
    {
        Log.d(TAG, "GetToken ： " + strFirebase_token);
        return strFirebase_token;
    }
    
    private void Messaging_Init()
    {
        // getToken only starts the request, so Messaging_Init returns at once and
        // strFirebase_token changes later on the callback.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
            new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) 
                {
                if (!task.isSuccessful()) 
                {
                    Log.d(TAG, "Fetching FCM registration token failed  : " + task.getException());
                    strFirebase_token = "fail";
                    return;
                }

                // Get new FCM registration token
                try 
                {
                    // getResult is guarded separately so an exception here also leaves "fail"
                    // rather than a stale or empty token.
                    strFirebase_token = task.getResult();
                    Log.d(TAG, strFirebase_token);
                }
                catch(Exception e) 
                {
                    strFirebase_token = "fail";
                    e.printStackTrace();
                    Log.d(TAG, "gettoken failed : " + e.getMessage());
                }
                }
            }
        );
    }

    public String GetDynamicLinks()
    {
        Log.d(TAG, "GetDynamicLinks ： " + links);
        return links;
    }
 
    private void DynamicLinks_Init()
    {
        Log.w(TAG, "DynamicLinks--init");
        // Looks for a link in the intent that launched the activity; passing mActivity ties both
        // listeners to that activity's lifecycle.
        FirebaseDynamicLinks.getInstance().getDynamicLink(mActivity.getIntent())
        .addOnSuccessListener(mActivity, new OnSuccessListener<PendingDynamicLinkData>() 
        {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) 
            {
                Uri deepLink = null;
                // The data object is null when the intent carries no pending link; that is a
                // success, not a failure.
                if (pendingDynamicLinkData != null) 
                {
                    Log.d(TAG, "onSuccess:pendingDynamicLinkData-----:" + pendingDynamicLinkData.getLink());
                    deepLink = pendingDynamicLinkData.getLink();
                }
                
                Log.d(TAG, "getDynamicLink:" + "onSuccess-----:" + deepLink);

                if (deepLink != null) 
                {
                    links = deepLink.toString();
                }
                else
                {
                    links = "null";
                }
            }
        })
        .addOnFailureListener(mActivity, new OnFailureListener() 
        {
            @Override
            public void onFailure(Exception e) 
            {
                links = "null";
                Log.d(TAG, "getDynamicLink:onFailure", e);
            }
        });
    }

    /**
     * For example {"type":"level_up","data":[{"type1":"level","type2":"int","value":"5"}]} puts
     * int 5 under "level" and logs event "level_up". A missing key or unparsable number drops the
     * whole event.
     */
    public void TrackEvent(String eventData)
    {
        Log.d(TAG, "TrackEvent " + eventData);
        try 
        {
            JSONObject eventObject = new JSONObject(eventData);
            String type = eventObject.getString("type");
            JSONArray data = eventObject.getJSONArray("data");
            Bundle bundle = new Bundle();
            for (int i = 0; i < data.length(); i++) 
            {
                JSONObject item = data.getJSONObject(i);
                String type1 = item.getString("type1");
                String type2 = item.getString("type2");
                String value = item.getString("value");
                // type2 picks the bundle type: "float" stores a double, "int" an int, and any
                // other text keeps value as a string.
                if(type2.equals("float"))
                {
                    bundle.putDouble(type1, Double.parseDouble(value));
                }
                else if(type2.equals("int"))
                {
                    bundle.putInt(type1, Integer.parseInt(value));
                }                
                else
                {
                    bundle.putString(type1, value);
                }
            }

            // Logged only after every entry parsed, so one bad entry sends nothing.
            mFirebaseAnalytics.logEvent(type, bundle);    
        }
        catch(Exception e) 
        {
            e.printStackTrace();
            Log.d(TAG, "TrackEvent fail");
        }
    }

    
}
