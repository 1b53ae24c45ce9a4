package com.zalvebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.zalvebex.ads.ContainerActivity;
import com.zalvebex.api.ActionType;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.server.FuseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the example game under Robolectric, which stands in for the device, against the server
 * stand-in. It does the host's part only: it points the SDK at the stand-in, runs the main
 * looper, starts the ContainerActivity the SDK asks for, and taps Close on the ad as a player
 * would. Run it with: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The loop gives up after 30 s without failing the test, because nothing is asserted.
     */
    private static final long TIME_LIMIT_MS = 30000;
    /**
     * Each step sleeps and then advances the looper by the same time. The game's 1000 ms retry
     * therefore runs after about 50 steps.
     */
    private static final long STEP_MS = 20;

    @Test
    public void run() throws Exception {
        FuseServerStandIn server = new FuseServerStandIn(ExampleHost.class.getResourceAsStream("/fuse-server.xml"));
        server.start();
        // Set before the game is built, because the game's onCreate starts the SDK.
        System.setProperty(RequestBuilder.SERVER_PROPERTY, "127.0.0.1:" + server.getPort());
        System.out.println("[host] server stand-in on 127.0.0.1:" + server.getPort());

        // setup() runs create, start and resume, so FuseSDK.init runs here.
        ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).setup();
        ActivityController<ContainerActivity> container = null;
        long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        while (!game.get().mAdClosed && System.currentTimeMillis() < deadline) {
            // The main looper's clock moves with the real one, so delayed work runs when it is due.
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));

            // Taking the intent removes it from the queue, so each start is handled once.
            Intent started = shadowOf(game.get()).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(ContainerActivity.class.getName())) {
                System.out.println("[host] starting ContainerActivity");
                // Pauses the game as the system would when another activity comes to the front.
                game.pause();
                container = Robolectric.buildActivity(ContainerActivity.class, started).setup();
            }

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("[player] sees \"" + shadowOf(dialog).getMessage() + "\" and taps Close");
                // The neutral button is the one the player taps as Close.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            }

            // The container becomes finishing when its AdDisplayRequest finishes.
            if (container != null && container.get().isFinishing()) {
                System.out.println("[host] ContainerActivity finished");
                // This follows the usual order when going back: the top activity pauses, the one
                // below resumes, then the top one stops and is destroyed.
                container.pause();
                game.resume();
                container.stop().destroy();
                container = null;
            }
        }
        // Runs any work still posted before the server's requests are read.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder received = new StringBuilder();
        for (FuseServerStandIn.Request request : server.requests()) {
            ActionType type = ActionType.fromValue(request.action());
            // Falls back to the path when the action maps to no ActionType.
            received.append(type != null ? type.name() : request.path).append(' ');
        }
        System.out.println("[server] received: " + received.toString().trim());
        server.stop();
    }
}
