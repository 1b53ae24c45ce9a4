/*
 * Checks the managers behind the FuseSDK jobs in two ways. One is through the public FuseSDK calls
 * against a started Harness. The other is direct: a manager is built on keeper(), and the test
 * hands it a crafted ResponseBuilder response instead of a server round trip. Direct managers
 * report to the separate Recorder calls, which is awaited using the Harness's stepping. Each test
 * sets h so tearDown can stop its server.
 */
package com.zalvebex;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.zalvebex.api.*;
import com.zalvebex.data.Message;
import com.zalvebex.login.*;
import com.zalvebex.player.Player;
import com.zalvebex.push.PushNotificationManager;
import com.zalvebex.server.FuseServerStandIn;
import com.zalvebex.util.PersistentStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The rules and error paths of the managers behind the jobs. */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
    /**
     * Set by each test; tearDown skips the stop when a test failed before setting it.
     */
    private Harness h;
    /**
     * The listener of the last action that keeper's API was asked to send; answer delivers
     * responses to it.
     */
    private Action.ActionListener sent;
    private final Harness.Recorder calls = new Harness.Recorder();
    /**
     * A Fuse account with no error, used as the logged-in account for the friends requests.
     */
    private final Account bob = new Account("bob", "F-1", AccountType.FUSE_USER, FuseError.NONE);

    @After
    public void tearDown() {
        if (h != null) h.stop();
    }

    /** An API that keeps the listener of the last action instead of sending it. */
    private API keeper() {
        // Only send is overridden, so actions are built as usual but none is sent.
        return new API(RuntimeEnvironment.getApplication(), null, null, null, new APIBase.ActionBlocker()) {
            @Override
            protected void send(Action action, Action.ActionListener<?> listener) {
                sent = listener;
            }
        };
    }

    private void answer(Object manager, ResponseBuilder response) {
        // Only the last request's listener is kept, so each answer must come right after its own
        // request, as friendsErrors does.
        sent.onActionRequestCompleted(manager, response.createResponse());
    }

    private static Message message(int id, boolean sticky, int showOnView, int maxViews) {
        // Only id, sticky, show_on_view and max_views vary here; the other flags and the texts are
        // fixed.
        return new Message(id, sticky, showOnView, false, false, false, maxViews, "T", "B", "C", "A", "AT", "OK");
    }

    private String only(ActionType type, String param) {
        List<FuseServerStandIn.Request> requests = h.server.requests(type.value());
        // Fails unless exactly one such request reached the server.
        assertEquals(1, requests.size());
        return requests.get(0).params.get(param);
    }

    /** Message.shouldBeShown (sticky, show_on_view, max_views) and the shown and skipped counts kept. */
    @Test
    public void notificationsFollowTheirRulesAndKeepCounts() {
        // Of these cases, the non-sticky message with show_on_view 2 and max_views 3 is shown only
        // for (2, 2), while the sticky one is shown even for (3, 0).
        assertFalse(message(1, false, 2, 3).shouldBeShown(0, 1));
        assertTrue(message(1, false, 2, 3).shouldBeShown(2, 2));
        assertFalse(message(1, false, 2, 3).shouldBeShown(3, 2));
        assertTrue(message(1, true, 2, 3).shouldBeShown(3, 0));

        h = Harness.started();
        PersistentStorage storage = new PersistentStorage(h.game.get());
        // Message 5 is sticky, and message 6 has show_on_view 1 and max_views 1. The first display
        // shows one dialog, counting a show for 5 and a skip for 6.
        FuseSDK.core.mNotificationManager.setMessages(new Message[] {message(5, true, 0, 0), message(6, false, 1, 1)});
        FuseSDK.displayNotifications();
        h.awaitDialog(null).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        h.await("notificationWillClose");
        assertEquals(1, storage.getInt("MESSAGE_SHOWN_COUNT_5", 0));
        assertEquals(1, storage.getInt("MESSAGE_SKIPPED_COUNT_6", 0));

        // The second display shows both dialogs: 5's shown count rises to 2 and 6 gets its first
        // show, while its skip count stays 1. The three neutral presses give three
        // NOTIFICATION_CLICKED requests.
        FuseSDK.displayNotifications();
        AlertDialog first = h.awaitDialog(null);
        first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        h.awaitDialog(first).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        h.await("notificationWillClose");
        assertEquals(2, storage.getInt("MESSAGE_SHOWN_COUNT_5", 0));
        assertEquals(1, storage.getInt("MESSAGE_SHOWN_COUNT_6", 0));
        assertEquals(1, storage.getInt("MESSAGE_SKIPPED_COUNT_6", 0));
        assertEquals(3, h.awaitRequests(ActionType.NOTIFICATION_CLICKED, 3).size());
    }

    /** LoginManager: no account is SERVER_ERROR, an account's error is passed on with its id, a failed request too. */
    @Test
    public void loginErrors() {
        h = Harness.started();
        // This login yields no account, which is reported as SERVER_ERROR with a null id.
        FuseSDK.googlePlayLogin("", "Al");
        assertArrayEquals(new Object[] {null, FuseError.SERVER_ERROR}, h.await("accountLoginError"));

        LoginManager manager = new LoginManager(keeper(), calls);
        manager.loginWithFuse("bob", "Bob");
        ResponseBuilder response = new ResponseBuilder();
        response.addAccount(new Account("bob", "F-1", AccountType.FUSE_USER, FuseError.INVALID_REQUEST));
        // The account's own error is passed on with its id, and no account is kept.
        answer(manager, response);
        assertArrayEquals(new Object[] {"bob", FuseError.INVALID_REQUEST}, calls.await(h, "accountLoginError"));
        assertNull(manager.getAccount());

        // With the server stopped, the request itself fails: REQUEST_FAILED with a null id, and no
        // Fuse id is set.
        h.server.stop();
        FuseSDK.fuseLogin("bob", "Bob");
        assertArrayEquals(new Object[] {null, FuseError.REQUEST_FAILED}, h.await("accountLoginError"));
        assertNull(FuseSDK.getFuseID());
    }

    /** FriendsListManager: a GET_FRIENDS_LIST error wins, no list is SERVER_ERROR, another id's action error is ignored. */
    @Test
    public void friendsErrors() {
        h = Harness.started();
        // Marks bob as logged in without a login request; the server answers his friends list
        // request with INVALID_REQUEST.
        FuseSDK.core.mLoginManager.setLoggedInAccount(bob);
        FuseSDK.updateFriendsListFromServer();
        assertArrayEquals(new Object[] {FuseError.INVALID_REQUEST}, h.await("friendsListError"));

        FriendsListManager manager = new FriendsListManager(keeper(), calls);
        manager.updateFriendsList(bob);
        ResponseBuilder response = new ResponseBuilder();
        response.addError(ActionType.GET_FRIENDS_LIST, FuseError.BAD_DATA);
        response.addFriend(new Player("F-2", "Al", AccountType.FUSE_USER, "al", 1, false));
        // Three direct rounds follow. An error sent beside a friend list wins over the list; an
        // empty response is read as SERVER_ERROR; an add for F-2 with an error only for F-3 still
        // reports F-2 added with NONE. The callbacks are read afterwards in that order, and no
        // list is ever kept.
        answer(manager, response);
        manager.updateFriendsList(bob);
        answer(manager, new ResponseBuilder());
        manager.addFriend(bob, "F-2");
        response = new ResponseBuilder();
        response.addFriendActionError("F-3", "41", FuseError.INVALID_REQUEST);
        answer(manager, response);

        assertArrayEquals(new Object[] {FuseError.BAD_DATA}, calls.await(h, "friendsListError"));
        assertArrayEquals(new Object[] {FuseError.SERVER_ERROR}, calls.await(h, "friendsListError"));
        assertArrayEquals(new Object[] {"F-2", FuseError.NONE}, calls.await(h, "friendAdded"));
        assertNull(manager.getFriendsList());
    }

    /** GameDataManager: ids 0, 1, 2 go to sent requests only; an unusable account gives -1; no game data is SERVER_ERROR. */
    @Test
    public void gameDataIdsCountSentRequestsOnly() {
        h = Harness.started();
        // Game data callbacks go to the same Recorder as the SDK ones.
        FuseSDK.setGameDataListener(h.listener);
        FuseSDK.fuseLogin("al", "Al");
        h.await("accountLoginComplete");
        HashMap<String, String> data = new HashMap<>(Collections.singletonMap("hp", "10"));

        // Ids count only requests that are sent: 0, then -1 twice for accounts the manager
        // refuses, then 1 and 2.
        assertEquals(0, FuseSDK.getGameData(null, "k", null));
        assertEquals(-1, FuseSDK.core.mGameDataManager.getGameData(new Account("0", "F-0", AccountType.FUSE_USER, FuseError.NONE), null, "k", null));
        assertEquals(-1, FuseSDK.core.mGameDataManager.setGameData(new Account("", "F-0", AccountType.FUSE_USER, FuseError.NONE), null, "k", data));
        assertEquals(1, FuseSDK.setGameData(null, "k", data));
        assertEquals(2, FuseSDK.getGameData("F-404", "k", null));

        // The refused calls report with request id -1 ahead of the SERVER_ERROR for id 2. Because
        // the Recorder reads only forward, they must arrive in this order. Only id 1 is a
        // SET_GAME_DATA request.
        assertEquals(-1, h.await("gameDataError")[1]);
        assertEquals(-1, h.await("gameDataError")[1]);
        assertArrayEquals(new Object[] {FuseError.SERVER_ERROR, 2}, h.await("gameDataError"));
        assertEquals("1", only(ActionType.SET_GAME_DATA, "request_id"));
    }

    /** UserInfoManager: an age or birthday out of range sends nothing; a valid birthday is zero-padded. */
    @Test
    public void userInfoOutOfRangeIsNotSent() {
        h = Harness.started();
        // Age -1 and birthdays with a negative year, month 0 or 13, or day 0 or 32 send nothing.
        // Age 0 and 2001-3-7 are the first valid values.
        FuseSDK.registerAge(-1);
        for (int[] d : new int[][] {{-1, 3, 7}, {2001, 0, 7}, {2001, 13, 7}, {2001, 3, 0}, {2001, 3, 32}}) {
            FuseSDK.registerBirthday(d[0], d[1], d[2]);
        }
        FuseSDK.registerAge(0);
        FuseSDK.registerBirthday(2001, 3, 7);
        h.awaitRequests(ActionType.REGISTER_AGE, 1);
        h.awaitRequests(ActionType.REGISTER_BIRTHDAY, 1);
        // One more round trip before only() checks that each action reached the server exactly
        // once.
        FuseSDK.utcTimeFromServer();
        h.await("timeUpdated");

        assertEquals("0", only(ActionType.REGISTER_AGE, "age"));
        // Month and day are zero-padded to two digits.
        assertEquals("2001-03-07", only(ActionType.REGISTER_BIRTHDAY, "birthday"));
    }

    /** PushNotificationManager: a token received before the session is registered once, at its start. */
    @Test
    public void aQueuedTokenIsRegisteredOnceAtSessionStart() {
        // Built and inited by hand, so the token arrives before sessionStartReceived.
        h = new Harness(Harness.setup());
        h.init(null);
        PushNotificationManager.onGCMTokenReceived("tok-1");
        // The listener gets the token, and REGISTER_PUSH_TOKEN is sent under session S-1.
        assertArrayEquals(new Object[] {"tok-1"}, h.await("didReceiveGCMRegistrationToken"));
        assertEquals("S-1", h.awaitRequests(ActionType.REGISTER_PUSH_TOKEN, 1).get(0).params.get("session_id"));

        // A second session start neither repeats the callback nor sends the token again.
        FuseSDK.core.mPushManager.onSessionStarted();
        assertEquals(1, Collections.frequency(h.listener.names(), "didReceiveGCMRegistrationToken"));
        assertEquals("tok-1", only(ActionType.REGISTER_PUSH_TOKEN, "token"));
    }
}
