/*
 * Records page visits, events and sessions and passes them to a server in two stages: public calls
 * build JSON records on the caller's thread, while every cache insert, key check and upload runs
 * in order on one background thread. init posts the app-key check, and until setSdkReady(true)
 * arrives, records only pile up in the cache. Three Visit slots remember what is open so each
 * close can name its predecessor. A batch id kept in preferences stamps every record with its
 * session.
 */
package com.garretro.statistics.analysis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.garretro.statistics.database.AnalysisCacheDatabase;
import com.garretro.statistics.device.HttpClient;
import com.garretro.statistics.device.Utils;
import com.garretro.statistics.enums.Event;
import com.garretro.statistics.enums.EventAction;
import com.garretro.statistics.enums.EventStatus;
import com.garretro.statistics.event.CacheEntry;
import com.garretro.statistics.event.CellInfo;
import com.garretro.statistics.event.EventType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tracker behind GarreTroStatistics and GarreTroCordovaStatistics: keeps the session, caches
 * page, event and crash records and uploads them on its one background thread once the server has
 * accepted the app key.
 */
final class Analytics {
    /**
     * onResume opens a new session only when the gap since the stored pause time is strictly
     * greater. For example, a 31000 ms gap does, and a gap of exactly 30000 ms does not.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 30000;
    /** The crash and page record types that the device-info upload carries, as an SQL list. */
    static final String typeNames = "'" + EventType.CRASH.getName() + "','" + EventType.PAGE.getName() + "'";
    /**
     * A single thread runs all background work in submission order. So a cache insert posted
     * before an upload task is always stored before that task reads the cache.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    static Context mContext;
    static AnalysisCacheDatabase dataStore;
    static volatile boolean invalidAppKey;
    static volatile boolean sdkInitialized;
    /**
     * False from init until setSdkReady(true). While it is false, new events are only cached and
     * new sessions only renew the batch; neither posts an upload.
     */
    private static volatile boolean sdkReady;
    /**
     * Set when a device-info upload is queued and cleared only through setInitPending. A second
     * session opened in between therefore adds no upload of its own.
     */
    private static volatile boolean initPending;
    private static long startTime;

    /** One kind of visit (activity page, fragment or container fragment): what is open and what was before. */
    private static final class Visit {
        String previous = "";
        String current = "";
        /**
         * Zero until open runs, so a close with no open before it reports time zero as open_time.
         */
        long openTime;
    }

    /**
     * Each kind keeps its own predecessor. A container fragment closing between two fragments
     * never becomes a fragment's predecessor.
     */
    private static final Visit page = new Visit();
    private static final Visit fragment = new Visit();
    private static final Visit containerFragment = new Visit();

    static void init(Context context) {
        Bundle meta = null;
        try {
            // If the package is not found or declares no meta-data, meta stays null and all three
            // values become empty strings.
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
        }
        init(context, metaData(meta, "app_key"), metaData(meta, "app_channel"), metaData(meta, "app_channel_sub"));
    }

    /**
     * The order matters: sdkReady is cleared before the key check is posted, so records made in
     * the meantime wait in the cache. openSession also issues a fresh batch id without uploading.
     */
    static void init(Context context, String appKey, String appChannel, String appChannelSub) {
        mContext = context.getApplicationContext();
        AnalysisConfig.appKey = appKey;
        AnalysisConfig.appChannel = appChannel;
        AnalysisConfig.appChannelSub = appChannelSub;
        dataStore = AnalysisCacheDatabase.getInstance(mContext);
        CrashHandler.init(mContext);
        sdkReady = false;
        sdkInitialized = true;
        startTime = System.currentTimeMillis();
        openSession(mContext);
        final Bundle params = new Bundle();
        params.putString("app_key", appKey);
        params.putString("app_channel", appChannel);
        params.putString("app_channel_sub", appChannelSub);
        params.putString("app_pkg_name", mContext.getPackageName());
        // The check and HttpClient's callback both run on the tracker's thread. Whatever the
        // callback posts therefore queues behind the records cached before it ran.
        executor.execute(() -> HttpClient.request(mContext, AnalysisConfig.getCheckAppKeyUrl(mContext), params, new CordovaInitCallback()));
    }

    private static String metaData(Bundle meta, String name) {
        Object value = meta == null ? null : meta.get(name);
        // Non-string values pass through toString, so an integer 1001 becomes "1001". An absent
        // key gives an empty string.
        return value == null ? "" : value.toString();
    }

    static void setSdkReady(boolean ready) {
        sdkReady = ready;
        if (ready) {
            uploadDeviceInfo(mContext);
            executor.execute(new EventUploadTask());
        }
    }

    static void setInitPending(boolean pending) {
        initPending = pending;
    }

    private static void uploadDeviceInfo(Context context) {
        if (initPending) {
            return;
        }
        initPending = true;
        executor.execute(new DevInfoUploadTask(context));
    }

    private static void openSession(Context context) {
        // A fresh random id for each session, read by every page and event record when that record
        // is written.
        Utils.putPrefString(context, "batch", UUID.randomUUID().toString());
        if (sdkReady) {
            uploadDeviceInfo(context);
        }
    }

    static void onResume(Context context) {
        // Example: paused at t and resumed at t+31000 gives 31000 > 30000. A new batch starts and,
        // once the tracker is ready, device info is queued.
        if (System.currentTimeMillis() - Utils.getPrefLong(context, "latest_pause_time") > SESSION_TIMEOUT_MILLIS) {
            openSession(context);
        }
        // The page is named by the context's class, so the context passed here has to be the
        // activity itself.
        open(page, context.getClass().getName());
    }

    static void onPause(Context context) {
        onPause(context, page.current);
    }

    static void onPause(Context context, String title) {
        // Written before the record is cached, so the next onResume measures the gap from this
        // pause.
        Utils.putPrefLong(context, "latest_pause_time", System.currentTimeMillis());
        close(context, page, title, "pre_page_name");
    }

    static void onFragmentResume(Context context, String title, boolean isContainer) {
        open(isContainer ? containerFragment : fragment, title);
    }

    static void onFragmentPause(Context context, String title, boolean isContainer) {
        close(context, isContainer ? containerFragment : fragment, title, isContainer ? "pre_con_fragment_name" : "pre_fragment_name");
    }

    private static void open(Visit visit, String name) {
        visit.current = name;
        visit.openTime = System.currentTimeMillis();
    }

    /** Caches the visit of the page named as a page record, and makes it the previous one. */
    private static void close(Context context, Visit visit, String name, String previousKey) {
        // close_time and scan_time come from this one clock reading, so they are always equal.
        String closeTime = Utils.formatTimeMillis(System.currentTimeMillis());
        JSONObject json = new JSONObject();
        try {
            json.put("page_name", name);
            json.put(previousKey, visit.previous);
            json.put("open_time", Utils.formatTimeMillis(visit.openTime));
            json.put("close_time", closeTime);
            json.put("scan_time", closeTime);
            // The batch is read at close, so a visit that spans a session change carries the newer
            // batch.
            json.put("batch", Utils.getPrefString(context, "batch"));
        } catch (JSONException e) {
        }
        // The name passed in, not visit.current, becomes the next record's predecessor.
        visit.previous = name;
        cache(EventType.PAGE, json);
    }

    static void onEvent(Context context, String elementName, EventAction action, EventStatus status, Map params) {
        onEvent(context, elementName, action.getName(), status.getName(), params);
    }

    static void onEvent(Context context, String elementName, String action, String status, Map params) {
        cacheEvent(context, page.current, elementName, action, status, params);
    }

    static void onEvent(Context context, String elementName, String action, String status, String activityName) {
        cacheEvent(context, activityName == null ? page.current : activityName, elementName, action, status, null);
    }

    static void onEvent(Context context, String pageName, List events) {
        // Every element must be an Event or the cast throws. element_name is null here, and
        // org.json's put leaves a null-valued key out of the record.
        for (Object item : events) {
            Event event = (Event) item;
            cacheEvent(context, pageName, null, event.getEventAction().getName(), event.getStatus().getName(), event.getParams());
        }
    }

    private static void cacheEvent(Context context, String pageName, String elementName, String action, String status, Map params) {
        JSONObject json = new JSONObject();
        try {
            json.put("element_name", elementName);
            json.put("event_action", action);
            json.put("event_status", status);
            json.put("page_name", pageName);
            json.put("occur_time", Utils.formatTimeMillis(System.currentTimeMillis()));
            json.put("batch", Utils.getPrefString(context, "batch"));
            if (params != null) {
                JSONObject values = new JSONObject();
                for (Object entry : params.entrySet()) {
                    Map.Entry param = (Map.Entry) entry;
                    // Keys pass through String.valueOf, so an enum key is stored under its
                    // toString value.
                    values.put(String.valueOf(param.getKey()), param.getValue());
                }
                json.put("event_params", values);
            }
        } catch (JSONException e) {
        }
        // A JSON failure still caches the record, with whatever fields were put before it.
        cache(EventType.EVENT, json);
        // Once the tracker is ready, each event posts its own upload behind its insert. Before
        // that, events wait for the upload that setSdkReady(true) posts.
        if (sdkReady) {
            executor.execute(new EventUploadTask());
        }
    }

    private static void cache(EventType type, JSONObject json) {
        // The JSON text is fixed on the caller's thread; only the insert waits for the background
        // thread.
        final CacheEntry entry = new CacheEntry(type.getName(), json.toString());
        executor.execute(() -> dataStore.insertEvent(entry));
    }

    /** Puts the device and app fields that every upload carries, and returns the app's package info. */
    static PackageInfo putDeviceFields(Context context, JSONObject json) throws Exception {
        json.put("app_key", AnalysisConfig.appKey);
        json.put("is_test", AnalysisConfig.isDevMode(context)?"1":"2");
        json.put("serial_num", Build.SERIAL);
        json.put("mac", Utils.getMacAddress());
        json.put("os", "2");
        json.put("conn_type", Utils.getNetworkType(context));
        json.put("os_version", Build.VERSION.RELEASE);
        json.put("app_channel", AnalysisConfig.appChannel);
        json.put("app_channel_sub", AnalysisConfig.appChannelSub);
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.MATCH_UNINSTALLED_PACKAGES);
        json.put("app_version_code", packageInfo.versionCode + "");
        json.put("app_version_name", packageInfo.versionName);
        json.put("sdk_version", AnalysisConfig.isCordovaInUse(context)?"stat_cor_1.0.1":"stat_1.0.3");

        // The telephony reads sit in their own try, so a missing permission or service loses only
        // these three fields.
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            json.put("imei", telephonyManager.getDeviceId());
            json.put("imsi", telephonyManager.getSubscriberId());
            json.put("simid", telephonyManager.getSimSerialNumber());
        } catch (Exception e) {
        }
        return packageInfo;
    }

    /** The device info with the cached crash records (stack_traces) and page records (user_events). */
    static String buildDeviceInfo(Context context) {
        JSONObject json = new JSONObject();
        // One try covers the whole build, so any failure returns the fields put before it.
        try {
            PackageInfo packageInfo = putDeviceFields(context, json);
            json.put("app_pkg_name", context.getPackageName());
            json.put("app_inst_time", Utils.formatTimeMillis(packageInfo.firstInstallTime));
            json.put("app_start_time", Utils.formatTimeMillis(startTime));
            json.put("local_ip", Utils.getLocalIp());
            try {
                CellInfo cell = Utils.getCellInfo(context);
                if (cell != null) {
                    json.put("mcc", cell.getMcc());
                    json.put("mnc", cell.getMnc());
                    json.put("cid", cell.getCid());
                    json.put("lac", cell.getLac());
                }
            } catch (Exception e) {
            }
            // Crash and page records are read when this runs, so the upload carries every record
            // of those types cached before it.
            json.put("stack_traces", dataStore.queryContentsAsJsonArray(EventType.CRASH.getName()));
            json.put("user_events", dataStore.queryContentsAsJsonArray(EventType.PAGE.getName()));
        } catch (Exception e) {
        }
        return json.toString();
    }
}
