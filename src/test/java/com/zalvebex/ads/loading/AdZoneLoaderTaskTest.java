/*
 * Tests AdZoneLoaderTask, which loads one zone's adapters as a waterfall and reports one
 * AdLoadResult per task. Net is a network the test drives by hand: fill and fail call the
 * adapter's listener at once, so the task's reaction can be checked on the next line, while
 * timeouts only fire when idleUntil or an explicit idle runs the main looper. adapter builds an
 * AdAdapter from a value map and is also used by the other ad tests. start builds a task for one
 * zone with a cap on parallel loads, a zone timeout and the Preload reason, and appends each
 * result to results, so results.get(n) is the nth task to finish in a test.
 */
package com.zalvebex.ads.loading;

import static com.zalvebex.ads.model.AdapterLoadError.*;
import static com.zalvebex.ads.model.FuseCheckAdError.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalvebex.ActivityProvider;
import com.zalvebex.ads.AdAdapter;
import com.zalvebex.ads.adapters.NetworkWrapper;
import com.zalvebex.ads.model.AdLoadResult;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Loading one zone's waterfall. */
@RunWith(RobolectricTestRunner.class)
public class AdZoneLoaderTaskTest {
    /** A network the test answers for. */
    public static class Net extends NetworkWrapper {
        public boolean ready;
        public int loads;
        public String getName() { return "Net"; }
        public void loadAd(Activity a, HashMap<String, String> p) { loads++; }
        public boolean isAdAvailable() { return ready; }
        public void displayAd() { ready = false; }
        /**
         * ready is set before the listener hears of the fill, so the ad is already available when
         * the adapter handles the callback.
         */
        public void fill() { ready = true; listener.onAdLoaded(); }
        /**
         * Leaves ready as it is; only the error reaches the adapter.
         */
        public void fail(AdapterLoadError e) { listener.onAdFailedToLoad(e); }
    }

    /** An adapter whose Preload, Show and Other timeouts are to, to+1 and to+2 ms. */
    public static AdAdapter adapter(int id, NetworkWrapper net, int to) {
        // Builds the config map with id, network class and the three per-reason timeouts, e.g. to
        // = 100 gives checkad_to 100, showad_to 101 and default_to 102.
        HashMap<String, String> v = new HashMap<>(Map.of("id", "" + id, "class", "Net",
                "checkad_to", "" + to, "showad_to", "" + (to + 1), "default_to", "" + (to + 2)));
        // Each call builds its own activity and ExpiryTimer, so no two adapters share expiry
        // state.
        return new AdAdapter(AdAdapterConfig.createFromValues(v, null), net,
                new ActivityProvider(Robolectric.buildActivity(Activity.class).get()), new AdAdapter.ExpiryTimer());
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one already true returns at once;
        // otherwise the deadline is asserted, the looper run, and the thread sleeps 5 ms so
        // real-time timers can come due.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    final Net n1 = new Net(), n2 = new Net(), n3 = new Net();
    /**
     * Timeouts of 60000 ms keep these adapters from timing out during a test.
     */
    final AdAdapter a1 = adapter(1, n1, 60000), a2 = adapter(2, n2, 60000), a3 = adapter(3, n3, 60000);
    final List<AdLoadResult> results = new ArrayList<>();

    AdZoneLoaderTask start(int max, long zoneTimeout, AdAdapter... adapters) {
        AdZoneLoaderTask task = new AdZoneLoaderTask(new AdZone(1, "z", null, 0, true), adapters, max, zoneTimeout,
                LoadReason.Preload, new AdZoneLoaderTask.TimerController(), (zone, result) -> results.add(result));
        task.start();
        return task;
    }

    AdapterLoadError error(int result, int adapter) {
        // providerResults follows the waterfall's adapter order, so index 0 is the first adapter
        // given to start.
        return results.get(result).providerResults[adapter].error;
    }

    /** Waterfall priority: a lower adapter's fill waits until every higher one has filled or failed. */
    @Test
    public void aLowerFillWaitsForTheHigherAdapter() {
        start(3, 60000, a1, a2);
        // a2 fills first, but a1 ranks above it and is still loading, so nothing is reported yet.
        n2.fill();
        assertTrue(results.isEmpty());
        n1.fill();
        assertEquals(1, results.size());
        assertTrue(results.get(0).adDidLoad);
        assertTrue(results.get(0).providerResults[0].didLoad);

        // The adapters are shared fields, so the ready flags left by the first task are cleared
        // before the second starts.
        n1.ready = n2.ready = false;
        start(3, 60000, a1, a2, a3);
        n2.fill();
        // a3's failure does not finish the task while a1 is still loading.
        n3.fail(PROVIDER_NO_FILL);
        assertEquals(1, results.size());
        // With a1 failed, a2's waiting fill becomes the result: the zone has no error and a1 keeps
        // its PROVIDER_NO_FILL.
        n1.fail(PROVIDER_NO_FILL);
        assertTrue(results.get(1).adDidLoad);
        assertNull(results.get(1).error);
        assertEquals(PROVIDER_NO_FILL, error(1, 0));
        assertTrue(results.get(1).providerResults[1].didLoad);
    }

    /** At most maxConcurrentLoads adapters load at once, a failure starts the next; all failing is no fill. */
    @Test
    public void concurrentLoadsAreCapped() {
        AdZoneLoaderTask task = start(2, 60000, a1, a2, a3);
        // A cap of 2 starts a1 and a2; a3 waits for a free slot.
        assertEquals(List.of(1, 1, 0), List.of(n1.loads, n2.loads, n3.loads));
        assertEquals(PROVIDER_STILL_LOADING, task.createProviderResult(a2).error);
        assertEquals(PROVIDER_LOAD_NOT_STARTED, task.createProviderResult(a3).error);
        // a2's failure frees a slot, so a3 starts at once.
        n2.fail(PROVIDER_NO_FILL);
        assertEquals(1, n3.loads);
        n3.fail(PROVIDER_ADAPTER_ERROR);
        assertTrue(results.isEmpty());
        // The last failure leaves no adapter, so the zone reports CHECKAD_NO_FILL while each
        // adapter keeps its own error.
        n1.fail(PROVIDER_NO_FILL);
        assertEquals(1, results.size());
        assertFalse(results.get(0).adDidLoad);
        assertEquals(CHECKAD_NO_FILL, results.get(0).error);
        assertEquals(PROVIDER_ADAPTER_ERROR, error(0, 2));
    }

    /** Adapter and zone timeouts, a fill waiting at the zone timeout, the empty waterfall, and no timeout after a fill. */
    @Test
    public void timeoutsAndTheEmptyWaterfall() throws Exception {
        // Preload uses checkad_to, here 1 ms, so the only adapter times out and the zone gets no
        // fill.
        start(1, 60000, adapter(4, new Net(), 1));
        idleUntil(() -> results.size() == 1);
        assertEquals(PROVIDER_TIMED_OUT, error(0, 0));
        assertEquals(CHECKAD_NO_FILL, results.get(0).error);

        // A zone timeout of 1 ms with one slot: a1 is still loading and a2 never started, so its
        // start time stays -1.
        start(1, 1, a1, a2);
        idleUntil(() -> results.size() == 2);
        assertEquals(CHECKAD_WATERFALL_TIMEOUT, results.get(1).error);
        assertEquals(PROVIDER_STILL_LOADING, error(1, 0));
        assertEquals(PROVIDER_LOAD_NOT_STARTED, error(1, 1));
        assertEquals(-1, results.get(1).providerResults[1].startTime);

        start(2, 1, a1, a2, a3);
        // a2 fills while a1 is still loading; when the zone times out, that waiting fill is taken
        // as the result.
        n2.fill();
        idleUntil(() -> results.size() == 3);
        assertTrue(results.get(2).adDidLoad);
        assertNull(results.get(2).error);

        // With no adapters the task finishes inside start with CHECKAD_WATERFALL_EMPTY.
        start(3, 60000);
        assertEquals(CHECKAD_WATERFALL_EMPTY, results.get(3).error);
        assertEquals(0, results.get(3).providerResults.length);

        n2.ready = false;
        Net quick = new Net();
        // quick's own timeout of 20 ms passes during the 100 ms sleep after its fill; it must not
        // count as a failure that would start a3.
        start(2, 60000, a1, adapter(5, quick, 20), a3);
        quick.fill();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the filled adapter's timeout starts no other adapter", 0, n3.loads);
        // When a1 fails, quick's fill at index 1 is the result and its error stays null.
        n1.fail(PROVIDER_NO_FILL);
        assertTrue(results.get(4).adDidLoad);
        assertNull("its fill stands", error(4, 1));
    }
}
