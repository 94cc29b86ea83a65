// Stand-in for Firebase's app (Google's service can't be had here): the default app and its context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Makes the default app once; later calls give the same one. */
    public static FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return defaultApp;
    }

    /** @throws IllegalStateException before initializeApp */
    public static FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized: call initializeApp first");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
