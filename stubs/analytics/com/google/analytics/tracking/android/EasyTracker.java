/*
 * Stand-in for Google Analytics' EasyTracker (the analytics service is not rebuilt here): it only
 * keeps what the app sends, so that a run or a test can read it.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker sInstance;
	private static Tracker sTracker = new Tracker();

	private Context mContext;

	public static EasyTracker getInstance() {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void activityStart(Activity activity) {
		mContext = activity;
		sTracker.sendView(activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
	}
}
