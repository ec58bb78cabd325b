/*
 * Drives the tracker through its public calls and checks what a StatServer received and what stays
 * cached. setUp drains leftover work, empties the cache and the server's log, and points uploads
 * at the server, so each test starts from nothing. Because all tracker work runs on one thread,
 * drain waits for it. hold and initThen pin the queue order so records are stored before the key
 * check's follow-up uploads. Flags kept across tests, such as dev mode, Cordova use and self
 * debug, are reset in finally blocks.
 */
package com.garretro.statistics.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.garretro.statistics.database.AnalysisCacheDatabase;
import com.garretro.statistics.device.Utils;
import com.garretro.statistics.enums.Event;
import com.garretro.statistics.enums.EventAction;
import com.garretro.statistics.enums.EventParams;
import com.garretro.statistics.enums.EventStatus;
import com.garretro.statistics.event.CacheEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StatServer;

/** The SDK through its public calls, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GarreTroStatisticsTest {
    private static final String KEY = "test-key";
    private static StatServer server;
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StatServer(0, KEY);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Finishes work left by the previous test first, so its late uploads cannot land in this
        // test's server log after clear.
        drain();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalysisConfig.setServerAddress(activity, server.address());
        // dataStore is null until the first init in this JVM, hence the check.
        if (Analytics.dataStore != null) {
            Analytics.dataStore.deleteByTypes("'event','page','crash'");
        }
        server.clear();
    }

    /** Waits for the tracker's thread, and for the work that its work posts. */
    static void drain() throws Exception {
        // One empty task only proves that work queued before it has run. Work that this work posts
        // lands behind it, so each further round waits for one more level, for example the key
        // check and then its uploads.
        for (int i = 0; i < 4; i++) {
            // A stuck queue fails the test after twenty seconds per round instead of hanging it.
            Analytics.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        }
    }

    /** Keeps the tracker's thread waiting until the latch is counted down. */
    private static CountDownLatch hold() {
        CountDownLatch hold = new CountDownLatch(1);
        // With one thread, every task posted after this one stays queued until the latch is
        // counted down. A test that never counts down makes drain time out.
        Analytics.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        return hold;
    }

    /** Inits with the test key and makes the given calls before the key check runs, then waits for all. */
    private void initThen(Runnable calls) throws Exception {
        // Without the hold, the key check could run and post its uploads before the calls' cache
        // inserts are queued. With it, all inserts sit ahead of whatever the check posts.
        CountDownLatch hold = hold();
        GarreTroStatistics.init(activity, KEY, "store", "sub");
        calls.run();
        hold.countDown();
        drain();
    }

    private static List<JSONObject> payloads(String endpoint) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (StatServer.Received received : server.received()) {
            if (received.endpoint().equals(endpoint)) {
                found.add(new JSONObject(received.payload()));
            }
        }
        return found;
    }

    /** The record in the list of the last payload to the endpoint whose field holds the value. */
    private static JSONObject record(String endpoint, String list, String field, String value) throws Exception {
        List<JSONObject> found = payloads(endpoint);
        // Only the last payload to the endpoint is searched, and a missing value throws, which
        // fails the test.
        JSONArray records = found.get(found.size() - 1).getJSONArray(list);
        for (int i = 0; i < records.length(); i++) {
            if (value.equals(records.getJSONObject(i).optString(field))) {
                return records.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + field + " " + value + " in " + records);
    }

    private static int cached(String type) {
        return Analytics.dataStore.countByType(type);
    }

    @Test
    public void initUploadsDeviceInfoWithCachedRecordsAndCachedEvents() throws Exception {
        initThen(() -> {
            GarreTroStatistics.onResume(activity);
            GarreTroStatistics.onPause(activity);
            GarreTroStatistics.onEvent(activity, "login_button", EventAction.LOGIN, EventStatus.SUCCESS);
        });
        // The key check is the first request, and its body as recorded is just the key.
        assertEquals(KEY, server.received().get(0).payload());
        JSONObject device = payloads("devsave").get(0);
        assertEquals(KEY, device.getString("app_key"));
        assertEquals("store", device.getString("app_channel"));
        assertEquals("2", device.getString("is_test"));
        assertEquals("stat_1.0.3", device.getString("sdk_version"));
        assertEquals(0, device.getJSONArray("stack_traces").length());
        JSONObject page = record("devsave", "user_events", "page_name", activity.getClass().getName());
        assertEquals(Utils.getPrefString(activity, "batch"), page.getString("batch"));
        JSONObject event = record("submitevent", "event_list", "element_name", "login_button");
        assertEquals("login", event.getString("event_action"));
        assertEquals("success", event.getString("event_status"));
        // Uploaded page and event records are gone from the cache afterwards.
        assertEquals(0, cached("page") + cached("event"));
    }

    @Test
    public void refusedKeyIsLoggedAndKeepsRecordsCached() throws Exception {
        // No hold is needed: the key is refused, so nothing gets uploaded whatever the timing.
        GarreTroStatistics.init(activity, "unknown-key", "store", "sub");
        GarreTroStatistics.onEvent(activity, "button", "click", "done");
        drain();
        assertTrue(ShadowLog.getLogsForTag("Stats SDK").stream().anyMatch(log -> log.msg.contains("unknown-key is not registered")));
        // The expected empty list means the server kept no request from this init.
        assertEquals(Collections.emptyList(), server.received());
        assertEquals(1, cached("event"));
    }

    @Test
    public void initReadsKeyAndChannelsFromManifestMetaData() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("app_key", KEY);
        meta.putInt("app_channel", 1001);
        meta.putString("app_channel_sub", "sub");
        // An integer value checks that meta-data reaches the upload as text.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        GarreTroStatistics.init(activity);
        drain();
        assertEquals("1001", payloads("devsave").get(0).getString("app_channel"));
    }

    @Test
    public void devModeMarksEveryUploadAsTest() throws Exception {
        GarreTroStatistics.setDevMode(activity, true);
        try {
            initThen(() -> GarreTroStatistics.onEvent(activity, "button", "click", "done"));
            assertEquals("1", payloads("devsave").get(0).getString("is_test"));
            assertEquals("1", payloads("submitevent").get(0).getString("is_test"));
        } finally {
            // Reset here so the flag does not carry into later tests.
            GarreTroStatistics.setDevMode(activity, false);
        }
    }

    @Test
    public void resumeAfterThirtySecondsOpensNewSessionAndUploadsAgain() throws Exception {
        initThen(() -> {
            GarreTroStatistics.onResume(activity);
            GarreTroStatistics.onPause(activity);
        });
        String firstBatch = Utils.getPrefString(activity, "batch");
        // Resuming within thirty seconds of the pause keeps the batch.
        GarreTroStatistics.onResume(activity);
        GarreTroStatistics.onPause(activity);
        assertEquals(firstBatch, Utils.getPrefString(activity, "batch"));
        // Moves the stored pause back 31 seconds, so 31000 > 30000 and the next resume opens a new
        // session.
        Utils.putPrefLong(activity, "latest_pause_time", System.currentTimeMillis() - 31000);
        GarreTroStatistics.onResume(activity);
        drain();
        assertNotEquals(firstBatch, Utils.getPrefString(activity, "batch"));
        assertEquals(2, payloads("devsave").size());
        // The second upload carries only the record from the second pause, because the first was
        // uploaded and removed. That record names the activity as its predecessor and keeps the
        // first batch, since the batch is read when a page closes.
        assertEquals(1, payloads("devsave").get(1).getJSONArray("user_events").length());
        JSONObject page = record("devsave", "user_events", "pre_page_name", activity.getClass().getName());
        assertEquals(firstBatch, page.getString("batch"));
    }

    @Test
    public void fragmentVisitsBecomePageRecordsWithTheirPredecessors() throws Exception {
        initThen(() -> {
            // Fragments and container fragments interleave here, yet each kind's predecessor comes
            // only from its own kind.
            GarreTroStatistics.onFragmentStart(activity, "ListFragment");
            GarreTroStatistics.onFragmentEnd(activity, "ListFragment");
            GarreTroStatistics.onContainerFragmentStart(activity, "TabA");
            GarreTroStatistics.onContainerFragmentEnd(activity, "TabA");
            GarreTroStatistics.onContainerFragmentStart(activity, "TabB");
            GarreTroStatistics.onContainerFragmentEnd(activity, "TabB");
            GarreTroStatistics.onFragmentStart(activity, "DetailFragment");
            GarreTroStatistics.onFragmentEnd(activity, "DetailFragment");
        });
        JSONArray pages = payloads("devsave").get(0).getJSONArray("user_events");
        assertEquals(4, pages.length());
        assertEquals("TabA", record("devsave", "user_events", "page_name", "TabB").getString("pre_con_fragment_name"));
        assertEquals("ListFragment", record("devsave", "user_events", "page_name", "DetailFragment").getString("pre_fragment_name"));
    }

    @Test
    public void eventsWithParamsAreUploadedWhenReady() throws Exception {
        // An empty initThen only makes the tracker ready, so each event below posts its own
        // upload.
        initThen(() -> { });
        GarreTroStatistics.onResume(activity);
        // UNIT_PRICE is a map key, so its string form, unit_price, names the stored param.
        Map<Object, Object> params = Map.of(EventParams.UNIT_PRICE, 12.5, "coupon", "spring");
        GarreTroStatistics.onEvent(activity, "pay_button", EventAction.PAY, EventStatus.FAIL, params);
        GarreTroStatistics.onEvent(activity, "share_button", "share_link", "sent", params);
        drain();
        // Uploads run in posting order, so the last submitevent payload is the one queued after
        // the share event.
        JSONObject event = record("submitevent", "event_list", "event_action", "share_link");
        assertEquals("sent", event.getString("event_status"));
        assertEquals(activity.getClass().getName(), event.getString("page_name"));
        assertEquals(12.5, event.getJSONObject("event_params").getDouble("unit_price"), 0);
        assertEquals("spring", event.getJSONObject("event_params").getString("coupon"));
        assertEquals(0, cached("event"));
    }

    @Test
    public void eventListIsUploadedUnderThePage() throws Exception {
        // The list form names every event with the given page and leaves element_name out.
        initThen(() -> GarreTroStatistics.onEvent(activity, "CartPage", Arrays.asList(
                new Event(EventAction.PLACE_ORDER, EventStatus.SUCCESS, null),
                new Event(EventAction.PAY, EventStatus.FAIL, Map.of(EventParams.ORDER_ID, "A7")))));
        JSONArray events = payloads("submitevent").get(0).getJSONArray("event_list");
        assertEquals(2, events.length());
        assertEquals("CartPage", events.getJSONObject(0).getString("page_name"));
        assertEquals("CartPage", events.getJSONObject(1).getString("page_name"));
        JSONObject pay = record("submitevent", "event_list", "event_action", "pay");
        assertEquals("A7", pay.getJSONObject("event_params").getString("order_id"));
    }

    @Test
    public void crashIsCachedAndCarriedByTheNextDeviceInfo() throws Exception {
        initThen(() -> { });
        // An uncaught exception on another thread is expected as one cached crash record as soon
        // as join returns.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        assertEquals(1, cached("crash"));
        // A second init queues a new device-info upload, which carries the crash in stack_traces
        // and leaves none cached.
        initThen(() -> { });
        // err_name holds the exception's class name and message, in the form Throwable.toString
        // gives.
        record("devsave", "stack_traces", "err_name", "java.lang.IllegalStateException: boom");
        assertEquals(0, cached("crash"));
    }

    @Test
    public void nullContextOrEmptyArgumentsAreRefused() throws Exception {
        initThen(() -> {
            // Each call here is refused and logged, and the expected messages below are matched
            // character for character.
            GarreTroStatistics.onResume(null);
            GarreTroStatistics.onPause(null);
            GarreTroStatistics.onFragmentEnd(activity, "");
            GarreTroStatistics.onContainerFragmentEnd(null, "Tab");
            GarreTroStatistics.onEvent(null, "button", EventAction.PAY, EventStatus.SUCCESS);
            GarreTroStatistics.onEvent(activity, "button", "", "done");
            GarreTroStatistics.onEvent(activity, "button", "click", (String) null);
            GarreTroStatistics.onEvent(activity, "CartPage", new ArrayList<Event>());
        });
        List<String> logs = new ArrayList<>();
        ShadowLog.getLogsForTag("Stats SDK").forEach(log -> logs.add(log.msg));
        assertTrue(logs.contains("onResume param context cannot be null"));
        assertTrue(logs.contains("onPause param context cannot be null"));
        assertTrue(logs.contains("onFragmentEnd params fragmentName/context cannot be null"));
        assertTrue(logs.contains("onEnvent params Context/EventAction/EventStatus cannot be null"));
        assertTrue(logs.contains("onEnvent params Context/events(List<Event>) cannot be null"));
        // Nothing refused reaches the cache, so both uploads carry empty lists.
        assertEquals(0, payloads("devsave").get(0).getJSONArray("user_events").length());
        assertEquals(0, payloads("submitevent").get(0).getJSONArray("event_list").length());
    }

    @Test
    public void secondSessionWaitsWhileDeviceInfoUploadRuns() throws Exception {
        initThen(() -> { });
        CountDownLatch hold = hold();
        // Two session changes while the thread is held: the first queues a device-info upload, and
        // the second finds it pending and adds none.
        for (int i = 0; i < 2; i++) {
            Utils.putPrefLong(activity, "latest_pause_time", System.currentTimeMillis() - 31000);
            GarreTroStatistics.onResume(activity);
        }
        hold.countDown();
        drain();
        // One upload from initThen plus one from the held resumes.
        assertEquals(2, payloads("devsave").size());
    }

    @Test
    public void unreachableServerLeavesSdkNotReady() throws Exception {
        // The test expects nothing to answer at this address, so the key check fails.
        AnalysisConfig.setServerAddress(activity, "http://127.0.0.1:1");
        GarreTroStatistics.init(activity, KEY, "store", "sub");
        GarreTroStatistics.onEvent(activity, "button", "click", "done");
        drain();
        // After the failed check, the test expects invalidAppKey to be set and the event to stay
        // cached.
        assertTrue(Analytics.invalidAppKey);
        assertEquals(1, cached("event"));
    }

    @Test
    public void cordovaInitMarksUploadsWithCordovaVersion() throws Exception {
        try {
            // No hold here; the test relies on both uploads appearing within drain.
            GarreTroCordovaStatistics.init(activity, KEY, "store", "sub");
            GarreTroCordovaStatistics.onEvent(activity, "buy_button", "click", "ok");
            drain();
            assertEquals("stat_cor_1.0.1", payloads("devsave").get(0).getString("sdk_version"));
            assertEquals("stat_cor_1.0.1", payloads("submitevent").get(0).getString("sdk_version"));
        } finally {
            // The Cordova flag is cleared so later uploads report the plain SDK version.
            AnalysisConfig.setCordovaInUse(activity, false);
        }
    }

    @Test
    public void cordovaPagesAndEventsAreNamedByTheirTitle() throws Exception {
        initThen(() -> {
            // Cordova pages are named by the title passed in rather than the context's class, and
            // the event names its page explicitly.
            GarreTroCordovaStatistics.onResume(activity, "HomePage");
            GarreTroCordovaStatistics.onPause(activity, "HomePage");
            GarreTroCordovaStatistics.onEvent(activity, "buy_button", "click", "ok", "ShopPage");
        });
        record("devsave", "user_events", "page_name", "HomePage");
        assertEquals("buy_button", record("submitevent", "event_list", "page_name", "ShopPage").getString("element_name"));
    }

    @Test
    public void serverAddressSettingComesBeforeTheFixedHttpsAddresses() {
        try {
            // With no server address set, URLs fall back to fixed https addresses, and self debug
            // selects another fixed one. A set address wins over both and gets the endpoint path
            // appended.
            AnalysisConfig.setServerAddress(activity, "");
            assertTrue(AnalysisConfig.getSubmitEventUrl(activity).startsWith("https://"));
            AnalysisConfig.setSelfDebug(activity, true);
            assertTrue(AnalysisConfig.getCheckAppKeyUrl(activity).startsWith("https://203.0.113.58:37277/"));
            AnalysisConfig.setServerAddress(activity, server.address());
            assertEquals(server.address() + "/payappsdk/app/devsave", AnalysisConfig.getDevSaveUrl(activity));
        } finally {
            AnalysisConfig.setSelfDebug(activity, false);
        }
    }

    @Test
    public void eventRefusesMissingActionOrStatus() {
        // Event refuses a null action or status at construction, before anything is cached.
        assertThrows(IllegalArgumentException.class, () -> new Event(null, EventStatus.SUCCESS, null));
        assertThrows(IllegalArgumentException.class, () -> new Event(EventAction.PAY, null, null));
    }

    @Test
    public void replyDropsOnlyAcknowledgedRecordsWithTheirDuplicates() {
        AnalysisCacheDatabase cache = AnalysisCacheDatabase.getInstance(activity);
        // Two identical contents and one other: queryIds returns two ids, and the deletions below
        // show the duplicate goes with its original's id.
        cache.insertEvent(new CacheEntry("event", "{\"n\":1}"));
        cache.insertEvent(new CacheEntry("event", "{\"n\":1}"));
        cache.insertEvent(new CacheEntry("event", "{\"n\":2}"));
        String ids = cache.queryIds("event");
        assertEquals(2, ids.split(",").length);
        // A reply whose sta is the number 0 deletes nothing, so all three rows remain.
        Utils.deleteUploadedRecords(activity, "{\"sta\":0,\"data\":{\"flag\":\"" + ids + "\"}}");
        assertEquals(3, cache.countByType("event"));
        // With sta as the string "1", the listed ids are deleted together with the duplicate,
        // leaving no event rows.
        Utils.deleteUploadedRecords(activity, "{\"sta\":\"1\",\"data\":{\"flag\":\"" + ids + "\"}}");
        assertEquals(0, cache.countByType("event"));
    }
}
