/*
 * Sends Google Analytics screen views and events through static methods, using the Tracker taken
 * from the application when start is called with an activity. Until start has run, mTracker is
 * null and the page-view methods and trackEvent do nothing. The trackPageView overloads join one
 * to three names into a slash path such as "/a/b/c", and every hit is sent on its own new thread.
 */
package com.zenmeza.hallo.ga;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenmeza.hallo.MainApplication;
import com.zenmeza.hallo.R;

public class TrackerHelper {

	private static Tracker mTracker;
	/**
	 * Kept only so the click and slide helpers can read their action label from string resources.
	 */
	private static Activity mActivity;

	public static void start(Activity activity) {
		mActivity = activity;
		MainApplication application = (MainApplication) activity
				.getApplication();
		mTracker = application.getDefaultTracker();
	}

	public static void trackPageView(String pageName1) {
		if (mTracker != null) {
			sendTrackPageView("/" + pageName1);
		}
	}

	public static void trackPageView(String pageName1, String pageName2) {
		if (mTracker != null) {
			sendTrackPageView("/" + pageName1 + "/" + pageName2);
		}
	}

	public static void trackPageView(String pageName1, String pageName2,
			String pageName3) {
		if (mTracker != null) {
			sendTrackPageView("/" + pageName1 + "/" + pageName2 + "/"
					+ pageName3);
		}
	}

	public static void sendTrackPageView(final String pageName) {
		if (mTracker != null) {
			// Screen name and send are two calls on the shared tracker, so they run on a
			// background thread under the tracker's lock.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// One hit at a time, so a hit keeps its own screen name.
					synchronized (mTracker) {
						mTracker.setScreenName(pageName);
						mTracker.send(new HitBuilders.AppViewBuilder().build());
					}
				}
			}).start();
		}
	}

	public static void trackClickEvent(String category, String label) {
		// Events built here always carry value 0 and the localized click action label.
		trackEvent(category, mActivity.getString(R.string.ga_click), label, 0);
	}

	public static void trackSlideEvent(String category, String label) {
		trackEvent(category, mActivity.getString(R.string.ga_slide), label, 0);
	}

	public static void trackEvent(final String category, final String action,
			final String label, final int value) {
		if (mTracker != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Events set no screen name, so this send does not take the tracker lock.
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory(category).setAction(action)
							.setLabel(label).setValue(value).build());
				}
			}).start();
		}
	}

}
