// Stand-in for Google Analytics (play-services-analytics is not served): only the members the app calls.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in tracker: each hit, with the current screen name, is written to the log (tag "Tracker"). */
public class Tracker {
    private final String trackingId;
    private volatile String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new TreeMap<String, String>(hit);
        fields.put("tid", trackingId);
        if (screenName != null) {
            fields.put("cd", screenName);
        }
        Log.i("Tracker", fields.toString());
    }
}
