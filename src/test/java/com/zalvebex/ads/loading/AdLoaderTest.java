package com.zalvebex.ads.loading;

import static com.zalvebex.ads.loading.LoadReason.*;
import static com.zalvebex.ads.model.AdapterLoadError.PROVIDER_NO_FILL;
import static org.junit.Assert.*;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.loading.AdZoneLoaderTaskTest.Net;
import com.zalvebex.data.AdZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** AdLoader runs one zone load at a time, by priority. */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    final Net n1 = new Net(), n2 = new Net();
    /**
     * A zone lists only its own id as adapter, so za loads through n1 and zb through n2; off is
     * disabled.
     */
    final AdZone za = zone(1, true), zb = zone(2, true), off = zone(3, false);
    final List<String> done = new ArrayList<>();
    AdLoader loader;

    static AdZone zone(int id, boolean enabled) {
        return new AdZone(id, "z" + id, new int[]{id}, 0, enabled);
    }

    @Before
    public void setUp() {
        AdAdapterCollection adapters = new AdAdapterCollection(null);
        adapters.addAdAdapter(AdZoneLoaderTaskTest.adapter(1, n1, 60000));
        adapters.addAdAdapter(AdZoneLoaderTaskTest.adapter(2, n2, 60000));
        loader = new AdLoader(adapters, new AdZoneLoaderTask.Factory(), new PrioritizedLoadReasonQueue());
        loader.setListener((zone, result) -> done.add(zone.name + " " + result.adDidLoad + " " + result.error));
    }

    /** One task at a time: a same-zone request only raises its reason; a lower-priority zone waits and loads after. */
    @Test
    public void oneTaskAtATime() {
        loader.loadZone(za, Preload);
        AdZoneLoaderTask first = loader.getCurrentTask();
        // A request for the running zone only raises its reason: Show outranks Preload, and a
        // later Other does not lower it.
        loader.loadZone(za, Show);
        loader.loadZone(za, Other);
        loader.loadZone(zb, Preload);
        assertSame(first, loader.getCurrentTask());
        assertEquals(Show, first.getLoadReason());
        // zb stays queued and its network is not called yet.
        assertEquals(List.of(1, 0), List.of(n1.loads, n2.loads));

        // The fill finishes za and starts zb within the same call.
        n1.fill();
        assertEquals(List.of("z1 true null"), done);
        assertEquals(zb, loader.getCurrentTask().getAdZone());
        assertEquals(1, n2.loads);
        n2.fail(PROVIDER_NO_FILL);
        assertEquals("z2 false CHECKAD_NO_FILL", done.get(1));
        assertNull(loader.getCurrentTask());
    }

    /** A higher-priority zone cancels the running task and requeues its zone, which loads again after. */
    @Test
    public void aHigherPriorityZonePreempts() {
        loader.loadZone(za, Preload);
        // Show outranks za's Preload, so zb replaces the running task.
        loader.loadZone(zb, Show);
        assertEquals(zb, loader.getCurrentTask().getAdZone());
        // The cancelled task's network may still answer, but nothing is reported for it.
        n1.fill();
        assertTrue("the cancelled task does not report", done.isEmpty());

        n2.fail(PROVIDER_NO_FILL);
        assertEquals(List.of("z2 false CHECKAD_NO_FILL"), done);
        assertEquals(za, loader.getCurrentTask().getAdZone());
        assertEquals(Preload, loader.getCurrentTask().getLoadReason());
        // The requeued za starts over with its old reason, calling n1 a second time.
        assertEquals(2, n1.loads);
    }

    /** A disabled zone finishes at once with CHECKAD_WATERFALL_DISABLED; preempting, the running zone restarts. */
    @Test
    public void aDisabledZoneFinishesAtOnce() {
        loader.loadZone(off, Show);
        // A disabled zone reports at once and never becomes the current task.
        assertNull(loader.getCurrentTask());
        loader.loadZone(za, Preload);
        // Even a disabled zone preempts the running za, which then restarts.
        loader.loadZone(off, Show);
        assertEquals(List.of("z3 false CHECKAD_WATERFALL_DISABLED", "z3 false CHECKAD_WATERFALL_DISABLED"), done);
        assertEquals(za, loader.getCurrentTask().getAdZone());
        assertEquals(2, n1.loads);
    }

    /** The queue pops by priority, keeps a zone in one list only, and a re-add moves it to the front. */
    @Test
    public void theQueuePopsByPriority() {
        PrioritizedLoadReasonQueue queue = new PrioritizedLoadReasonQueue();
        AdZone zc = zone(4, true);
        queue.add(za, Other);
        queue.add(zb, Preload);
        queue.add(zc, Preload);
        // The re-add moves zb ahead of zc within Preload.
        queue.add(zb, Preload);
        queue.add(za, Show);
        // A lower reason leaves zc at Preload and behind zb.
        queue.add(zc, Other);
        List<String> popped = new ArrayList<>();
        for (PrioritizedLoadReasonQueue.QueuedZone z; (z = queue.pop()) != null; ) {
            popped.add(z.adZone.name + " " + z.loadReason);
        }
        assertEquals(List.of("z1 Show", "z2 Preload", "z4 Preload"), popped);
    }
}
