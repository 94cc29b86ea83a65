// Stand-in for Firebase Dynamic Links (Google's service can't be had here): reads the deep link out
// of a long dynamic link, https://<domain>/?link=<deep link>&apn=..., with no service.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseDynamicLinks {
    /** @throws IllegalStateException before FirebaseApp.initializeApp */
    public static FirebaseDynamicLinks getInstance() {
        FirebaseApp.getInstance();
        return new FirebaseDynamicLinks();
    }

    /** A Task with the link's data, or with null when the intent carries no dynamic link. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
        return Tasks.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }
}
