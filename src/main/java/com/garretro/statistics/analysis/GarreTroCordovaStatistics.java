/*
 * Entry points for Cordova-hosted apps. Both init overloads first persist the Cordova flag through
 * AnalysisConfig and then forward to Analytics.init. The lifecycle and event methods check their
 * arguments and log an error instead of forwarding when the checks fail. Event action and status
 * are plain strings, and an activity name is passed on in place of a field map.
 */
package com.garretro.statistics.analysis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class GarreTroCordovaStatistics {
	public static void init(Context context) {
		AnalysisConfig.setCordovaInUse(context, true);
		Analytics.init(context);
	}

	public static void init(Context context, String appKey, String appChannel, String appChannelSub) {
		AnalysisConfig.setCordovaInUse(context, true);
		Analytics.init(context, appKey, appChannel, appChannelSub);
	}

	public static void setDevMode(Context context, boolean isDevMode) {
		AnalysisConfig.setDevMode(context, isDevMode);
	}

	/**
	 * The title is not passed on: resume is reported by context alone, while onPause forwards its
	 * title.
	 */
	public static void onResume(Context context, String title) {
		if (context != null) {
			Analytics.onResume(context);
		} else {
			Log.e("Stats SDK", "onResume param context cannot be null");
		}
	}

	public static void onPause(Context context, String title) {
		if (context != null) {
			Analytics.onPause(context, title);
		} else {
			Log.e("Stats SDK", "onPause param context cannot be null");
		}
	}

	public static void onEvent(Context context, String eventName, String eventAction, String eventStatus) {
		onEvent(context, eventName, eventAction, eventStatus, null);
	}

	public static void onEvent(Context context, String eventName, String eventAction, String eventStatus,
			String activityName) {
		// TextUtils.isEmpty already returns true for null. eventName is not checked, so a null
		// name still reaches Analytics.
		if (context != null && eventAction != null && !TextUtils.isEmpty(eventAction) && eventStatus != null
				&& !TextUtils.isEmpty(eventStatus)) {
			Analytics.onEvent(context, eventName, eventAction, eventStatus, activityName);
		} else {
			Log.e("Stats SDK", "onEnvent params Context/EventAction/EventStatus cannot be null");
		}
	}
}
