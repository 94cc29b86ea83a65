// Stand-in for the AppsFlyer SDK's OneLink generator: builds the long link itself, with no service.
package com.appsflyer.share;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkGenerator {
    private final Map<String, String> params = new LinkedHashMap<>();
    private String baseUrl;

    public LinkGenerator(String mediaSource) {
        params.put("pid", mediaSource);
    }

    public LinkGenerator setCampaign(String campaign) {
        params.put("c", campaign);
        return this;
    }

    public LinkGenerator setChannel(String channel) {
        params.put("af_channel", channel);
        return this;
    }

    public LinkGenerator addParameter(String key, String value) {
        params.put(key, value);
        return this;
    }

    public void setBaseURL(String oneLinkId, String brandDomain, String packageName) {
        baseUrl = "https://" + brandDomain + "/" + oneLinkId;
    }

    /** https://brandDomain/oneLinkId?pid=..&c=..&af_channel=..&parameters, values URL-encoded. */
    public String generateLink() {
        Uri.Builder link = Uri.parse(baseUrl).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            link.appendQueryParameter(param.getKey(), param.getValue());
        }
        return link.build().toString();
    }
}
