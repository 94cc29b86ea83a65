// Stand-in for the AppsFlyer SDK's deep link: the parameters of the link the app was opened with.
package com.appsflyer.deeplink;

import java.util.Map;

import org.json.JSONObject;

public class DeepLink {
    private final Map<String, String> params;

    public DeepLink(Map<String, String> params) {
        this.params = params;
    }

    /** The parameters as a JSON object. */
    @Override
    public String toString() {
        return new JSONObject(params).toString();
    }
}
