/*
 * Tests for zone lookup in AdZoneCollection, an AdAdapter's content expiry and parameter rules,
 * Postroll's rich-media display with its text fallback, and the reports AdManager sends after
 * displays and loads. Adapters come from AdZoneLoaderTaskTest.adapter and wrap networks whose
 * ready flag and load counter the tests set and read. Load outcomes go into the shared loads list
 * through listener. Only the last test starts a Harness: it takes the AdManager out of the running
 * core by reflection, feeds it outcomes, and reads the server's requests for zone 9 through
 * sent().
 */
package com.zalvebex.ads;

import static com.zalvebex.ads.loading.AdZoneLoaderTaskTest.adapter;
import static com.zalvebex.api.ActionType.*;
import static java.util.Collections.frequency;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalvebex.FuseCore;
import com.zalvebex.FuseSDK;
import com.zalvebex.Harness;
import com.zalvebex.ads.adapters.NetworkWrapperFuseInternal;
import com.zalvebex.ads.loading.AdZoneLoaderTaskTest;
import com.zalvebex.ads.loading.AdZoneLoaderTaskTest.Net;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.ads.model.AdLoadResult;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.ads.model.AdapterLoadResult;
import com.zalvebex.ads.model.FuseCheckAdError;
import com.zalvebex.api.ActionType;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.Reward;
import com.zalvebex.mraid.MRAIDInterstitial;
import com.zalvebex.mraid.MRAIDInterstitialListener;
import com.zalvebex.mraid.MRAIDNativeFeatureListener;
import com.zalvebex.util.TimestampProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Zone lookup, adapter content state and AdManager's reports. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    /** The library's own network, answered by the test. */
    static class Internal extends NetworkWrapperFuseInternal {
        /**
         * isAdAvailable answers with this flag, so the tests set it to mark a loaded ad, and
         * displayAd clears it so a shown ad is no longer available.
         */
        boolean ready;
        /**
         * Counts loadAd calls, so a test can tell whether the adapter reached the network or
         * refused the load first.
         */
        int loads;
        public void loadAd(Activity a, HashMap<String, String> p) { loads++; }
        public boolean isAdAvailable() { return ready; }
        public void displayAd() { ready = false; }
    }

    /**
     * Set only by adManagerReportsEachOutcome; the other tests leave it null.
     */
    private Harness harness;
    /**
     * Zone id 9 is what sent() filters reports by, and the name "bonus" appears in the
     * adAvailabilityResponse call checked at the end.
     */
    final AdZone zone = new AdZone(9, "bonus", new int[]{5}, 0, true);
    /**
     * One entry per finished load, in order: "loaded" or the AdapterLoadError name, so a refused
     * load shows up as "PROVIDER_NO_FILL".
     */
    final List<String> loads = new ArrayList<>();
    final AdAdapter.LoadListener listener = new AdAdapter.LoadListener() {
        public void onAdLoaded(AdAdapter a) { loads.add("loaded"); }
        public void onAdFailedToLoad(AdAdapter a, AdapterLoadError e) { loads.add(e.name()); }
        public void onVastError(AdAdapter a, int code) {}
    };

    @After
    public void tearDown() {
        // Stops the harness only if a test started one.
        if (harness != null) harness.stop();
    }

    /**
     * Pairs the arguments as key, value, key, value, so params("ttl_s", "0.05") gives
     * {ttl_s=0.05}; an odd count throws at keyValues[i + 1], and params() gives an empty map with
     * neither ttl nor script.
     */
    static AdAdapterParameters params(String... keyValues) {
        HashMap<String, String> values = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) values.put(keyValues[i], keyValues[i + 1]);
        return new AdAdapterParameters(1, values, null, null);
    }

    /** Zone lookup is case-insensitive, falls back to "default" and throws without one. */
    @Test
    public void zoneLookup() {
        AdZoneCollection zones = new AdZoneCollection();
        AdZone fallback = new AdZone(1, "Default", null, 0, true), bonus = new AdZone(2, "Bonus", null, 0, true);
        zones.setAdZones(new AdZone[]{fallback, bonus});
        // Lookup ignores case, so "BONUS" finds the zone named "Bonus".
        assertSame(bonus, zones.get("BONUS"));
        // An unknown name falls back to the zone named "Default", and so does a null name.
        assertSame(fallback, zones.get("missing"));
        assertSame(fallback, zones.get(null));
        zones.setAdZones(new AdZone[]{bonus});
        // Once no default zone is left, an unknown name throws instead of returning null.
        assertThrows(IllegalStateException.class, () -> zones.get("missing"));
    }

    /** Expired content (ttl_s) is unavailable and fails to load with NO_FILL until new parameters; timeouts by reason. */
    @Test
    public void expiredContentIsUnavailableUntilNewParameters() throws Exception {
        Net net = new Net();
        net.ready = true;
        AdAdapter a = adapter(1, net, 100);
        // adapter(1, net, 100) sets checkad_to 100, showad_to 101 and default_to 102, which map to
        // Preload, Show and Other in that order.
        assertEquals(List.of(100, 101, 102), List.of(a.getTimeoutForLoadReason(LoadReason.Preload),
                a.getTimeoutForLoadReason(LoadReason.Show), a.getTimeoutForLoadReason(LoadReason.Other)));
        assertTrue(a.isAdAvailable(zone));
        // A ttl of 0.05 s expires the content about 50 ms later through the adapter's ExpiryTimer;
        // idleUntil runs the main looper until that happens.
        a.updateParameters(params("ttl_s", "0.05"));
        AdZoneLoaderTaskTest.idleUntil(() -> !a.isAdAvailable(zone));
        // Expired content makes the load report PROVIDER_NO_FILL without calling the network, so
        // net.loads stays 0.
        a.load(listener, zone);
        assertEquals(List.of("PROVIDER_NO_FILL"), loads);
        assertEquals(0, net.loads);
        // Net is not the internal network, so it never asks for parameters, even while expired.
        assertFalse("only the internal network needs parameters", a.fuseAdNeedsNewParameters());

        // Parameters without ttl_s end the expiry: the still-ready network is available again and
        // the next load reaches it.
        a.updateParameters(params());
        assertTrue(a.isAdAvailable(zone));
        a.load(listener, zone);
        assertEquals(1, net.loads);
    }

    /** An internal adapter needs new parameters without a script, expired or consumed, unless its ad is loaded; consumed, it fails to load. */
    @Test
    public void anInternalAdapterNeedsNewParameters() {
        Internal net = new Internal();
        AdAdapter a = adapter(1, net, 100);
        // Without parameters there is no script, so the internal adapter asks for new ones.
        assertTrue("no script", a.fuseAdNeedsNewParameters());
        a.updateParameters(params("script", "<p>"));
        assertFalse(a.fuseAdNeedsNewParameters());
        // Expiry is triggered directly here, not through a ttl.
        a.onContentExpired();
        assertTrue("expired", a.fuseAdNeedsNewParameters());
        net.ready = true;
        // Once the network reports a loaded ad, expiry no longer demands new parameters.
        assertFalse("a loaded ad wins", a.fuseAdNeedsNewParameters());

        // Fresh parameters clear the expiry before the display.
        a.updateParameters(params("script", "<p>"));
        // Display calls Internal.displayAd, which clears ready and leaves the content consumed;
        // the listener is a proxy that returns null for every call.
        a.display(zone, Robolectric.buildActivity(Activity.class).get(), (AdAdapter.DisplayListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{AdAdapter.DisplayListener.class}, (p, m, x) -> null));
        assertTrue("consumed", a.fuseAdNeedsNewParameters());
        // Consumed content refuses the load with PROVIDER_NO_FILL without reaching the network.
        a.load(listener, zone);
        assertEquals(List.of("PROVIDER_NO_FILL"), loads);
        assertEquals(0, net.loads);

        // A new script makes the adapter usable again, so this load reaches the network.
        a.updateParameters(params("script", "<p>"));
        assertFalse(a.fuseAdNeedsNewParameters());
        a.load(listener, zone);
        assertEquals(1, net.loads);
    }

    /** A rich media postroll shows only once displayed, even when preloaded; one that fails to load shows its text. */
    @Test
    public void richMediaShowsOnDisplayOrFallsBackToText() {
        // setup() takes the activity through its lifecycle because the dialogs below are shown on
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> finished = new ArrayList<>();
        // The proxy records the name of each listener method called, so the test can count
        // onAdDisplayFinished calls.
        AdDisplayHandler.Listener handler = (AdDisplayHandler.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AdDisplayHandler.Listener.class}, (p, m, x) -> {
                    finished.add(m.getName());
                    return null;
                });
        AdDisplayRequest request = new AdDisplayRequest(zone, adapter(1, new Net(), 100), null, handler, new TimestampProvider(), null, null);
        // Button label and message of the text dialog, shown when the rich media fails.
        RichMediaDialog.DialogConfig text = new RichMediaDialog.DialogConfig("OK", "You earned it");

        Postroll preloaded = new Postroll(new RichMediaDialog.MraidConfig("<p>Thanks</p>"), text, new MRaidInterstitialFactory(), new DialogFactory());
        preloaded.preload(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Preloading and running the looper show nothing; the dialog only appears on display.
        assertNull("nothing shows before display", ShadowAlertDialog.getLatestAlertDialog());
        preloaded.display(activity, request);
        AlertDialog rich = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shown carries "Thanks", the text inside the MraidConfig markup.
        assertEquals("Thanks", shadowOf(rich).getMessage().toString());
        // Its positive button ends the display, which reaches the handler as one
        // onAdDisplayFinished.
        rich.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onAdDisplayFinished"), finished);

        // This factory returns no interstitial and reports failure in a task posted to the main
        // looper, so the failure arrives only when the looper is run.
        MRaidInterstitialFactory failing = new MRaidInterstitialFactory() {
            @Override
            public MRAIDInterstitial createInterstitial(Context c, String url, String data, int color, String[] features,
                                                        MRAIDInterstitialListener l, MRAIDNativeFeatureListener n) {
                new Handler(Looper.getMainLooper()).post(() -> l.mraidInterstitialFailedToLoad(null));
                return null;
            }
        };
        new Postroll(new RichMediaDialog.MraidConfig("<p>Thanks</p>"), text, failing, new DialogFactory()).display(activity,
                new AdDisplayRequest(zone, adapter(1, new Net(), 100), null, handler, new TimestampProvider(), null, null));
        // Running the looper delivers the failure, and Postroll then shows the text dialog
        // instead.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(rich, fallback);
        assertEquals("You earned it", shadowOf(fallback).getMessage().toString());
        // The text dialog uses the neutral button, not the positive one; clicking it finishes the
        // second display.
        fallback.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onAdDisplayFinished", "onAdDisplayFinished"), finished);
    }

    /**
     * Records each event in order and only then marks the outcome aborted, so an aborted outcome
     * still keeps its events.
     */
    static AdDisplayOutcome outcome(AdAdapter adapter, boolean aborted, String... events) {
        AdDisplayOutcome outcome = new AdDisplayOutcome(adapter, new TimestampProvider());
        for (String event : events) outcome.recordEvent(event);
        if (aborted) outcome.setAborted();
        return outcome;
    }

    /** The zone's reports that reached the server: adapter_id/error of each, by action. */
    String sent() {
        // For each action in this fixed order, gives its name and the sorted "adapter_id/error"
        // pairs of requests for zone 9; a missing parameter prints null and no request prints [],
        // so one string like "AD_DISPLAYED[5/null, 5/null]" covers all reports.
        return Stream.of(REWARD_DECLINED, AD_DISPLAY_FAILED, AD_DISPLAYED, REWARD_EARNED, AD_CLOSED,
                ADAPTER_LOAD_REQUESTED, ADAPTER_LOAD_FAIL, ADAPTER_NOT_READY_TO_LOAD, CHECK_AD_FAIL)
                .map(t -> t.name() + harness.server.requests(t.value()).stream().filter(r -> "9".equals(r.params.get("zone_id")))
                        .map(r -> r.params.get("adapter_id") + "/" + r.params.get("error")).sorted().collect(Collectors.toList()))
                .collect(Collectors.joining(" "));
    }

    /** AdManager reports each display outcome and a failed load to the server and the game. */
    @Test
    public void adManagerReportsEachOutcome() throws Exception {
        harness = Harness.started();
        // mAdManager is private in FuseCore; reflection reaches the instance the running SDK
        // reports through, so its requests reach the harness server.
        Field field = FuseCore.class.getDeclaredField("mAdManager");
        field.setAccessible(true);
        AdManager manager = (AdManager) field.get(FuseSDK.core);
        // Adapter id 5 is what the adapter_id of each display report shows.
        AdAdapter a = adapter(5, new Net(), 100);
        // A reward object on the zone lets the reward paths run and the game hear
        // rewardedAdCompleteWithObject.
        zone.rewardedObject = new Reward(null, null, null, null, "Coins", 7, 50);

        // Aborted after only the preroll was shown.
        manager.onAdDisplayFinished(zone, outcome(a, true, "preroll_shown"));
        // The preroll was rejected, which is sent as REWARD_DECLINED.
        manager.onAdDisplayFinished(zone, outcome(a, false, "preroll_shown", "preroll_rejected"));
        manager.onAdDisplayFinished(zone, outcome(a, false, "ad_displayed", "reward_earned", "ad_closed"));
        manager.onAdDisplayFinished(zone, outcome(a, true, "ad_displayed", "reward_earned"));
        // Three adapter results under one failed zone load: adapter 5 timed out, 6 reported no
        // activity, and 7 never started its load.
        manager.didFinishLoadingAdZone(zone, new AdLoadResult(false, 0, FuseCheckAdError.CHECKAD_NO_FILL, new HashSet<>(),
                new AdapterLoadResult(5, false, 0, 7, AdapterLoadError.PROVIDER_TIMED_OUT),
                new AdapterLoadResult(6, false, 1, 8, AdapterLoadError.PROVIDER_NO_ACTIVITY),
                new AdapterLoadResult(7, false, -1, 0, AdapterLoadError.PROVIDER_LOAD_NOT_STARTED)));

        // AD_DISPLAY_FAILED has no entry for zone 9 although the game hears adFailedToDisplay
        // once, and REWARD_EARNED is sent once though two outcomes recorded reward_earned; adapter
        // 7 appears in no load report, 5 fails with error 1, 6 counts as not ready, and the zone
        // fails with no adapter id and error 3.
        String want = "REWARD_DECLINED[5/null] AD_DISPLAY_FAILED[] AD_DISPLAYED[5/null, 5/null] REWARD_EARNED[5/null]"
                + " AD_CLOSED[5/null] ADAPTER_LOAD_REQUESTED[5/null, 6/null] ADAPTER_LOAD_FAIL[5/1]"
                + " ADAPTER_NOT_READY_TO_LOAD[6/null] CHECK_AD_FAIL[null/3]";
        // Reports arrive asynchronously; after they all match, 300 more ms are run and the string
        // is checked again, so a late extra report would still fail the test.
        harness.waitFor(want, () -> sent().equals(want));
        harness.run(300);
        assertEquals(want, sent());
        List<String> names = harness.listener.names();
        assertEquals(List.of(1, 2, 1), List.of(frequency(names, "adFailedToDisplay"), frequency(names, "adWillClose"),
                frequency(names, "rewardedAdCompleteWithObject")));
        // The failed zone load also reaches the game as an adAvailabilityResponse of false for
        // "bonus".
        assertTrue(harness.listener.calls.stream().anyMatch(c -> Arrays.equals(c,
                new Object[]{"adAvailabilityResponse", false, "bonus", 0})));
    }
}
