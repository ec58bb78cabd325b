/*
 * Sends all cached rows of type EventType.EVENT in one request. It does nothing unless
 * Analytics.mContext is set and the network is connected. The body is a JSON object of device
 * fields plus an event_list array, base64-encoded under eventInfo, sent with the row ids under
 * flag. EventUploadCallback handles the reply.
 */
package com.garretro.statistics.analysis;

import android.os.Bundle;

import com.garretro.statistics.device.HttpClient;
import com.garretro.statistics.device.Utils;
import com.garretro.statistics.event.EventType;

import org.json.JSONObject;

final class EventUploadTask implements Runnable {
   @Override
   public final void run() {
      if (Analytics.mContext != null) {
         if (Utils.isNetworkConnected(Analytics.mContext)) {
            // Ids and contents come from two queries that both group by md5, so each holds one
            // entry per distinct content.
            String ids = Analytics.dataStore.queryIds(EventType.EVENT.getName());
            JSONObject json = new JSONObject();

            try {
               Analytics.putDeviceFields(Analytics.mContext, json);
               json.put("event_list", Analytics.dataStore.queryContentsAsJsonArray(EventType.EVENT.getName()));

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
