// Stand-in for the Facebook Android SDK (not available here): only the members the app calls.
package com.facebook;

/** Stand-in: no profile is ever fetched. */
public class Profile {
    public static Profile getCurrentProfile() {
        return null;
    }
}
