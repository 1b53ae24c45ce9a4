/*
 * Drives the ad jobs of FuseSDK end to end under Robolectric. Each test starts a Harness with an
 * edited copy of the example set-up, calls the public FuseSDK ad methods and presses the buttons
 * of the ad dialogs. It then checks both the listener callbacks the Harness records and the
 * requests the server received. The helpers wait rather than assume timing: sent polls the
 * server's requests, press waits for a new dialog and count reads the recorded callbacks. The zone
 * ids seen in requests are 1 for default, 2 for rewarded, 3 for offers, 4 for broken and 5 for vg.
 */
package com.zalvebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.zalvebex.ads.ContainerActivity;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.api.ActionType;
import com.zalvebex.server.FuseServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Preloading, showing, clicks, rewarded ads, offers and content expiry. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    /**
     * The URL a click is expected to produce, checked against the handleAdClickWithUrl argument
     * and the data of the opened intent.
     */
    private static final String URL = "http://example.com/landing";
    /**
     * Edits the set-up text by plain string replacement, so each pattern must match the file
     * exactly or that edit does nothing. It raises fetch_delay from 1000 to 600000 and adds
     * provider 4, whose class com.zalvebex.NoSuchNetwork is expected to be unrecognized. It also
     * adds zone 4 (broken) and zone 5 (vg); vg carries one virtual goods offer whose currency,
     * price, item and amount equal those the offers zone reports, so the two VGOfferInfo strings
     * can be compared.
     */
    private static final String SETUP = Harness.setup()
            .replace("fetch_delay=\"1000\"", "fetch_delay=\"600000\"")
            .replace("</ad_providers>", "<p id=\"4\" class=\"com.zalvebex.NoSuchNetwork\" enabled=\"1\" ad_type=\"1\""
                    + " showad_to=\"5000\" checkad_to=\"5000\" default_to=\"5000\"/></ad_providers>")
            .replace("</zones>", "<zone id=\"4\" name=\"broken\" w=\"4\" freq=\"0\" enabled=\"1\"/>"
                    + "<zone id=\"5\" name=\"vg\" w=\"2\" freq=\"0\" enabled=\"1\"><vg_offer id=\"4\" content_id=\"40\""
                    + " currency=\"1\" price=\"50\" item=\"Sword\" amount=\"1\"/></zone></zones>");
    /**
     * Set by start and stopped after each test.
     */
    private Harness harness;

    @After
    public void tearDown() {
        // Stops the server and clears FuseSDK.core, so the next test's Harness begins with no SDK.
        harness.stop();
    }

    /**
     * Options come as key, value pairs, e.g. start(SETUP, "k", "v") gives {k=v}; an odd count
     * throws at options[i + 1]. After the session starts, start waits for the first availability
     * report (false for default with type 0). It then waits until entry 3 of mAdAdapterCollection
     * has a script parameter, so every test begins with ad content in place.
     */
    private void start(String setup, String... options) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < options.length; i += 2) map.put(options[i], options[i + 1]);
        harness = Harness.started(setup, map);
        assertArrayEquals(new Object[]{false, "default", 0}, harness.await("adAvailabilityResponse"));
        harness.waitFor("ad content", () -> FuseSDK.core.mAdAdapterCollection.get(3).getParameters().containsKey("script"));
    }

    /**
     * Polls the server until a request of the type carries key=value, and returns the parameters
     * of the last such request. The one-element array carries the match out of the lambda, and the
     * wait times out through Harness.waitFor.
     */
    private Map<String, String> sent(ActionType type, String key, String value) {
        Object[] found = new Object[1];
        harness.waitFor(type + " with " + key + "=" + value, () -> {
            for (FuseServerStandIn.Request r : harness.server.requests(type.value())) {
                if (value.equals(r.params.get(key))) found[0] = r.params;
            }
            return found[0] != null;
        });
        @SuppressWarnings("unchecked") Map<String, String> params = (Map<String, String>) found[0];
        return params;
    }

    /**
     * Waits for a showing dialog other than notThis, clicks the button and returns the dialog.
     * Passing that dialog as notThis to the next press keeps a dialog that is still the latest
     * from being clicked twice.
     */
    private AlertDialog press(AlertDialog notThis, int button) {
        AlertDialog dialog = harness.awaitDialog(notThis);
        dialog.getButton(button).performClick();
        return dialog;
    }

    /**
     * Counts every recorded callback of that name, including ones await has already read.
     */
    private int count(String callback) {
        return Collections.frequency(harness.listener.names(), callback);
    }

    /** preloadAdForZoneID loads the waterfall and reports it; an unknown provider class fails to load. */
    @Test
    public void preloadLoadsTheZoneAndReportsIt() {
        start(SETUP);
        FuseSDK.preloadAdForZoneID("default");
        assertArrayEquals(new Object[]{true, "default", 0}, harness.await("adAvailabilityResponse"));
        assertTrue(FuseSDK.isAdAvailableForZoneID("default"));
        assertEquals("1", sent(ActionType.ADAPTER_LOAD_SUCCESS, "adapter_id", "1").get("zone_id"));
        sent(ActionType.CHECK_AD_SUCCESS, "zone_id", "1");
        // Waits until at least four ADAPTER_LOAD_REQUESTED requests have reached the server.
        harness.awaitRequests(ActionType.ADAPTER_LOAD_REQUESTED, 4);

        // An unknown provider class fails before anything loads: there is no availability, and
        // ADAPTER_LOAD_FAIL carries the id of PROVIDER_UNRECOGNIZED as its error.
        FuseSDK.preloadAdForZoneID("broken");
        assertArrayEquals(new Object[]{false, "broken", 0}, harness.await("adAvailabilityResponse"));
        assertFalse(FuseSDK.isAdAvailableForZoneID("broken"));
        Map<String, String> fail = sent(ActionType.ADAPTER_LOAD_FAIL, "adapter_id", "4");
        assertEquals("4", fail.get("zone_id"));
        assertEquals(String.valueOf(AdapterLoadError.PROVIDER_UNRECOGNIZED.id), fail.get("error"));
    }

    /** showAdForZoneID loads then shows, or shows at once when loaded, in the coloured container; else fails. */
    @Test
    public void showAdShowsInTheContainerAndReports() {
        // The container colour comes from the init options; #FF0000 must read back as Color.RED on
        // the container window's background.
        start(SETUP, FuseSDKConstants.FuseConfigurationKey_ContainerActivityBackgroundColor, "#FF0000");
        assertFalse(FuseSDK.isAdAvailableForZoneID("default"));
        // With nothing preloaded, show must load first and then display, reported as adDidShow(1,
        // 1).
        FuseSDK.showAdForZoneID("default", null);
        assertArrayEquals(new Object[]{1, 1}, harness.await("adDidShow"));
        ContainerActivity container = harness.container();
        assertEquals(Color.RED, ((ColorDrawable) shadowOf(container.getWindow()).getBackgroundDrawable()).getColor());
        // The neutral press ends this ad; adWillClose follows, and the displayed and closed
        // actions carry adapter 1 and zone 1.
        AlertDialog ad = press(null, AlertDialog.BUTTON_NEUTRAL);
        harness.await("adWillClose");
        assertEquals("1", sent(ActionType.AD_DISPLAYED, "adapter_id", "1").get("zone_id"));
        assertEquals("1", sent(ActionType.AD_CLOSED, "adapter_id", "1").get("zone_id"));

        // Closing starts a reload, and the second show needs it in order to be served at once.
        harness.waitFor("the reload after the close", () -> FuseSDK.isAdAvailableForZoneID("default"));
        FuseSDK.showAdForZoneID("default", null);
        // peek rather than take, so Harness.step can still pick up the intent and build the
        // container.
        assertEquals(ContainerActivity.class.getName(),
                shadowOf(harness.game.get()).peekNextStartedActivity().getComponent().getClassName());
        harness.await("adDidShow");
        press(ad, AlertDialog.BUTTON_NEUTRAL);
        harness.await("adWillClose");

        // broken never loads, so showing it fails and adDidShow stays at two.
        FuseSDK.showAdForZoneID("broken", null);
        harness.await("adFailedToDisplay");
        assertEquals(2, count("adDidShow"));
    }

    /** With FuseSDKOption_HandleAdURLs the click URL goes to handleAdClickWithUrl, else the container opens it. */
    @Test
    public void adClickUrlGoesToTheGameOrTheContainer() throws Exception {
        // Registers a browser for http views, so a VIEW intent for URL resolves to an activity.
        ComponentName browser = new ComponentName("com.browser", "com.browser.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, filter);
        start(SETUP, FuseSDKConstants.FuseConfigurationKey_HandleAdUrls, "true");
        FuseSDK.showAdForZoneID("default", null);
        // With HandleAdUrls true, the positive press is the click. The looper is idled directly
        // rather than through Harness, because Harness.step takes and drops every started intent
        // that is not for ContainerActivity, so a browser start would be lost before the check.
        AlertDialog ad = press(null, AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(harness.game.get()).getNextStartedActivity());
        assertArrayEquals(new Object[]{URL}, harness.await("handleAdClickWithUrl"));
        assertEquals("1", sent(ActionType.AD_CLICKED, "adapter_id", "1").get("zone_id"));
        harness.await("adWillClose");

        harness.waitFor("the reload after the close", () -> FuseSDK.isAdAvailableForZoneID("default"));
        // The per-call option false overrides the init option true for this show only.
        FuseSDK.showAdForZoneID("default", new HashMap<>(Collections.singletonMap(FuseSDKConstants.FuseConfigurationKey_HandleAdUrls, "false")));
        press(ad, AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        // Read right after idling, before any step can drop it; the intent must carry URL as its
        // data.
        Intent opened = shadowOf(harness.game.get()).getNextStartedActivity();
        assertEquals(URL, opened.getDataString());
        // Both clicks reach the server, but handleAdClickWithUrl stays at one call.
        harness.awaitRequests(ActionType.AD_CLICKED, 2);
        assertEquals(1, count("handleAdClickWithUrl"));
    }

    /** A rewarded zone's info; preroll accepted, ad, postroll give the reward; a declined preroll gives none. */
    @Test
    public void rewardedAdGivesItsRewardAfterPrerollAndPostroll() {
        start(SETUP);
        assertTrue(FuseSDK.zoneHasRewarded("rewarded"));
        assertFalse(FuseSDK.zoneHasRewarded("offers"));
        RewardedInfo info = FuseSDK.getRewardedInfoForZoneID("rewarded");
        assertEquals("Coins", info.rewardItem);
        assertEquals(7, info.rewardItemId);
        assertEquals(50, info.rewardAmount);
        // This user id is expected back as user_id on REWARD_EARNED.
        FuseSDK.setRewardedVideoUserID("u1");
        HashMap<String, String> options = new HashMap<>();
        options.put(FuseSDKConstants.FuseRewardedAdOptionKey_ShowPreRoll, "true");
        options.put(FuseSDKConstants.FuseRewardedAdOptionKey_ShowPostRoll, "true");
        FuseSDK.showAdForZoneID("rewarded", options);
        // Positive accepts the preroll, whose text uses the reward amount and item; the ad dialog
        // then follows and is closed with neutral.
        AlertDialog preroll = press(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Watch an ad for 50 Coins?", shadowOf(preroll).getMessage().toString());
        AlertDialog ad = press(preroll, AlertDialog.BUTTON_NEUTRAL);
        // Right after the ad closes no reward has been reported; it comes once the postroll is
        // pressed.
        assertEquals(0, count("rewardedAdCompleteWithObject"));
        AlertDialog postroll = press(ad, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("You earned 50 Coins", shadowOf(postroll).getMessage().toString());
        // The reward object must match the zone's RewardedInfo by its string form.
        assertEquals(info.toString(), harness.await("rewardedAdCompleteWithObject")[0].toString());
        assertEquals("2", sent(ActionType.REWARD_ACCEPTED, "adapter_id", "3").get("zone_id"));
        Map<String, String> earned = sent(ActionType.REWARD_EARNED, "adapter_id", "3");
        assertEquals("u1", earned.get("user_id"));
        assertEquals("7", earned.get("item_id"));
        assertEquals("50", earned.get("amount"));
        harness.await("adWillClose");

        // Second round: the first new dialog is the preroll, and declining it with negative ends
        // the show with adFailedToDisplay and REWARD_DECLINED. Neither the reward callback nor
        // REWARD_EARNED repeats.
        harness.waitFor("the reload after the close", () -> FuseSDK.isAdAvailableForZoneID("rewarded"));
        FuseSDK.showAdForZoneID("rewarded", options);
        press(postroll, AlertDialog.BUTTON_NEGATIVE);
        harness.await("adFailedToDisplay");
        assertEquals("2", sent(ActionType.REWARD_DECLINED, "adapter_id", "3").get("zone_id"));
        assertEquals(1, count("rewardedAdCompleteWithObject"));
        assertEquals(1, harness.server.requests(ActionType.REWARD_EARNED.value()).size());
    }

    /** A zone's offers and their info; an accepted IAP offer, or VG offer in a zone with only that, goes to the game. */
    @Test
    public void acceptedOffersGoToTheGame() {
        start(SETUP);
        // offers holds both an IAP and a VG offer, while vg holds only the VG one.
        assertTrue(FuseSDK.zoneHasIAPOffer("offers"));
        assertTrue(FuseSDK.zoneHasVirtualGoodsOffer("offers"));
        assertFalse(FuseSDK.zoneHasIAPOffer("vg"));
        IAPOfferInfo iap = FuseSDK.getIAPOfferInfoForZoneID("offers");
        assertEquals("gems_100", iap.productId);
        assertEquals(0.99f, iap.productPrice, 0);
        assertEquals("Gems", iap.itemName);
        assertEquals(100, iap.itemAmount);
        VGOfferInfo vg = FuseSDK.getVirtualGoodsOfferInfoForZoneID("offers");
        assertEquals(1, vg.purchaseCurrency);
        assertEquals(50, vg.purchasePrice);
        assertEquals("Sword", vg.itemName);
        assertEquals(1, vg.itemAmount);

        // A positive press in offers reports the IAP offer, and OFFER_ACCEPTED carries offer 3
        // with adapter 2, zone 3 and content 30.
        FuseSDK.showAdForZoneID("offers", null);
        AlertDialog ad = press(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(iap.toString(), harness.await("IAPOfferAcceptedWithObject")[0].toString());
        Map<String, String> accepted = sent(ActionType.OFFER_ACCEPTED, "offer_id", "3");
        assertEquals("2", accepted.get("adapter_id"));
        assertEquals("3", accepted.get("zone_id"));
        assertEquals("30", accepted.get("content_id"));
        harness.await("adWillClose");

        harness.waitFor("the reload after the close", () -> FuseSDK.isAdAvailableForZoneID("offers"));
        // vg has only the VG offer, so the same press reports virtualGoodsOfferAcceptedWithObject
        // for offer 4 in zone 5, while the IAP callback stays at one.
        FuseSDK.showAdForZoneID("vg", null);
        press(ad, AlertDialog.BUTTON_POSITIVE);
        assertEquals(vg.toString(), harness.await("virtualGoodsOfferAcceptedWithObject")[0].toString());
        assertEquals("5", sent(ActionType.OFFER_ACCEPTED, "offer_id", "4").get("zone_id"));
        assertEquals(1, count("IAPOfferAcceptedWithObject"));
    }

    /** Content with a ttl expires after it loaded, and CONTENT_EXPIRED reaches the server. */
    @Test
    public void loadedContentExpiresAfterItsTtl() {
        // replace edits every <ad t="1" in the set-up, giving each a one-second ttl. Harness steps
        // on the real clock, so the ttl runs out during sent's wait.
        start(SETUP.replace("<ad t=\"1\"", "<ad t=\"1\" ttl_s=\"1\""));
        FuseSDK.preloadAdForZoneID("default");
        assertArrayEquals(new Object[]{true, "default", 0}, harness.await("adAvailabilityResponse"));
        assertTrue(FuseSDK.isAdAvailableForZoneID("default"));
        // After CONTENT_EXPIRED for adapter 1, the zone no longer reports an ad.
        sent(ActionType.CONTENT_EXPIRED, "adapter_id", "1");
        assertFalse(FuseSDK.isAdAvailableForZoneID("default"));
    }
}
