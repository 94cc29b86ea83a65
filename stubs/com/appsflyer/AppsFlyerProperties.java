// Stand-in for the AppsFlyer SDK's properties: the values the SDK keeps for this run.
package com.appsflyer;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerProperties {
    private static AppsFlyerProperties instance;
    private final Map<String, String> values = new HashMap<>();

    public static AppsFlyerProperties getInstance() {
        if (instance == null) {
            instance = new AppsFlyerProperties();
        }
        return instance;
    }

    /** null when unset. */
    public String getString(String key) {
        return values.get(key);
    }

    void set(String key, String value) {
        values.put(key, value);
    }
}
