/*
 * Public facade for native apps. Every method checks its arguments and either forwards to
 * Analytics or logs under the "Stats SDK" tag, so bad arguments never throw. onResume and onPause
 * report activity visibility. The fragment start/end pairs report page views, with a boolean
 * telling Analytics whether the fragment is a container. The onEvent overloads accept enums, raw
 * strings, or a list of events for one page. setDevMode only writes AnalysisConfig.
 */
package com.garretro.statistics.analysis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garretro.statistics.enums.EventAction;
import com.garretro.statistics.enums.EventStatus;

import java.util.List;
import java.util.Map;

public class GarreTroStatistics {
    /**
     * The one-argument overload gives Analytics no key or channel; the four-argument one passes
     * them through unchanged.
     */
    public static void init(Context context) {
        Analytics.init(context);
    }

    public static void init(Context context, String appKey, String appChannel, String appChannelSub) {
        Analytics.init(context, appKey, appChannel, appChannelSub);
    }

    public static void setDevMode(Context context, boolean isDevMode) {
        AnalysisConfig.setDevMode(context, isDevMode);
    }

    public static void onResume(Context context) {
        if (context != null) {
            Analytics.onResume(context);
        } else {
            Log.e("Stats SDK", "onResume param context cannot be null");
        }
    }

    public static void onPause(Context context) {
        if (context != null) {
            Analytics.onPause(context);
        } else {
            Log.e("Stats SDK", "onPause param context cannot be null");
        }
    }

    /**
     * Container and ordinary fragment calls reach the same Analytics pair and differ only in the
     * boolean third argument. A null context or empty title (isEmpty covers null) skips the call.
     */
    public static void onContainerFragmentStart(Context context, String title) {
        if (context != null && !TextUtils.isEmpty(title)) {
            Analytics.onFragmentResume(context, title, true);
        } else {
            Log.e("Stats SDK", "onFragmentStart param fragmentName/context cannot be null");
        }
    }

    public static void onContainerFragmentEnd(Context context, String title) {
        if (context != null && !TextUtils.isEmpty(title)) {
            Analytics.onFragmentPause(context, title, true);
        } else {
            Log.e("Stats SDK", "onFragmentEnd params fragmentName/context cannot be null");
        }
    }

    public static void onFragmentStart(Context context, String title) {
        if (context != null && !TextUtils.isEmpty(title)) {
            Analytics.onFragmentResume(context, title, false);
        } else {
            Log.e("Stats SDK", "onFragmentStart param fragmentName/context cannot be null");
        }
    }

    public static void onFragmentEnd(Context context, String title) {
        if (context != null && !TextUtils.isEmpty(title)) {
            Analytics.onFragmentPause(context, title, false);
        } else {
            Log.e("Stats SDK", "onFragmentEnd params fragmentName/context cannot be null");
        }
    }

    /**
     * Delegates with a null field map, so calls without extra fields go through the same checks.
     */
    public static void onEvent(Context context, String elementName, EventAction action, EventStatus status) {
        onEvent(context, elementName, action, status, null);
    }

    public static void onEvent(Context context, String elementName, EventAction action, EventStatus status, Map fields) {
        // Each enum must be non-null and report a non-empty name; elementName and fields are not
        // checked and may be null.
        if (context != null && action != null && !TextUtils.isEmpty(action.getName()) && status != null && !TextUtils.isEmpty(status.getName())) {
            Analytics.onEvent(context, elementName, action, status, fields);
        } else {
            Log.e("Stats SDK", "onEnvent params Context/EventAction/EventStatus cannot be null");
        }
    }

    public static void onEvent(Context context, String elementName, String action, String status) {
        onEvent(context, elementName, action, status, null);
    }

    public static void onEvent(Context context, String elementName, String action, String status, Map fields) {
        // Same rule for raw strings: action and status must be non-empty, while elementName and
        // fields may be null.
        if (context != null && action != null && !TextUtils.isEmpty(action) && status != null && !TextUtils.isEmpty(status)) {
            Analytics.onEvent(context, elementName, action, status, fields);
        } else {
            Log.e("Stats SDK", "onEnvent params Context/EventAction/EventStatus cannot be null");
        }
    }

    public static void onEvent(Context context, String page, List events) {
        // Rejects a null or empty list, so Analytics never receives an empty batch; the page
        // string is not checked.
        if (context != null && events != null && !events.isEmpty()) {
            Analytics.onEvent(context, page, events);
        } else {
            Log.e("Stats SDK", "onEnvent params Context/events(List<Event>) cannot be null");
        }
    }
}
