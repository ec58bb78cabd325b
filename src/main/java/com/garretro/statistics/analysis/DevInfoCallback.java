/*
 * Handles the device-info upload reply. It clears the pending-init flag in Analytics, passes the
 * reply to Utils.deleteUploadedRecords, and stores isInit as false for this context.
 */
package com.garretro.statistics.analysis;

import android.content.Context;

import com.garretro.statistics.device.ResponseCallback;
import com.garretro.statistics.device.Utils;

final class DevInfoCallback implements ResponseCallback {
   private DevInfoUploadTask devInfoTask;
   private final Context context;

   DevInfoCallback(Runnable task, Context context) {
      this.context = context;
   }

   @Override
   public final void onResponse(String result) {
      Analytics.setInitPending(false);
      Utils.deleteUploadedRecords(Analytics.mContext, result);
      Utils.putPrefBoolean(this.context, "isInit", false);
   }
}
