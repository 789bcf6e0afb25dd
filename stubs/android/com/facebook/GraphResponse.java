// Stand-in for the Facebook Android SDK (not available here): only the members the app calls.
package com.facebook;

public class GraphResponse {
}
