/*
 * A manual smoke run with no assertions. Passing only shows that the lifecycle and the tracker's
 * queued work finish without throwing or timing out.
 */
package com.garretro.statistics.analysis;

import com.garretro.statistics.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Hosts ExampleActivity under Robolectric through create, resume and pause. It needs the stand-in
 * server that the README starts, so it stays out of the default test run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // The builder's calls run on the test thread, so anything the activity queues is posted
        // before the drain starts.
        Robolectric.buildActivity(ExampleActivity.class).create().resume().pause();
        // Lets the SDK's thread finish its uploads before the JVM ends.
        GarreTroStatisticsTest.drain();
    }
}
