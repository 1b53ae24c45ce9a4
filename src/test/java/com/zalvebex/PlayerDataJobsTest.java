/*
 * Checks the player-data side of the SDK against a server double: configuration read from the
 * session answer, analytics and custom events, purchases, user data, the data opt-out and game
 * progress. Most tests start a harness and call FuseSDK, then use sent to read the requests back.
 * sent turns each request into a slash-joined string of chosen parameters, so a set of expected
 * strings is compared without regard to order. Restarting the harness within a test shows what
 * persists across starts.
 */
package com.zalvebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvebex.api.ActionType;
import com.zalvebex.data.VerifiedPurchase;
import com.zalvebex.player.Gender;
import com.zalvebex.server.FuseServerStandIn.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Game configuration, events, purchases and the player's data. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDataJobsTest {
    /**
     * tearDown stops it, so every test assigns it; tests that restart stop the old harness first.
     */
    private Harness harness;

    @After
    public void tearDown() {
        harness.stop();
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** Waits for count requests of the action and gives each one's values of the keys, joined by '/'. */
    private Set<String> sent(ActionType type, int count, String... keys) {
        // As a set, this ignores order and merges requests whose chosen values are identical.
        Set<String> sent = new HashSet<>();
        for (Request request : harness.awaitRequests(type, count)) {
            StringBuilder values = new StringBuilder();
            // Each key adds '/' and its value, and substring(1) drops the leading slash: keys id
            // and value holding 1 and 5 give "/1/5", then "1/5". A missing parameter appends
            // "null", and with no keys substring(1) would fail on the empty builder.
            for (String key : keys) values.append('/').append(request.params.get(key));
            sent.add(values.substring(1));
        }
        return sent;
    }

    /** The session answer's game configuration. */
    @Test
    public void gameConfigurationComesFromTheServer() {
        // ">normal<" becomes ">hard<", so difficulty must read hard.
        harness = Harness.started(Harness.setup().replace(">normal<", ">hard<"), null);
        harness.waitFor("gameConfigurationReceived", () -> harness.listener.names().contains("gameConfigurationReceived"));
        assertEquals("hard", FuseSDK.getGameConfigurationValue("difficulty"));
        assertNull(FuseSDK.getGameConfigurationValue("missing"));
        HashMap<String, String> all = FuseSDK.getGameConfiguration();
        assertEquals(3, all.size());
        assertEquals("100", all.get("daily_bonus"));
        // Clearing the returned map must leave the SDK's own map untouched.
        all.clear();
        assertEquals("a copy is given", 3, FuseSDK.getGameConfiguration().size());
    }

    /** Int ids 1-10 and string ids 11-20 reach the server; other ids send nothing. */
    @Test
    public void customEventsKeepToTheirIdRanges() {
        harness = Harness.started();
        // Each range is probed just outside its ends: 0 and 11 for ints, 10 and 21 for strings.
        // False means nothing was sent.
        assertFalse(FuseSDK.registerCustomEvent(0, 1));
        assertFalse(FuseSDK.registerCustomEvent(11, 1));
        assertFalse(FuseSDK.registerCustomEvent(10, "x"));
        assertFalse(FuseSDK.registerCustomEvent(21, "x"));
        assertTrue(FuseSDK.registerCustomEvent(1, 5));
        assertTrue(FuseSDK.registerCustomEvent(10, -3));
        assertTrue(FuseSDK.registerCustomEvent(11, "gold"));
        assertTrue(FuseSDK.registerCustomEvent(20, "silver"));
        assertEquals(set("1/5", "10/-3", "11/gold", "20/silver"), sent(ActionType.REGISTER_CUSTOM_EVENT, 4, "id", "value"));
    }

    /** The four registerEvent forms; BAD_DATA on empty input, NOT_CONNECTED before a session. */
    @Test
    public void analyticsEventsReachTheServer() throws Exception {
        harness = new Harness(Harness.setup());
        // There is no session before init, so the event is refused with NOT_CONNECTED.
        assertEquals(FuseError.NOT_CONNECTED, FuseSDK.registerEvent("start"));
        harness.init(null);
        harness.await("sessionStartReceived");
        HashMap<String, String> data = new HashMap<>();
        data.put("item", "sword");
        HashMap<String, Number> anon = new HashMap<>();
        anon.put("score", 7);
        assertEquals(FuseError.NONE, FuseSDK.registerEvent("start"));
        assertEquals(FuseError.NONE, FuseSDK.registerEvent("shop", data));
        assertEquals(FuseError.NONE, FuseSDK.registerEvent("level", "world", "2", anon));
        assertEquals(FuseError.NONE, FuseSDK.registerEvent("boss", "id", "3", "hits", 12));
        // An empty name, an empty map, an empty number map and an empty value each give BAD_DATA,
        // and the four-entry set below shows none of them was sent.
        assertEquals(FuseError.BAD_DATA, FuseSDK.registerEvent(""));
        assertEquals(FuseError.BAD_DATA, FuseSDK.registerEvent("shop", new HashMap<String, String>()));
        assertEquals(FuseError.BAD_DATA, FuseSDK.registerEvent("level", "world", "2", new HashMap<String, Number>()));
        assertEquals(FuseError.BAD_DATA, FuseSDK.registerEvent("boss", "id", "", "hits", 12));
        // Parameters a form does not use come back as null, and the number 7 arrives inside data
        // as the string "7".
        assertEquals(set("start/null/null/null/null/null", "shop/item/sword/null/null/null",
                        "level/world/2/{\"score\":\"7\"}/null/null", "boss/id/3/null/hits/12"),
                sent(ActionType.REGISTER_EVENT, 4, "name", "param", "value", "data", "var_name", "var_value"));

        // mapToJsonString must escape the quote and the backslash so the JSON parses back; a null
        // value comes out as an empty string.
        HashMap<String, Object> odd = new HashMap<>();
        odd.put("say \"hi\"", "a\\b");
        odd.put("none", null);
        JSONObject json = new JSONObject(FuseSDK.core.mAnalyticsEventManager.mapToJsonString(odd));
        assertEquals("a\\b", json.getString("say \"hi\""));
        assertEquals("", json.getString("none"));
    }

    /** An in-app purchase is verified by the server; a virtual goods purchase is registered. */
    @Test
    public void purchasesAreRegistered() {
        harness = Harness.started();
        // The epoch milliseconds value 1700000000000 goes out unchanged, and the price 0.99f is
        // sent as 0.99.
        FuseSDK.registerInAppPurchase(new VerifiedPurchase("gems_100", "order-7", "pay", 0, 1700000000000L, "tok"), 0.99f, "USD");
        assertArrayEquals(new Object[]{0, "order-7", "order-7"}, harness.await("purchaseVerification"));
        assertEquals(set("gems_100/order-7/pay/0/1700000000000/tok/0.99/USD/1"), sent(ActionType.REGISTER_IN_APP_PURCHASE, 1,
                "product_id", "order_id", "payload", "state", "purchase_time", "token", "price", "currency", "play"));
        FuseSDK.registerVirtualGoodsPurchase(4, 2, 1);
        assertEquals(set("4/2/1"), sent(ActionType.REGISTER_VIRTUAL_GOODS_PURCHASE, 1, "item_id", "amount", "currency"));
    }

    /** User data reaches the server; an age or birthday out of range sends nothing. */
    @Test
    public void userDataReachesTheServer() {
        harness = Harness.started();
        // The out-of-range age and month are sent first, so either one, had it been sent, would
        // already be among the requests that sent collects.
        FuseSDK.registerAge(-1);
        FuseSDK.registerBirthday(1990, 13, 1);
        FuseSDK.registerParentalConsent(true);
        FuseSDK.registerGender(Gender.FEMALE);
        FuseSDK.registerAge(30);
        FuseSDK.registerBirthday(1990, 3, 7);
        assertEquals(set("1"), sent(ActionType.REGISTER_PARENTAL_CONSENT, 1, "consent"));
        assertEquals(set("2"), sent(ActionType.REGISTER_GENDER, 1, "gender"));
        assertEquals(set("30"), sent(ActionType.REGISTER_AGE, 1, "age"));
        // The birthday is sent zero-padded as year-month-day: 1990, 3, 7 gives 1990-03-07.
        assertEquals(set("1990-03-07"), sent(ActionType.REGISTER_BIRTHDAY, 1, "birthday"));
    }

    /** The opt-out is sent and kept across starts, and enableData ends it. */
    @Test
    public void dataOptOutIsKeptAcrossStarts() {
        harness = Harness.started();
        assertTrue(FuseSDK.dataEnabled());
        FuseSDK.disableData();
        assertFalse(FuseSDK.dataEnabled());
        assertEquals(set("1"), sent(ActionType.REGISTER_OPT_OUT, 1, "opt_out"));
        // The second harness starts the SDK again, so the opt-out can only come from what the
        // first start stored.
        harness.stop();
        harness = Harness.started();
        assertFalse(FuseSDK.dataEnabled());
        Map<String, String> start = harness.server.requests(ActionType.SESSION_START.value()).get(0).params;
        assertEquals("1", start.get("opt_out"));
        assertNull("no device data while opted out", start.get("device_model"));
        FuseSDK.enableData();
        assertTrue(FuseSDK.dataEnabled());
        // The new harness's server holds only this opt-out request, now 0.
        assertEquals(set("0"), sent(ActionType.REGISTER_OPT_OUT, 1, "opt_out"));
    }

    /** Level and currencies 1-4 are registered; the play number rises across starts. */
    @Test
    public void gameProgressIsRegistered() {
        // core is static, and it is cleared here so the call below finds no SDK set up, whatever
        // ran before.
        FuseSDK.core = null;
        assertFalse("nothing to register with before init", FuseSDK.registerCurrency(1, 100));
        harness = Harness.started();
        assertEquals(1, FuseSDK.gamesPlayed());
        FuseSDK.registerLevel(12);
        // Currency types 0 and 5 sit just outside 1-4 and are refused; the level goes out as
        // resource type 0.
        assertFalse(FuseSDK.registerCurrency(0, 9));
        assertFalse(FuseSDK.registerCurrency(5, 9));
        assertTrue(FuseSDK.registerCurrency(1, 100));
        assertTrue(FuseSDK.registerCurrency(4, 40));
        assertEquals(set("0/12", "1/100", "4/40"), sent(ActionType.REGISTER_RESOURCE, 3, "type", "value"));
        // The play count persists across starts, so it is 1 at the first start and 2 at the
        // second.
        harness.stop();
        harness = Harness.started();
        assertEquals(2, FuseSDK.gamesPlayed());
    }

    /** utcTimeFromServer gives the server's clock. */
    @Test
    public void serverTimeIsReported() {
        harness = Harness.started();
        FuseSDK.utcTimeFromServer();
        Date time = (Date) harness.await("timeUpdated")[0];
        assertEquals(1, harness.server.requests(ActionType.GET_SERVER_TIME.value()).size());
        // The server's time must be within 5000 ms of the local clock, in either direction.
        assertTrue(time + " is not now", Math.abs(time.getTime() - System.currentTimeMillis()) < 5000);
    }
}
