/*
 * Runs a ResponseParser, fitted with every parser component, over hand-written server answers and
 * checks the Response it builds. The one full answer, ANSWER, has one element per component, so a
 * single parse checks how each component maps attributes, text and children onto Response fields.
 * The second test shows what a reported error does and what fields hold when their part is absent.
 * The third shows that XML that does not parse surfaces as ResponseParsingException.
 */
package com.zalvebex.api;

import static org.junit.Assert.*;

import com.zalvebex.FuseError;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.api.parser.components.*;
import com.zalvebex.data.*;
import com.zalvebex.login.AccountType;
import com.zalvebex.login.FriendActionError;
import com.zalvebex.player.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

/** The parser components, run together as FuseCore registers them. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * Shared body of both messages in ANSWER; only the first one also gets a title.
     */
    private static final String MESSAGE = "<id>1</id><body>B</body><cancel_title>C</cancel_title><action>A</action>"
            + "<action_title>AT</action_title><ok_title>OK</ok_title><sticky>1</sticky><show_on_view>2</show_on_view>"
            + "<is_url>1</is_url><mandatory>0</mandatory><upgrade>1</upgrade><max_views>3</max_views>";
    /**
     * Values here are chosen so that each expected field below can be traced to exactly one
     * attribute or text node, including padded text, escaped text and encoded="1" scripts.
     */
    private static final String ANSWER = "<xml t=\"0.25\" fetch_delay=\"2000\"><session id=\"S-1\"/>"
            + "<bootstrap><api><welcome>Hi</welcome><latest>2.7.0</latest></api></bootstrap>"
            + "<utc_time>1765600000</utc_time><vast expiry_days=\"7\"/><game_config><v k=\"level_cap\">50</v></game_config>"
            + "<messages><message><title>T</title>" + MESSAGE + "</message><message>" + MESSAGE + "</message></messages>"
            + "<zones><zone id=\"4\" name=\"Default\" w=\"1,2\" freq=\"3\" enabled=\"1\">"
            + "<reward item=\"Coins\" item_id=\"7\" amount=\"50\"><preroll> Watch? </preroll><postroll>Earned</postroll>"
            + "<preroll_script encoded=\"1\">PHA+cHJlPC9wPg==</preroll_script><postroll_script>&lt;i&gt;</postroll_script></reward>"
            + "<iap_offer id=\"3\" content_id=\"30\" product_id=\"gems_100\" price=\"0.99\" item=\"Gems\" amount=\"100\"/>"
            + "<vg_offer id=\"5\" content_id=\"40\" currency=\"1\" price=\"50\" item=\"Sword\" amount=\"1\"/></zone>"
            + "<zone id=\"6\" name=\"plain\" w=\"3\" freq=\"0\" enabled=\"0\"/></zones>"
            + "<ad_providers global_to=\"10000\" disable_autoload=\"1\"><p id=\"1\" class=\"Net\" enabled=\"1\" fusead=\"1\""
            + " rewarded=\"1\" video=\"0\" ad_type=\"2\" showad_to=\"5001\" checkad_to=\"5002\" default_to=\"5003\" timeout=\"5004\">"
            + "<ids><id name=\"app\"> X1 </id></ids></p></ad_providers>"
            + "<ads><ad t=\"1\" mraid=\"1\" ttl_s=\"600\" asset_id=\"11\"><script encoded=\"1\">PGI+YWQ8L2I+</script>"
            + "<click_url>http://example.com/landing</click_url><beacons><beacon type=\"impression\"> http://b/1 </beacon></beacons></ad></ads>"
            + "<actions rta=\"1,4\"><a id=\"23\" enabled=\"0\"/><a id=\"24\" enabled=\"1\"/></actions>"
            + "<dns><d name=\"ads\" value=\"http://h/moved/ads\"/></dns>"
            + "<account_registered account=\"bob\" fuse_id=\"F-1\" type=\"2\" error=\"0\"/>"
            + "<friends error=\"0\"><friend fuse_id=\"F-2\" alias=\"Bob\" type=\"5\" account_id=\"bob\" level=\"3\" pending=\"1\"/></friends>"
            + "<friend_action fuse_id=\"F-4\" action_id=\"40\"/><friend_action fuse_id=\"F-2\" action_id=\"41\" error=\"6\"/><friend_action fuse_id=\"F-3\" action_id=\"42\" error=\"0\"/>"
            + "<game_data fuse_id=\"F-1\"><d k=\"hp\">10</d></game_data>"
            + "<purchase verified=\"1\" transaction_id=\"o-1\" original_transaction_id=\"o-0\"/></xml>";

    private ResponseParser parser;

    @Before
    public void setUp() throws Exception {
        // setUp builds a new parser before each test, so no state carries over from one parse to
        // the next.
        parser = new ResponseParser(DocumentBuilderFactory.newInstance().newDocumentBuilder(), ResponseBuilder::new);
        // One XPath instance is passed to every component.
        XPath xPath = XPathFactory.newInstance().newXPath();
        // A part of the answer whose component is missing from this array would not be read, so
        // every field asserted below needs its parser here.
        parser.addComponents(new ResponseParser.Component[] {
                new AccountParser(xPath), new AdAdapterParametersParser(xPath), new AdProviderParser(xPath),
                new APIParser(xPath), new GameConfigParser(xPath), new MessagesParser(xPath), new GameDataParser(xPath),
                new FriendActionParser(xPath), new FriendsParser(xPath), new RegisterIapParser(xPath),
                new OffersParser(xPath), new RewardParser(xPath), new SessionIDParser(xPath), new UTCTimeParser(xPath),
                new ZoneConfigParser(xPath), new ActionsConfigParser(xPath), new RootAttributesParser(xPath),
                new DNSParser(xPath), new VastConfigParser(xPath)});
    }

    /** Every part of an answer is read into its Response field. */
    @Test
    public void everyPartOfAnAnswerIsRead() throws Exception {
        Response r = parser.parseResponse(ANSWER);

        // A delta of 0 works because 0.25 is exactly representable as a float.
        assertEquals(0.25f, r.serverResponseTime, 0f);
        assertEquals(2000, (int) r.autoFetchAdsDelay);
        assertEquals("S-1", r.sessionID);
        assertEquals("Hi", r.welcomeMessage);
        assertEquals(new APIVersion("2.7.0"), r.latestVersion);
        assertEquals(1765600000L, r.serverTime);
        assertEquals(7, (int) r.vastExpiryDays);
        assertEquals(Collections.singletonMap("level_cap", "50"), r.gameConfig);
        // The second message has no title element, so only one Message is expected even though
        // ANSWER holds two.
        assertArrayEquals("the message without a title is dropped",
                new Message[] {new Message(1, true, 2, true, false, true, 3, "T", "B", "C", "A", "AT", "OK")}, r.messages);

        // The XML says name="Default" but the expected zone is named "default", so the test
        // requires the name to be lowercased; w="1,2" becomes {1, 2} and enabled="1" becomes true.
        AdZone zone = new AdZone(4, "default", new int[] {1, 2}, 3, true);
        // Padding is trimmed (" Watch? " becomes "Watch?"), the encoded="1" script must come out
        // decoded, and the escaped postroll_script text must come out as the literal "<i>".
        zone.rewardedObject = new Reward("Watch?", "Earned", "<p>pre</p>", "<i>", "Coins", 7, 50);
        // The IAP offer is expected with true, its product id and currency 0; the virtual-goods
        // offer below with false, no product id and currency 1 from its currency attribute.
        zone.IAPOfferObject = new Offer(3, 30, true, "gems_100", 0, 0.99f, "Gems", 100);
        zone.virtualGoodsOfferObject = new Offer(5, 40, false, null, 1, 50f, "Sword", 1);
        assertArrayEquals(new AdZone[] {zone, new AdZone(6, "plain", new int[] {3}, 0, false)}, r.adZones);

        assertEquals(10000, (int) r.globalProviderTimeout);
        assertTrue(r.disableAutoload);
        AdAdapterConfig p = r.adAdapterConfigs[0];
        // showad_to, checkad_to, default_to and timeout map in that order to showAdTimeout,
        // preloadAdTimeout, otherLoadingTimeout and timeout. The id " X1 " is trimmed to X1.
        assertEquals("1 Net true true true false 2 5001 5002 5003 5004 {app=X1}",
                p.id + " " + p.className + " " + p.isEnabled + " " + p.isFuseAd + " " + p.isRewarded + " " + p.isVideo + " "
                        + p.mediaType + " " + p.showAdTimeout + " " + p.preloadAdTimeout + " " + p.otherLoadingTimeout
                        + " " + p.timeout + " " + p.providerIds);
        // The ad's t attribute becomes id. Its other attributes and child texts are collected into
        // values by name, with the encoded script decoded.
        AdAdapterParameters ad = r.adAdapterParameters[0];
        assertEquals(1, ad.id);
        assertEquals("<b>ad</b>", ad.values.get("script"));
        assertEquals("http://example.com/landing", ad.values.get("click_url"));
        assertEquals("600", ad.values.get("ttl_s"));
        assertEquals("11", ad.values.get("asset_id"));
        // The beacon's type becomes the key, and its padded URL is trimmed.
        assertEquals(Collections.singletonMap("impression", "http://b/1"), ad.beacons);

        // rta="1,4" must give these two action types in the listed order.
        assertArrayEquals(new ActionType[] {ActionType.SESSION_START, ActionType.GET_AD}, r.rtaActions);
        // Each a element's id maps to its enabled flag, so enabled="0" gives false.
        assertEquals(Map.of(23, false, 24, true), r.actions);
        assertEquals(Collections.singletonMap("ads", "http://h/moved/ads"), r.dnsEntries);
        // type="2" must read as FUSE_FACEBOOK and error="0" as NONE.
        assertEquals("bob F-1 FUSE_FACEBOOK NONE", r.userAccount.accountId + " " + r.userAccount.fuseId + " "
                + r.userAccount.accountType + " " + r.userAccount.errorCode);
        // The friend's type="5" must read as FUSE_USER, and pending="1" as true.
        assertEquals(Collections.singletonList(new Player("F-2", "Bob", AccountType.FUSE_USER, "bob", 3, true)), r.friends);
        // Of the three friend_action elements, F-4 has no error attribute and F-3 has error 0, so
        // only F-2's error 6 is kept. Its action id stays the string "41".
        assertEquals("only errors are kept",
                Collections.singletonList(new FriendActionError("F-2", "41", FuseError.INVALID_REQUEST)), r.friendActionErrors);
        assertEquals(Collections.singletonMap("hp", "10"), r.gameData);
        assertEquals("1 o-1 o-0", r.purchaseVerification.verified + " " + r.purchaseVerification.transactionId
                + " " + r.purchaseVerification.originalTransactionId);
        // errors stays null because no element in ANSWER carries a nonzero error that the parser
        // records in this map.
        assertNull(r.errors);
    }

    /** A friends error is kept for GET_FRIENDS_LIST with no list; parts not sent stay unset. */
    @Test
    public void aFriendsErrorGivesNoListAndAbsentPartsStayUnset() throws Exception {
        // The friends element has error 6 and still holds a friend child, so the test shows that
        // an error wins over any listed friends.
        Response r = parser.parseResponse("<xml><friends error=\"6\"><friend fuse_id=\"F-2\"/></friends></xml>");

        assertEquals(Collections.singletonMap(ActionType.GET_FRIENDS_LIST, FuseError.INVALID_REQUEST), r.errors);
        assertNull(r.friends);
        assertNull(r.sessionID);
        // When utc_time is absent, serverTime holds -1.
        assertEquals(-1, r.serverTime);
        // When messages are absent, the field is an empty array rather than null, unlike adZones
        // on the next line.
        assertEquals(0, r.messages.length);
        assertNull(r.adZones);
    }

    /** A malformed document throws. */
    @Test(expected = ResponseParser.ResponseParsingException.class)
    public void aMalformedDocumentThrows() throws Exception {
        // The session element is never closed, so the document cannot be parsed.
        parser.parseResponse("<xml><session id=\"S-1\"></xml>");
    }
}
