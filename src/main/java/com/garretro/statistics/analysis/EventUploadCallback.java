/*
 * Passes the submit-event reply to Utils.deleteUploadedRecords. The task given to the constructor
 * is not used.
 */
package com.garretro.statistics.analysis;

import com.garretro.statistics.device.ResponseCallback;
import com.garretro.statistics.device.Utils;

final class EventUploadCallback implements ResponseCallback {
   private EventUploadTask eventTask;

   EventUploadCallback(EventUploadTask task) {}

   @Override
   public final void onResponse(String result) {
      Utils.deleteUploadedRecords(Analytics.mContext, result);
   }
}
