// Stand-in for the AppsFlyer SDK's listener of one event request.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String reason);
}
