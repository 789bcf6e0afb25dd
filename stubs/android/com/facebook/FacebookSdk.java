// Stand-in for the Facebook Android SDK (not available here): only the members the app calls.
package com.facebook;

import android.content.Context;

/** Stand-in: there is no Facebook to initialise, so this does nothing. */
public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
