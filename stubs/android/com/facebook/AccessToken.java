// Stand-in for the Facebook Android SDK (not available here): only the members the app calls.
package com.facebook;

/** A Facebook access token; the current one is set by whoever stands in for the sign-in. */
public class AccessToken {
    private static AccessToken current;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
