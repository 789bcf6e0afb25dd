// Stand-in for the Facebook Android SDK (not available here): only the members the app calls.
package com.facebook;

import android.content.Intent;

/** Stand-in: no Facebook activity ever returns a result, so nothing is consumed. */
public class CallbackManager {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
