// Stand-in for the Facebook Android SDK (not available here): only the members the app calls.
package com.facebook.appevents;

import android.content.Context;

/** Stand-in: app events are not sent anywhere. */
public class AppEventsLogger {
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
