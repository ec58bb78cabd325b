/*
 * Feeds the analytics SDK from an Activity's lifecycle: onCreate sets the server address and then
 * calls init with an app key and two more strings, onResume and onPause report each visible period
 * to the SDK, and every resume also reports one pay event.
 */
package com.garretro.statistics.example;

import android.app.Activity;
import android.os.Bundle;

import com.garretro.statistics.analysis.AnalysisConfig;
import com.garretro.statistics.analysis.GarreTroStatistics;
import com.garretro.statistics.enums.EventAction;
import com.garretro.statistics.enums.EventParams;
import com.garretro.statistics.enums.EventStatus;

import java.util.HashMap;
import java.util.Map;

/** An app's Activity that uses the SDK, pointed at the stand-in server that the README starts. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalysisConfig.setServerAddress(this, "http://127.0.0.1:37277");
        GarreTroStatistics.init(this, "example-key", "store", "spring-sale");
    }

    @Override
    protected void onResume() {
        super.onResume();
        GarreTroStatistics.onResume(this);
        // Built afresh on every resume, so each return to the foreground reports another
        // successful payment for order A7 of 12.5, not just the first.
        Map<Object, Object> params = new HashMap<>();
        params.put(EventParams.ORDER_ID, "A7");
        params.put(EventParams.AMOUNT, 12.5);
        GarreTroStatistics.onEvent(this, "pay_button", EventAction.PAY, EventStatus.SUCCESS, params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GarreTroStatistics.onPause(this);
    }
}
