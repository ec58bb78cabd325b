/*
 * Same steps as the device-info upload: read the ids of cached rows whose types are in
 * Analytics.typeNames, base64-encode the device-info string, post both to the device-save
 * endpoint, and let DevInfoCallback handle the reply.
 */
package com.garretro.statistics.analysis;

import android.content.Context;
import android.os.Bundle;

import com.garretro.statistics.device.HttpClient;
import com.garretro.statistics.device.Utils;

final class TrackerDevInfoUploadTask implements Runnable {
    private final Context context;

    TrackerDevInfoUploadTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        String ids = Analytics.dataStore.queryIdsIn(Analytics.typeNames);
        byte[] bytes = Analytics.buildDeviceInfo(context).getBytes();
        Bundle bundle = new Bundle();
        bundle.putString("devInfo", Utils.base64Encode(bytes));
        bundle.putString("flag", ids);
        HttpClient.request(context, AnalysisConfig.getDevSaveUrl(context), bundle, new DevInfoCallback(this, context));
        // Drop the cached records once the payload grows past 300 KB.
        if (bytes.length > 307200) {
            Analytics.dataStore.deleteByTypes(Analytics.typeNames);
        }

    }
}
