// Stand-in for Google Analytics (play-services-analytics is not served): only the members the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in: makes trackers that write their hits to the log; nothing is sent. */
public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
