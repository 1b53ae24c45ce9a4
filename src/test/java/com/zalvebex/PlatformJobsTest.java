/*
 * Drives the SDK through a Robolectric harness and a server double, then checks two things: the
 * callbacks the harness records and the requests the server received. Each test builds its own
 * harness, from either the stock session answer or a copy edited with string replace, and tearDown
 * stops it. The helpers read one parameter of the n-th request of an action, and fetch a GCM token
 * off the calling thread so it can be compared with the token the SDK reports.
 */
package com.zalvebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.zalvebex.api.ActionType;
import com.zalvebex.push.PushNotificationManager;
import com.zalvebex.server.FuseServerStandIn.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Notifications, push, suspend and resume, server steering, debug state. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
    /**
     * tearDown calls stop on this without a null check, so each test assigns it before anything
     * else.
     */
    private Harness harness;

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Waits until count requests of the action have arrived and reads name from the last of them,
     * at index count - 1; with count 2 it reads the second request.
     */
    private String param(ActionType type, int count, String name) {
        List<Request> requests = harness.awaitRequests(type, count);
        return requests.get(count - 1).params.get(name);
    }

    /**
     * getToken blocks, so it runs on a common-pool thread and join waits for it. A checked failure
     * is rethrown unchecked, and join then surfaces it wrapped in a CompletionException.
     */
    private String token(String senders) {
        InstanceID id = InstanceID.getInstance(harness.game.get());
        return CompletableFuture.supplyAsync(() -> {
            try {
                return id.getToken(senders, "GCM");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).join();
    }

    /** The message shows as a dialog, backing out of it closes, its click is reported, and max_views stops it. */
    @Test
    public void notificationsShowUntilMaxViews() {
        // max_views drops from 3 to 2, so the first two displays use up the views and the third
        // shows nothing.
        harness = Harness.started(Harness.setup().replace("<max_views>3", "<max_views>2"), null);
        assertTrue(FuseSDK.isNotificationAvailable());

        FuseSDK.displayNotifications();
        // Cancelling the dialog, as the back key does, counts as a view but not as an action, so
        // only notificationWillClose follows.
        AlertDialog backedOut = harness.awaitDialog(null);
        backedOut.cancel();
        harness.await("notificationWillClose");
        assertFalse(harness.listener.names().contains("notificationAction"));

        FuseSDK.displayNotifications();
        AlertDialog dialog = harness.awaitDialog(backedOut);
        assertEquals("New levels", shadowOf(dialog).getTitle());
        assertEquals("Ten new levels are waiting for you.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("open_levels", harness.await("notificationAction")[0]);
        harness.await("notificationWillClose");
        // Both displays counted as views, so the second NOTIFICATION_VIEWED request is read; the
        // single click gives one NOTIFICATION_CLICKED.
        assertEquals("1", param(ActionType.NOTIFICATION_VIEWED, 2, "message_id"));
        assertEquals("1", param(ActionType.NOTIFICATION_VIEWED, 2, "play"));
        assertEquals("1", param(ActionType.NOTIFICATION_CLICKED, 1, "message_id"));

        // With the views used up, the call only closes, and getLatestAlertDialog still returns the
        // clicked dialog.
        FuseSDK.displayNotifications();
        harness.await("notificationWillClose");
        assertSame("no second dialog", dialog, ShadowAlertDialog.getLatestAlertDialog());
        // Extra time lets a late third view request show up before the count of 2 is checked.
        harness.run(200);
        assertEquals(2, harness.server.requests(ActionType.NOTIFICATION_VIEWED.value()).size());
    }

    /** A token and a click before the session wait until it starts; cleared, a new token is asked for; clicks are reported. */
    @Test
    public void pushTokensAreRegisteredWithTheSession() {
        // init is called here without waiting for the session start, so the click and the push
        // setup below happen before the session is up.
        harness = new Harness(Harness.setup());
        harness.init(null);
        PushNotificationManager.onNotificationClicked("n0");
        // The sender id is passed in the fourth argument here and in the first argument at the
        // second setup, so both positions are covered.
        FuseSDK.setupPushNotifications(null, 0, 0, "1234");
        String first = token("1234");
        assertEquals(first, harness.await("didReceiveGCMRegistrationToken")[0]);
        assertEquals(first, param(ActionType.REGISTER_PUSH_TOKEN, 1, "token"));
        assertNotNull("sent within the session", param(ActionType.REGISTER_PUSH_TOKEN, 1, "session_id"));
        assertEquals("n0", param(ActionType.PUSH_NOTIFICATION_CLICKED, 1, "notification_id"));

        // After the token is cleared, a setup with another sender must fetch a fresh token, which
        // is registered as the second request.
        FuseSDK.clearPushNotificationToken();
        FuseSDK.setupPushNotifications("5678", null, 0, 0);
        String second = token("5678");
        assertNotEquals(first, second);
        assertEquals(second, harness.await("didReceiveGCMRegistrationToken")[0]);
        assertEquals(second, param(ActionType.REGISTER_PUSH_TOKEN, 2, "token"));

        PushNotificationManager.onNotificationClicked("n1");
        assertEquals("n1", param(ActionType.PUSH_NOTIFICATION_CLICKED, 2, "notification_id"));
        assertEquals(second, param(ActionType.PUSH_NOTIFICATION_CLICKED, 2, "token"));
    }

    /** A game paused for 15 s suspends the session, and resuming it resumes the session. */
    @Test
    public void pausedGameSuspendsAndResumes() {
        harness = Harness.started();
        // Pausing starts the suspend countdown. 13 s is short of 15 s, so no suspend may be sent
        // yet; the await below covers the remaining time.
        harness.game.pause();
        harness.run(13000);
        assertTrue(harness.server.requests(ActionType.SESSION_SUSPEND.value()).isEmpty());
        assertNotNull(param(ActionType.SESSION_SUSPEND, 1, "session_id"));
        assertTrue(harness.server.requests(ActionType.SESSION_RESUME.value()).isEmpty());

        harness.game.resume();
        assertNotNull(param(ActionType.SESSION_RESUME, 1, "session_id"));
    }

    /** The session answer moves endpoints, blocks actions, picks timed actions, announces a version, expires VAST files, stops autoload. */
    @Test
    public void sessionAnswerSteersTheSdk() throws Exception {
        // Four edits to the session answer: a latest version newer than the library's, timed
        // actions 1 and 5 instead of 1 and 4 plus one disabled action, the ads endpoint moved
        // under /moved/ads, and autoload switched off.
        String setup = Harness.setup()
                .replace("<latest>2.6.4", "<latest>2.7.0")
                .replace("<actions rta=\"1,4\"/>", "<actions rta=\"1,5\"><a id=\"39\" enabled=\"0\"/></actions>"
                        + "<dns><d name=\"ads\" value=\"{server}/moved/ads\"/></dns>")
                .replace("disable_autoload=\"0\"", "disable_autoload=\"1\"");
        harness = new Harness(setup);
        File cache = new File(harness.game.get().getCacheDir(), "fuse_vast_cache");
        File old = new File(cache, "old.mp4");
        File recent = new File(cache, "recent.mp4");
        // The files must exist before init, because the cleanup checked below is done by the
        // session start. The && chain requires every step to succeed, so a cache folder left
        // behind makes mkdirs return false.
        assertTrue(cache.mkdirs() && old.createNewFile() && recent.createNewFile());
        // Ten days is 10 × 24 × 3600 × 1000 = 864,000,000 ms; the recent file keeps its creation
        // time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
        harness.init(null);
        harness.await("sessionStartReceived");

        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(ShadowLog.getLogsForTag("FuseSDK").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("(2.7.0)")));

        FuseSDK.facebookLogin("fb-1", "Ann", "tok");
        // The login is refused with a null fuse id and BLOCKED, and the REGISTER_LOGIN check below
        // shows no request went out.
        assertArrayEquals(new Object[] {null, FuseError.BLOCKED}, harness.await("accountLoginError"));
        assertEquals("/moved/ads", harness.awaitRequests(ActionType.GET_AD_BODIES, 1).get(0).path);
        // Only the actions listed in rta report a response time, so the set of action ids must be
        // exactly 1 and 5.
        harness.waitFor("timing reports", () -> harness.server.requests(ActionType.REPORT_RESPONSE_TIME.value()).size() >= 2);
        HashSet<String> timed = new HashSet<>();
        for (Request r : harness.server.requests(ActionType.REPORT_RESPONSE_TIME.value())) {
            timed.add(r.params.get("action_id"));
            assertNotNull(r.params.get("duration"));
        }
        assertEquals(new HashSet<>(Arrays.asList("1", "5")), timed);
        harness.run(1000);
        assertTrue(harness.server.requests(ActionType.REGISTER_LOGIN.value()).isEmpty());
        assertFalse("no autoload", harness.listener.names().contains("adAvailabilityResponse"));
    }

    /** The default zone loads by itself at the session start; the ad bodies wait for the server's fetch_delay. */
    @Test
    public void defaultZoneAutoloadsAndAdBodiesWaitForTheFetchDelay() {
        // fetch_delay goes from 1000 to 3000, so at 2500 ms the ad bodies must still be
        // unrequested.
        harness = Harness.started(Harness.setup().replace("fetch_delay=\"1000\"", "fetch_delay=\"3000\""), null);
        assertEquals("default", harness.await("adAvailabilityResponse")[1]);
        harness.run(2500);
        assertTrue(harness.server.requests(ActionType.GET_AD_BODIES.value()).isEmpty());
        harness.awaitRequests(ActionType.GET_AD_BODIES, 1);
    }

    /** FuseDebug gives the providers, zones, waterfalls and a waterfall's providers as JSON. */
    @Test
    public void debugStateDescribesProvidersAndZones() throws Exception {
        harness = Harness.started();
        FuseDebug debug = (FuseDebug) FuseDebug.__("_");
        harness.awaitRequests(ActionType.GET_AD_BODIES, 1);
        // The content follows the bodies request, so polling until rewarded's providers are no
        // longer "{}" keeps the checks below from running early.
        harness.waitFor("the ads' content", () -> !debug.getProvidersInWaterfall("rewarded").equals("{}"));

        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), debug.getProviders().keySet());
        assertEquals(new HashSet<>(Arrays.asList("default", "rewarded", "offers")),
                new HashSet<>(Arrays.asList(debug.getAdZones())));
        assertArrayEquals(new int[] {1, 2}, debug.getWaterfall("default"));
        // The JSON maps the zone name to an array of providers; the first provider in rewarded is
        // 3, flagged as rewarded.
        JSONObject provider = new JSONObject(debug.getProvidersInWaterfall("rewarded"))
                .getJSONArray("rewarded").getJSONObject(0);
        assertEquals(3, provider.getInt("id"));
        assertTrue(provider.getBoolean("isRewarded"));
    }
}
