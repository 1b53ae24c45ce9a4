/*
 * Exercises logins, friends, friend pushes and game data against a harness that is started before
 * each test. Several tests log in as two email accounts in turn. The current login then decides
 * whose account a request is sent for and who acts in a friend action. Helpers log in and return
 * the fuse id, run an action and check its callback's fuse id and error, and read chosen
 * parameters of an action's first request.
 */
package com.zalvebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalvebex.api.ActionType;
import com.zalvebex.login.AccountType;
import com.zalvebex.player.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Logins, friends and game data. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    private Harness harness;

    @Before
    public void setUp() {
        harness = Harness.started();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /** Logs in by email with the upper-cased name as alias and gives the fuse id. */
    private String login(String email) {
        // The alias is the upper-cased email, so bob gets BOB, as the expected Player below shows.
        FuseSDK.emailLogin(email, email.toUpperCase());
        harness.await("accountLoginComplete");
        return FuseSDK.getFuseID();
    }

    /**
     * Runs the action and then awaits the callback, whose arguments must be exactly the fuse id
     * and the error; the callback name serves as the assertion message.
     */
    private void expect(String callback, String fuseId, FuseError error, Runnable action) {
        action.run();
        assertArrayEquals(callback, new Object[]{fuseId, error}, harness.await(callback));
    }

    /**
     * Reads only the first request of the action, with values in key order and null for a missing
     * key; later requests of the same action are not looked at.
     */
    private List<String> sent(ActionType type, String... keys) {
        Map<String, String> params = harness.awaitRequests(type, 1).get(0).params;
        List<String> values = new ArrayList<>();
        for (String key : keys) values.add(params.get(key));
        return values;
    }

    /** Each login form logs in with the server's account; a null argument gives BAD_DATA. */
    @Test
    public void eachLoginFormLogsIn() {
        // The device login reports this device id from the session start as its account id.
        String device = harness.server.requests(ActionType.SESSION_START.value()).get(0).params.get("device_id");
        // Each row holds the login call, its account type, the account id it should report, and
        // the alias.
        Object[][] logins = {
                {(Runnable) () -> FuseSDK.facebookLogin("fb-1", "Ann", "fb-token"), AccountType.FUSE_FACEBOOK, "fb-1", "Ann"},
                {(Runnable) () -> FuseSDK.twitterLogin("tw-1", "Bo"), AccountType.FUSE_TWITTER, "tw-1", "Bo"},
                {(Runnable) () -> FuseSDK.fuseLogin("fu-1", "Cy"), AccountType.FUSE_USER, "fu-1", "Cy"},
                {(Runnable) () -> FuseSDK.emailLogin("d@x.org", "Di"), AccountType.FUSE_EMAIL, "d@x.org", "Di"},
                {(Runnable) () -> FuseSDK.deviceLogin("Ed"), AccountType.FUSE_DEVICE_ID, device, "Ed"},
                {(Runnable) () -> FuseSDK.googlePlayLogin("gp-token", "Flo"), AccountType.FUSE_GOOGLE_PLAY, "gp-token", "Flo"},
        };
        Set<String> fuseIds = new HashSet<>();
        for (Object[] login : logins) {
            ((Runnable) login[0]).run();
            AccountType type = (AccountType) login[1];
            // accountLoginComplete gives the account type's value and the account id.
            assertArrayEquals(new Object[]{type.value(), login[2]}, harness.await("accountLoginComplete"));
            assertNotNull(FuseSDK.getFuseID());
            fuseIds.add(FuseSDK.getFuseID());
            assertEquals(login[2], FuseSDK.getOriginalAccountID());
            assertEquals(type, FuseSDK.getOriginalAccountType());
            assertEquals(login[3], FuseSDK.getOriginalAccountAlias());
        }
        assertEquals("one account per login", 6, fuseIds.size());
        // The first REGISTER_LOGIN is the Facebook login's, carrying its token.
        assertEquals("fb-token", harness.server.requests(ActionType.REGISTER_LOGIN.value()).get(0).params.get("token"));

        // Each form with one argument null; none may send a request, so REGISTER_LOGIN stays at 6.
        Runnable[] nulls = {() -> FuseSDK.facebookLogin("fb-1", "Ann", null), () -> FuseSDK.twitterLogin(null, "Bo"),
                () -> FuseSDK.fuseLogin("fu-1", null), () -> FuseSDK.emailLogin(null, "Di"),
                () -> FuseSDK.deviceLogin(null), () -> FuseSDK.googlePlayLogin("gp-token", null)};
        for (Runnable login : nulls) {
            login.run();
            assertArrayEquals(new Object[]{null, FuseError.BAD_DATA}, harness.await("accountLoginError"));
        }
        assertEquals(6, harness.server.requests(ActionType.REGISTER_LOGIN.value()).size());
        assertEquals("a failed login keeps the account", "gp-token", FuseSDK.getOriginalAccountID());
    }

    /** The friends list shows a friend request; before any login it is an invalid request. */
    @Test
    public void friendsListShowsAPendingFriend() {
        FuseSDK.updateFriendsListFromServer();
        // Before any login, the list request is refused with INVALID_REQUEST and no list is kept.
        assertArrayEquals(new Object[]{FuseError.INVALID_REQUEST}, harness.await("friendsListError"));
        assertNull(FuseSDK.getFriendsList());
        String bob = login("bob");
        login("ann");
        // ann, the current login, sends bob a request, so bob appears in ann's list.
        expect("friendAdded", bob, FuseError.NONE, () -> FuseSDK.addFriend(bob));
        FuseSDK.updateFriendsListFromServer();
        List<Player> expected = Collections.singletonList(new Player(bob, "BOB", AccountType.FUSE_EMAIL, "bob", 0, true));
        assertEquals(expected, harness.await("friendsListUpdated")[0]);
        assertEquals(expected, FuseSDK.getFriendsList());
        // The list request is sent for the current login, ann, along with ann's account type.
        assertEquals(Arrays.asList("ann", "6"), sent(ActionType.GET_FRIENDS_LIST, "account_id", "type"));
    }

    /** Each friend action reports NONE, or the server's error for an unknown fuse id. */
    @Test
    public void friendActionsReportTheirOutcome() {
        // Before any login, addFriend fails with INVALID_REQUEST and, as the final count shows,
        // sends nothing.
        expect("friendAdded", "F-1", FuseError.INVALID_REQUEST, () -> FuseSDK.addFriend("F-1"));
        String bob = login("bob");
        String ann = login("ann");
        expect("friendAdded", bob, FuseError.NONE, () -> FuseSDK.addFriend(bob));
        // Logging in as bob again makes bob the one answering ann's request.
        login("bob");
        expect("friendAccepted", ann, FuseError.NONE, () -> FuseSDK.acceptFriend(ann));
        expect("friendRemoved", ann, FuseError.NONE, () -> FuseSDK.removeFriend(ann));
        expect("friendAdded", ann, FuseError.NONE, () -> FuseSDK.addFriend(ann));
        expect("friendRejected", ann, FuseError.NONE, () -> FuseSDK.rejectFriend(ann));
        expect("friendsMigrated", ann, FuseError.NONE, () -> FuseSDK.migrateFriends(ann));
        String nobody = "F-99";
        // The unknown fuse id is sent, and the server answers INVALID_REQUEST.
        expect("friendAdded", nobody, FuseError.INVALID_REQUEST, () -> FuseSDK.addFriend(nobody));
        expect("friendRemoved", nobody, FuseError.INVALID_REQUEST, () -> FuseSDK.removeFriend(nobody));
        expect("friendAccepted", nobody, FuseError.INVALID_REQUEST, () -> FuseSDK.acceptFriend(nobody));
        expect("friendRejected", nobody, FuseError.INVALID_REQUEST, () -> FuseSDK.rejectFriend(nobody));
        expect("friendsMigrated", nobody, FuseError.INVALID_REQUEST, () -> FuseSDK.migrateFriends(nobody));
        // The three ADD_FRIEND requests are ann to bob, bob to ann and bob to F-99.
        assertEquals("nothing is sent before a login", 3, harness.server.requests(ActionType.ADD_FRIEND.value()).size());
    }

    /** Pushes to a friend and to all friends reach the server with the message. */
    @Test
    public void friendPushesReachTheServer() {
        String bob = login("bob");
        // ann is the current login, so both pushes carry ann's account; the single push targets
        // bob.
        login("ann");
        FuseSDK.userPushNotification(bob, "Your turn");
        FuseSDK.friendsPushNotification("New record");
        assertEquals(Arrays.asList("ann", "6", bob, "Your turn"), sent(ActionType.PUSH_TO_FRIEND, "account_id", "type", "friend_id", "message"));
        assertEquals(Arrays.asList("ann", "6", "New record"), sent(ActionType.PUSH_TO_ALL_FRIENDS, "account_id", "type", "message"));
    }

    /** Game data is stored and read back, own or a friend's; BAD_DATA before any login. */
    @Test
    public void gameDataIsStoredAndRead() {
        FuseSDK.setGameDataListener(harness.listener);
        HashMap<String, String> data = new HashMap<>();
        data.put("hp", "10");
        data.put("xp", "7");
        // Before a login, both calls return -1 and report BAD_DATA with request id -1.
        assertEquals(-1, FuseSDK.setGameData(null, "save", data));
        assertArrayEquals(new Object[]{FuseError.BAD_DATA, -1}, harness.await("gameDataError"));
        assertEquals(-1, FuseSDK.getGameData(null, "save", null));
        assertArrayEquals(new Object[]{FuseError.BAD_DATA, -1}, harness.await("gameDataError"));

        String ann = login("ann");
        int set = FuseSDK.setGameData(null, "save", data);
        // The acknowledgement carries the request id that setGameData returned.
        assertArrayEquals(new Object[]{set}, harness.await("gameDataSetAcknowledged"));
        int own = FuseSDK.getGameData(null, "save", null);
        Object[] received = harness.await("gameDataReceived");
        // Reading the own data back gives the stored map and that read's request id.
        assertEquals(data, received[1]);
        assertEquals(own, received[2]);

        login("bob");
        // bob reads ann's data and asks only for hp, so only hp comes back.
        int friends = FuseSDK.getGameData(ann, "save", new ArrayList<>(Collections.singletonList("hp")));
        received = harness.await("gameDataReceived");
        assertEquals(Collections.singletonMap("hp", "10"), received[1]);
        assertEquals(friends, received[2]);
        // Request ids run 0, 1, 2 over the calls made after login; the refused calls before login
        // used none.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(set, own, friends));
    }
}
