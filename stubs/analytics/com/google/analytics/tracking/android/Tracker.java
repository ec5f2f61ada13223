/*
 * Stand-in for Google Analytics' Tracker (the analytics service is not rebuilt here): views and
 * events are kept in memory instead of being sent.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

	public final List<String> views = new ArrayList<String>();
	public final List<String> events = new ArrayList<String>();

	public void sendView(String screen) {
		views.add(screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		events.add(category + "/" + action + "/" + label);
	}
}
