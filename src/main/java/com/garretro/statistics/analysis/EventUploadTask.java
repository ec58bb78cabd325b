package com.garretro.statistics.analysis;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.garretro.statistics.device.HttpClient;
import com.garretro.statistics.device.Utils;
import com.garretro.statistics.event.EventType;

import org.json.JSONObject;

final class EventUploadTask implements Runnable {
   @Override
   public final void run() {
      if (Analytics.mContext != null) {
         if (Utils.isNetworkConnected(Analytics.mContext)) {
            String ids = Analytics.dataStore.queryIds(EventType.EVENT.getName());
            JSONObject json = new JSONObject();

            try {
               json.put("app_key", AnalysisConfig.appKey);
               json.put("is_test", AnalysisConfig.isDevMode(Analytics.mContext)?"1":"2");
               json.put("serial_num", Build.SERIAL);
               json.put("mac", Utils.getMacAddress());
               json.put("os", "2");
               json.put("conn_type", Utils.getNetworkType(Analytics.mContext));
               json.put("os_version", Build.VERSION.RELEASE);
               json.put("app_channel", AnalysisConfig.appChannel);
               json.put("app_channel_sub", AnalysisConfig.appChannelSub);
               PackageInfo packageInfo = Analytics.mContext.getPackageManager().getPackageInfo(Analytics.mContext.getPackageName(), 8192);
               json.put("app_version_code", packageInfo.versionCode + "");
               json.put("app_version_name", packageInfo.versionName);
               json.put("sdk_version", AnalysisConfig.isCordovaInUse(Analytics.mContext)?"stat_cor_1.0.1":"stat_1.0.3");
               json.put("event_list", Analytics.dataStore.queryContentsAsJsonArray(EventType.EVENT.getName()));

               try {
                  TelephonyManager telephonyManager = (TelephonyManager)Analytics.mContext.getSystemService("phone");
                  json.put("imei", telephonyManager.getDeviceId());
                  json.put("imsi", telephonyManager.getSubscriberId());
                  json.put("simid", telephonyManager.getSimSerialNumber());
               } catch (Exception e) {
               }

               Bundle bundle = new Bundle();
               bundle.putString("flag", ids);
               bundle.putString("eventInfo", Utils.base64Encode(json.toString().getBytes()));
               HttpClient.request(Analytics.mContext, AnalysisConfig.getSubmitEventUrl(Analytics.mContext), bundle, new EventUploadCallback(this));
            } catch (Exception e) {
            }

         }
      }
   }
}
