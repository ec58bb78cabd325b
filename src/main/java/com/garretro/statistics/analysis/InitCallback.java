/*
 * Handles the app-key check reply by setting Analytics' static flags. Status 1 marks the SDK ready
 * and clears invalidAppKey, and when a channel is configured it saves sdkInitialized as isInit.
 * Other statuses mark the key invalid and log any "msg". Empty or unparsable replies also mark it
 * invalid. Parsed JSON lacking "sta" returns early and changes nothing.
 */
package com.garretro.statistics.analysis;

import android.text.TextUtils;
import android.util.Log;

import com.garretro.statistics.device.ResponseCallback;
import com.garretro.statistics.device.Utils;

import org.json.JSONObject;

final class InitCallback implements ResponseCallback {
   @Override
   public final void onResponse(String result) {
      if(!TextUtils.isEmpty(result)) {
         try {
            JSONObject json = new JSONObject(result);
            if(!json.has("sta")) {
               return;
            }

            switch(json.getInt("sta")) {
            case 1:
               Analytics.setSdkReady(true);
               Analytics.invalidAppKey = false;
               if(!TextUtils.isEmpty(AnalysisConfig.appChannel)) {
                  Utils.putPrefBoolean(Analytics.mContext, "isInit", Analytics.sdkInitialized);
               }
               break;
            default:
               Analytics.invalidAppKey = true;
               if(json.has("msg")) {
                  Log.e("Stats SDK", json.getString("msg"));
               }
            }
         } catch (Exception e) {
            Analytics.invalidAppKey = true;
            Log.e("Stats SDK", "Bad checkappkey reply", e);
         }
      } else {
         Analytics.invalidAppKey = true;
      }

   }
}
