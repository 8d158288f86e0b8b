/*
 * Stand-in (stubs/) for the analytics tracker: every hit goes nowhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAdvertisingIdCollection(boolean enable) {
	}

	public void enableAutoActivityTracking(boolean enable) {
	}

	public void send(Map<String, String> hit) {
	}
}
