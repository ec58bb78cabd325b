/*
 * Installs a process-wide uncaught-exception handler. On a crash it turns the throwable plus
 * network, OS, channel and app-version details into one JSON record, stores it in the local cache
 * database under type "crash", and then kills the process. init must run before any crash. It
 * creates the single handler and database once, and every later call only replaces the context
 * used for preferences and package lookups. Nothing is sent over the network here; the record
 * stays in the cache.
 */
package com.garretro.statistics.analysis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.garretro.statistics.database.AnalysisCacheDatabase;
import com.garretro.statistics.device.Utils;
import com.garretro.statistics.event.CacheEntry;

import org.json.JSONObject;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static Context mContext;
    private static CrashHandler instance;
    private static AnalysisCacheDatabase cacheDatabase;

    /**
     * Synchronized so two racing calls cannot create and install two handlers; later calls only
     * swap mContext.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new CrashHandler();
            cacheDatabase = AnalysisCacheDatabase.getInstance(context);
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }

        mContext = context;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable exception) {
        Log.e("SYCrashHandler", "[uncaughtException]Find uncaught exception");
        exception.printStackTrace();
        JSONObject jsonObject = new JSONObject();

        // Fields are added in order. Any exception, such as a failed package lookup, stops filling
        // at that point, but the partly built object is still stored below.
        try {
            jsonObject.put("err_name", exception.toString());
            jsonObject.put("stack_trace", Log.getStackTraceString(exception));
            // occur_time and scan_time share one formatted timestamp, so both describe the moment
            // of the crash.
            String now = Utils.formatTimeMillis(System.currentTimeMillis());
            jsonObject.put("occur_time", now);
            jsonObject.put("scan_time", now);
            jsonObject.put("batch", Utils.getPrefString(mContext, "batch"));
            jsonObject.put("conn_type", Utils.getNetworkType(mContext));
            jsonObject.put("os_version", Build.VERSION.RELEASE);
            jsonObject.put("app_channel", AnalysisConfig.appChannel);
            jsonObject.put("app_channel_sub", AnalysisConfig.appChannelSub);
            jsonObject.put("is_test", AnalysisConfig.isDevMode(mContext)?"1":"2");
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.MATCH_UNINSTALLED_PACKAGES);
            jsonObject.put("app_version_code", packageInfo.versionCode + "");
            jsonObject.put("app_version_name", packageInfo.versionName);
            jsonObject.put("sdk_version", "stat_1.0.3");
        } catch (Exception e) {
        }

        // The pause time, the cached record and the isCrash flag are all written before
        // killProcess, because nothing after that call runs.
        Utils.putPrefLong(mContext, "latest_pause_time", System.currentTimeMillis());
        cacheDatabase.insertEvent(new CacheEntry("crash", jsonObject.toString()));
        Utils.putPrefBoolean(mContext, "isCrash", true);
        Process.killProcess(Process.myPid());
    }
}
