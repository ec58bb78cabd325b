/*
 * Holds the SDK's process-wide settings: the app key and channel strings that callbacks and crash
 * reports read, and three boolean switches (self-debug, dev mode, Cordova use). Each switch pairs
 * a static field with a shared-preference entry through Utils. Each getter reads the preference
 * only while the static field is false, so a true value stays in memory until a setter writes
 * false. Setters update both the field and the preference. The server base URL is rebuilt on every
 * call, so the submit, app-key check, device-save and location-save endpoints all follow the
 * latest stored server address.
 */
package com.garretro.statistics.analysis;

import android.content.Context;
import android.text.TextUtils;

import com.garretro.statistics.device.Utils;

public final class AnalysisConfig {
   /**
    * Package-visible so other classes read these strings directly. CrashHandler copies appChannel
    * and appChannelSub into each crash record, and the init callbacks save isInit only when
    * appChannel is non-empty.
    */
   static String appKey = "";
   static String appChannel = "";
   static String appChannelSub = "";
   private static boolean selfDebugFlag = false;
   private static boolean devModeFlag = false;
   private static boolean unusedFlagP = false;
   private static boolean cordovaInUseFlag = false;
   private static String sdkVersion = "stat_1.0.3";
   private static String cordovaSdkVersion = "stat_cor_1.0.1";
   private static String pauseTimeKey = "latest_pause_time";
   private static String startTimeKey = "app_start_time";
   private static String installTimeKey = "app_inst_time";
   private static String packageNameKey = "app_pkg_name";
   private static String appKeyName = "app_key";
   private static String STATUS = "sta";
   private static String messageKey = "msg";
   private static String devInfoKey = "devInfo";
   private static String stackTracesKey = "stack_traces";
   private static String userEventsKey = "user_events";
   private static String prePageNameKey = "pre_page_name";
   private static String preFragmentNameKey = "pre_fragment_name";
   private static String preConFragmentNameKey = "pre_con_fragment_name";
   private static String pageNameKey = "page_name";
   private static String openTimeKey = "open_time";
   private static String closeTimeKey = "close_time";
   private static String scanTimeKey = "scan_time";
   private static String locLatitudeKey = "loc_latitude";
   private static String locLongitudeKey = "loc_longitude";
   private static String locAddressKey = "loc_address";
   private static String locRadiusKey = "loc_radius";
   private static String[] basePermissions;
   private static String[] phoneStatePermissions;
   private static String[] bluetoothPermissions;
   private static String[] storagePermissions;

   /**
    * Picks the base in priority order. A non-empty stored SERVER_ADDRESS wins and gets the fixed
    * path appended: a stored "S" yields S + "/payappsdk/app/". Otherwise the self-debug flag
    * chooses between the two built-in hosts.
    */
   private static String getServerUrl(Context context) {
	      String serverAddress = Utils.getPrefString(context, "SERVER_ADDRESS");
	      if (!TextUtils.isEmpty(serverAddress)) {
	          return serverAddress + "/payappsdk/app/";
	       }
	      // Same lazy read as isSelfDebug: the preference is consulted only while the field is
	      // false, so a true value, once seen, is kept for the life of the process unless
	      // setSelfDebug(false) runs.
	      if (!selfDebugFlag) {
	          selfDebugFlag = Utils.getPrefBoolean(context, "IS_SELF_DEBUG");
	       }

	       return selfDebugFlag?"https://203.0.113.58:37277/payappsdk/app/":"https://dataserver.analytics.example:10009/payappsdk/app/";
	   }

   /**
    * Each endpoint getter appends its action name to the current base, so storing a new
    * SERVER_ADDRESS redirects all four endpoints on their next call.
    */
   static String getSubmitEventUrl(Context context) {
      return getServerUrl(context) + "submitevent";
   }

   static String getCheckAppKeyUrl(Context context) {
      return getServerUrl(context) + "checkappkey";
   }

   static String getDevSaveUrl(Context context) {
      return getServerUrl(context) + "devsave";
   }

   static String getLocationSaveUrl(Context context) {
      return getServerUrl(context) + "locationsave";
   }

   /**
    * Lazily loads IS_DEV_MODE. Because only a false field triggers a read, a preference later
    * changed to false by other means is not seen while the field is true. CrashHandler maps the
    * result to is_test "1" or "2".
    */
   static boolean isDevMode(Context context) {
      if(!devModeFlag) {
         devModeFlag = Utils.getPrefBoolean(context, "IS_DEV_MODE");
      }

      return devModeFlag;
   }

   /**
    * Writes memory and preference together, so the value survives a restart and later isDevMode
    * calls need no read.
    */
   static void setDevMode(Context context, boolean isDev) {
      devModeFlag = isDev;
      Utils.putPrefBoolean(context, "IS_DEV_MODE", isDev);
   }

   private static boolean isSelfDebug(Context context) {
      if(!selfDebugFlag) {
         selfDebugFlag = Utils.getPrefBoolean(context, "IS_SELF_DEBUG");
      }

      return selfDebugFlag;
   }

   /**
    * Persisted, so the self-debug host stays selected across launches until this is called with
    * false.
    */
   public static void setSelfDebug(Context context, boolean flag) {
      selfDebugFlag = flag;
      Utils.putPrefBoolean(context, "IS_SELF_DEBUG", flag);
   }

   /**
    * Points every request at the given server, e.g. "http://127.0.0.1:37277", before the fixed
    * and self-debug addresses; an empty address clears it.
    */
   public static void setServerAddress(Context context, String serverAddress) {
      Utils.putPrefString(context, "SERVER_ADDRESS", serverAddress);
   }

   /**
    * Same lazy pattern as the other switches, backed by the is_cordova_in_use preference.
    */
   static boolean isCordovaInUse(Context context) {
      if(!cordovaInUseFlag) {
         cordovaInUseFlag = Utils.getPrefBoolean(context, "is_cordova_in_use");
      }

      return cordovaInUseFlag;
   }

   /**
    * Both GarreTroCordovaStatistics.init overloads call this before Analytics.init, so the flag is
    * already set when initialisation runs.
    */
   static void setCordovaInUse(Context context, boolean flag) {
      cordovaInUseFlag = flag;
      Utils.putPrefBoolean(context, "is_cordova_in_use", flag);
   }

   static {
      // Filled once at class load; the bluetooth group repeats the base group's three entries and
      // adds one.
      basePermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};
      phoneStatePermissions = new String[]{"android.permission.READ_PHONE_STATE"};
      bluetoothPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH"};
      storagePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
   }
}
