/*
 * Checks what FuseSDK.init sets up: the session start request and what the session answer fills
 * in, listener replacement and removal, the debug marker that selects staging, and the check on
 * the app id. One test changes the default time zone, so the zone taken at construction is
 * restored in tearDown.
 */
package com.zalvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.zalvebex.api.ActionType;
import com.zalvebex.server.FuseServerStandIn;
import com.zalvebex.util.DebugSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/** Starting a session, and the debug settings it starts with. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobTest {
    /**
     * Taken when the test instance is built, before any test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Harness harness;

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // Null for the debug marker test, which never builds a harness.
        if (harness != null) harness.stop();
    }

    @Test
    public void initStartsTheSessionWithTheServersSetUp() {
        // Set before the start so that the session start's tz parameter reflects Tokyo.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        harness = Harness.started();

        List<FuseServerStandIn.Request> starts = harness.server.requests(ActionType.SESSION_START.value());
        assertEquals(1, starts.size());
        assertEquals("test-app", starts.get(0).params.get("app_id"));
        assertNotNull("the advertising id is asked for first", starts.get(0).params.get("ad_id"));
        assertEquals("standard time's name, as it has no daylight time now", "JST", starts.get(0).params.get("tz"));
        assertTrue(FuseSDK.core.isSessionStarted());
        assertEquals("50", FuseSDK.getGameConfigurationValue("level_cap"));
        assertTrue(FuseSDK.zoneHasRewarded("rewarded"));
        // Three adapters, matching the three providers in the session answer.
        assertEquals(3, FuseSDK.core.mAdAdapterCollection.getAll().size());
        assertEquals("2.6.4", FuseSDK.libraryVersion());
        assertTrue(FuseSDK.connected());

        FuseCore first = FuseSDK.core;
        FuseSDK.init("other-app", harness.game.get(), null, null);
        assertSame("a second init is ignored", first, FuseSDK.core);
    }

    /** Listeners set, removed and replaced after the session started. */
    @Test
    public void listenersCanBeReplacedAndRemoved() {
        harness = Harness.started();
        Harness.Recorder second = new Harness.Recorder();
        FuseSDK.setListener(second);
        FuseSDK.setGameDataListener(second);

        FuseSDK.utcTimeFromServer();
        // Only the replacement listener hears timeUpdated.
        second.await(harness, "timeUpdated");
        assertFalse(harness.listener.names().contains("timeUpdated"));

        // After removal, a second time request and a game data error (there is no login) must
        // reach no listener. Waiting for the second GET_SERVER_TIME plus 200 ms gives a late
        // callback time to show.
        FuseSDK.removeListener();
        FuseSDK.removeGameDataListener();
        FuseSDK.setGameData(null, "k", new HashMap<>(Collections.singletonMap("a", "b")));
        FuseSDK.utcTimeFromServer();
        harness.awaitRequests(ActionType.GET_SERVER_TIME, 2);
        harness.run(200);
        assertEquals(1, Collections.frequency(second.names(), "timeUpdated"));
        assertFalse("game data errors no longer reach the removed listener", second.names().contains("gameDataError"));
    }

    /** Debug settings: only a marker in the app's own files directs requests to staging. */
    @Test
    public void onlyTheAppsOwnDebugMarkerCounts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File shared = new File(Environment.getExternalStorageDirectory(), "awwyiss");
        File own = new File(app.getFilesDir(), "awwyiss");
        try {
            // The marker in shared external storage is written first and must be ignored; staging
            // applies only once the same file is in the app's files directory. Each check builds a
            // new DebugSettings.
            Files.write(shared.toPath(), "staging".getBytes());
            assertFalse(new DebugSettings(app).shouldUseStaging());
            Files.write(own.toPath(), "staging".getBytes());
            assertTrue(new DebugSettings(app).shouldUseStaging());
        } finally {
            // Both markers are removed even when an assertion fails, so later tests never see
            // them.
            shared.delete();
            own.delete();
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNullAppIdThrows() {
        // Assigned before init throws, so tearDown still stops this harness.
        harness = new Harness(Harness.setup());
        FuseSDK.init(null, harness.game.get(), null, harness.listener);
    }
}
