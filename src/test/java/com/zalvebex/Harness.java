/*
 * Runs the SDK in a Robolectric test as a game would. FuseServerStandIn serves an XML set-up on a
 * local port, and FuseSDK is inited on a bare Activity with a Recorder as its listener. Every wait
 * goes through step, which moves the main looper's clock with the real clock and plays the host
 * for ContainerActivity, and every wait polls a condition and fails after ten seconds. A test
 * either calls started, which waits for sessionStartReceived, or calls the constructor and init
 * itself when it must act before the session starts. stop must follow each test, because
 * FuseSDK.core is static.
 */
package com.zalvebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.zalvebex.ads.AdDisplayRequest;
import com.zalvebex.ads.ContainerActivity;
import com.zalvebex.api.ActionType;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.player.Player;
import com.zalvebex.server.FuseServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Plays the game and the host for a test: starts the server stand-in with the example's set-up
 * (optionally edited), inits the SDK as a game does with a listener that records every callback,
 * runs the main looper with its clock moving with the real one, and starts and ends the
 * ContainerActivity the SDK asks for.
 */
public class Harness {
    /**
     * Each step sleeps this long in real time and advances the main looper by the same amount.
     */
    private static final long STEP_MS = 10;
    /**
     * Real-time limit for any waitFor, so a missed callback fails the test instead of hanging it.
     */
    private static final long TIME_LIMIT_MS = 10000;

    public final FuseServerStandIn server;
    public final Recorder listener = new Recorder();
    public final ActivityController<Activity> game;
    /**
     * The container built from the last ContainerActivity intent; null while none is running.
     */
    private ActivityController<ContainerActivity> container;

    /** The example's set-up file as text, for a test to edit. */
    public static String setup() {
        // The \A delimiter makes the whole stream one token, so next returns the entire file.
        InputStream in = Harness.class.getResourceAsStream("/fuse-server.xml");
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Starts the server and the game's activity; the SDK is not started yet. */
    public Harness(String setup) {
        // Clears the static SDK and ad display state a previous test may have left, before
        // anything else starts.
        FuseSDK.core = null;
        AdDisplayRequest.activeAdDisplayRequest = null;
        server = new FuseServerStandIn(new ByteArrayInputStream(setup.getBytes(StandardCharsets.UTF_8)));
        server.start();
        // Points RequestBuilder.SERVER_PROPERTY at the server's local port.
        System.setProperty(RequestBuilder.SERVER_PROPERTY, "127.0.0.1:" + server.getPort());
        // setup creates, starts and resumes the game's activity, which init later hands to the
        // SDK.
        game = Robolectric.buildActivity(Activity.class).setup();
    }

    /** Inits the SDK with the example's set-up and waits for the session to start. */
    public static Harness started() {
        // Passes null, so init runs with no options.
        return started(setup(), null);
    }

    public static Harness started(String setup, HashMap<String, String> options) {
        Harness harness = new Harness(setup);
        harness.init(options);
        // Returns only once the session has started; if the session never starts, this times out.
        harness.await("sessionStartReceived");
        return harness;
    }

    public void init(HashMap<String, String> options) {
        // Passes the options as given, null included, with the Recorder as the listener.
        FuseSDK.init("test-app", game.get(), options, listener);
    }

    public void stop() {
        server.stop();
        // Clearing core lets the next Harness init afresh.
        FuseSDK.core = null;
    }

    /** Runs the main looper and the host's part until the condition holds; fails after 10 s. */
    public void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        // The condition is checked before any step, so one that already holds returns at once; the
        // deadline is checked before each step.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            step();
        }
    }

    /** Runs the main looper and the host's part for a while. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private void step() {
        try {
            // The sleep lets background threads progress in real time; idleFor then runs the main
            // looper tasks that fall due within the next 10 ms.
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        // Takes one started intent per step. Any intent that is not for ContainerActivity is
        // dropped here, so a test that inspects such an intent must look at it before the next
        // step.
        Intent started = shadowOf(game.get()).getNextStartedActivity();
        if (started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(ContainerActivity.class.getName())) {
            // Plays the host: the game pauses, and the container is built from that same intent so
            // its extras reach it.
            game.pause();
            container = Robolectric.buildActivity(ContainerActivity.class, started).setup();
        }
        // Once the container finishes, the lifecycle runs as on a return to the game: the
        // container pauses, the game resumes, then the container stops and is destroyed.
        if (container != null && container.get().isFinishing()) {
            container.pause();
            game.resume();
            container.stop().destroy();
            container = null;
        }
    }

    public ContainerActivity container() {
        waitFor("the ad container", () -> container != null);
        return container.get();
    }

    /** Waits for the next callback of that name and gives its arguments. */
    public Object[] await(String callback) {
        return listener.await(this, callback);
    }

    /** Waits until the server has received that many requests of the action and gives them. */
    public List<FuseServerStandIn.Request> awaitRequests(ActionType type, int count) {
        // The wait is for at least count, so the returned list may hold more than count requests.
        waitFor(count + " x " + type, () -> server.requests(type.value()).size() >= count);
        return server.requests(type.value());
    }

    /** Waits for a showing dialog that is not the given one (null for any). */
    public AlertDialog awaitDialog(AlertDialog notThis) {
        // getLatestAlertDialog goes on returning a dialog that was already handled, so notThis
        // skips the one just used.
        waitFor("a dialog", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog != notThis && dialog.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Every callback of both listeners, with its arguments, in order. */
    public static class Recorder implements FuseSDKListener, GameDataListener {
        /**
         * Each entry is the callback name followed by its arguments; entries are added and read
         * under the Recorder's lock.
         */
        public final List<Object[]> calls = new ArrayList<>();
        /**
         * Index just past the last entry that await returned; awaits only look forward from it.
         */
        private int mRead;

        private synchronized void record(Object... call) {
            calls.add(call);
        }

        public synchronized List<String> names() {
            List<String> names = new ArrayList<>();
            for (Object[] call : calls) names.add((String) call[0]);
            return names;
        }

        /**
         * Returns the arguments of the first entry with this name at or after mRead, and moves
         * mRead past it, so any entries in between are skipped for good. E.g. with [adDidShow,
         * adWillClose] and mRead 0, next("adWillClose") sets mRead to 2; a later next("adDidShow")
         * then returns null and its await times out. Awaits must therefore follow the order in
         * which the callbacks arrive; null means no match yet.
         */
        private synchronized Object[] next(String name) {
            for (int i = mRead; i < calls.size(); i++) {
                if (calls.get(i)[0].equals(name)) {
                    mRead = i + 1;
                    return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
                }
            }
            return null;
        }

        Object[] await(Harness harness, String name) {
            Object[][] found = new Object[1][];
            // The lambda stores the match in the one-element array, because a local it captures
            // cannot be assigned.
            harness.waitFor(name, () -> (found[0] = next(name)) != null);
            return found[0];
        }

        /**
         * Each callback records its name and then its arguments in declared order, which is the
         * order await returns them in.
         */
        @Override public void sessionStartReceived() { record("sessionStartReceived"); }
        @Override public void sessionLoginError(FuseError error) { record("sessionLoginError", error); }
        @Override public void gameConfigurationReceived() { record("gameConfigurationReceived"); }
        @Override public void accountLoginComplete(int type, String accountId) { record("accountLoginComplete", type, accountId); }
        @Override public void accountLoginError(String accountId, FuseError error) { record("accountLoginError", accountId, error); }
        @Override public void notificationAction(String message) { record("notificationAction", message); }
        @Override public void notificationWillClose() { record("notificationWillClose"); }
        @Override public void friendAdded(String fuseId, FuseError error) { record("friendAdded", fuseId, error); }
        @Override public void friendRemoved(String fuseId, FuseError error) { record("friendRemoved", fuseId, error); }
        @Override public void friendAccepted(String fuseId, FuseError error) { record("friendAccepted", fuseId, error); }
        @Override public void friendRejected(String fuseId, FuseError error) { record("friendRejected", fuseId, error); }
        @Override public void friendsMigrated(String fuseId, FuseError error) { record("friendsMigrated", fuseId, error); }
        @Override public void friendsListUpdated(ArrayList<Player> players) { record("friendsListUpdated", players); }
        @Override public void friendsListError(FuseError error) { record("friendsListError", error); }
        @Override public void purchaseVerification(int verified, String transactionId, String originalId) { record("purchaseVerification", verified, transactionId, originalId); }
        @Override public void adAvailabilityResponse(boolean available, String zone, int type) { record("adAvailabilityResponse", available, zone, type); }
        @Override public void adWillClose() { record("adWillClose"); }
        @Override public void adFailedToDisplay() { record("adFailedToDisplay"); }
        @Override public void adDidShow(int adType, int zone) { record("adDidShow", adType, zone); }
        @Override public void rewardedAdCompleteWithObject(RewardedInfo info) { record("rewardedAdCompleteWithObject", info); }
        @Override public void IAPOfferAcceptedWithObject(IAPOfferInfo info) { record("IAPOfferAcceptedWithObject", info); }
        @Override public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo info) { record("virtualGoodsOfferAcceptedWithObject", info); }
        @Override public void timeUpdated(Date time) { record("timeUpdated", time); }
        @Override public void didReceiveGCMRegistrationToken(String token) { record("didReceiveGCMRegistrationToken", token); }
        @Override public void handleAdClickWithUrl(String url) { record("handleAdClickWithUrl", url); }
        @Override public void gameDataReceived(String fuseId, HashMap<String, String> data, int requestId) { record("gameDataReceived", fuseId, data, requestId); }
        @Override public void gameDataError(FuseError error, int requestId) { record("gameDataError", error, requestId); }
        @Override public void gameDataSetAcknowledged(int requestId) { record("gameDataSetAcknowledged", requestId); }
    }
}
