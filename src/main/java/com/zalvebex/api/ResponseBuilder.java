/*
 * Collects what the parser components read from one answer. Scalar fields are package-private so
 * Response's constructor can read them directly. Maps and lists that go straight to the Response
 * are created on their first value, so each stays null unless something arrived for it.
 * createResponse ends the build by attaching each zone's reward and offers and turning the
 * collected lists into arrays.
 */
package com.zalvebex.api;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.data.APIVersion;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.Message;
import com.zalvebex.data.Offer;
import com.zalvebex.data.Reward;
import com.zalvebex.data.VerifiedPurchase;
import com.zalvebex.login.Account;
import com.zalvebex.login.FriendActionError;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects what the parser components read from one answer. Rewards and offers are kept by zone
 * id and put on their AdZone when the Response is made, whatever order the components ran in.
 */
public class ResponseBuilder {
    String sessionID;
    String welcomeMessage;
    APIVersion latestVersion;
    Boolean disableAutoload;
    Integer autoFetchAdsDelay;
    Integer globalProviderTimeout;
    AdZone[] adZones;
    AdAdapterConfig[] adAdapterConfigs;
    AdAdapterParameters[] adAdapterParameters;
    Message[] messages;
    HashMap<String, String> gameConfig;
    /**
     * -1 is the "no time in the answer" value that Response passes on.
     */
    long serverTime = -1;
    HashMap<String, String> dnsEntries;
    ActionType[] rtaActions;
    HashMap<Integer, Boolean> actions;
    Float serverResponseTime;
    Integer vastExpiryDays;
    VerifiedPurchase.VerificationResponse purchaseVerification;
    HashMap<String, String> gameData;
    HashMap<ActionType, FuseError> errors;
    ArrayList<Player> friends;
    ArrayList<FriendActionError> friendActionErrors;
    Account userAccount;

    /**
     * Collected in arrival order and turned into arrays by createResponse only when not empty, so
     * the matching Response fields stay null otherwise.
     */
    private final ArrayList<AdZone> mZones = new ArrayList<>();
    private final ArrayList<AdAdapterConfig> mConfigs = new ArrayList<>();
    private final ArrayList<AdAdapterParameters> mParameters = new ArrayList<>();
    private final ArrayList<Message> mMessages = new ArrayList<>();
    /**
     * One reward per zone id; a second reward for the same id replaces the first.
     */
    private final HashMap<Integer, Reward> mRewards = new HashMap<>();
    /**
     * One offer of each kind per zone id; a later offer of the same kind replaces the earlier one.
     */
    private final HashMap<Integer, Offer> mIAPOffers = new HashMap<>();
    private final HashMap<Integer, Offer> mVirtualGoodsOffers = new HashMap<>();

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = new APIVersion(latestVersion);
    }

    public void setDisableAutoLoad(boolean disableAutoload) {
        this.disableAutoload = disableAutoload;
    }

    /**
     * Milliseconds, as the parameter name states.
     */
    public void setAutoFetchAdsDelay(int delayMs) {
        this.autoFetchAdsDelay = delayMs;
    }

    public void setGlobalProviderTimeout(int timeout) {
        this.globalProviderTimeout = timeout;
    }

    public void addAdZone(@NonNull AdZone zone) {
        mZones.add(zone);
    }

    public void setZoneReward(int zoneId, @NonNull Reward reward) {
        mRewards.put(zoneId, reward);
    }

    /**
     * Kept as the zone's IAP offer or its virtual goods offer, by the offer's kind.
     */
    public void addZoneOffer(int zoneId, @NonNull Offer offer) {
        (offer.isIAP ? mIAPOffers : mVirtualGoodsOffers).put(zoneId, offer);
    }

    public void addAdAdapterConfig(@NonNull AdAdapterConfig config) {
        mConfigs.add(config);
    }

    public void addAdAdapterParameters(@NonNull AdAdapterParameters parameters) {
        mParameters.add(parameters);
    }

    public void addMessage(@NonNull Message message) {
        mMessages.add(message);
    }

    public void addGameConfigValue(@NonNull String key, @NonNull String value) {
        // The map is created lazily, so gameConfig stays null until the first key arrives; a
        // repeated key keeps the last value.
        if (gameConfig == null) gameConfig = new HashMap<>();
        gameConfig.put(key, value);
    }

    public void setServerTime(long serverTimeSeconds) {
        this.serverTime = serverTimeSeconds;
    }

    public void addDNSEntry(@NonNull String name, @NonNull String value) {
        // Same lazy pattern: null until the first entry, last value wins for a repeated name.
        if (dnsEntries == null) dnsEntries = new HashMap<>();
        dnsEntries.put(name, value);
    }

    /**
     * Ids that no action has are left out.
     */
    public void setRTAActions(@NonNull int[] actionIds) {
        // For example, ids {4, 999, 12} give [GET_AD, AD_DISPLAYED]; an empty input gives an empty
        // array, not null, and each call replaces the previous result.
        ArrayList<ActionType> types = new ArrayList<>();
        for (int id : actionIds) {
            ActionType type = ActionType.fromValue(id);
            if (type != null) types.add(type);
        }
        rtaActions = types.toArray(new ActionType[0]);
    }

    public void addAction(int actionId, boolean enabled) {
        // Keyed by the raw id, with no check against ActionType; a repeated id keeps the last
        // flag.
        if (actions == null) actions = new HashMap<>();
        actions.put(actionId, enabled);
    }

    public void setServerResponseTime(float seconds) {
        this.serverResponseTime = seconds;
    }

    public void setVastExpiryDays(int days) {
        this.vastExpiryDays = days;
    }

    public void setPurchaseVerification(@NonNull VerifiedPurchase.VerificationResponse verification) {
        this.purchaseVerification = verification;
    }

    /**
     * An answer with game data but no entries gives an empty map.
     */
    public void addGameData(@NonNull String key, @NonNull String value) {
        // Ensures the map exists before the put, which would otherwise fail on the first entry.
        setHasGameData();
        gameData.put(key, value);
    }

    public void setHasGameData() {
        if (gameData == null) gameData = new HashMap<>();
    }

    public void addError(@NonNull ActionType actionType, @NonNull FuseError error) {
        if (errors == null) errors = new HashMap<>();
        // One error per action type; a later error for the same type replaces the earlier one.
        errors.put(actionType, error);
    }

    /**
     * An answer with a friends list but no friends gives an empty list.
     */
    public void addFriend(@NonNull Player friend) {
        // Ensures the list exists before adding, as addGameData does for its map.
        setHasFriendsList();
        friends.add(friend);
    }

    public void setHasFriendsList() {
        if (friends == null) friends = new ArrayList<>();
    }

    public void addFriendActionError(String fuseId, String actionId, @NonNull FuseError error) {
        // Every call appends, so the same friend and action can appear more than once.
        if (friendActionErrors == null) friendActionErrors = new ArrayList<>();
        friendActionErrors.add(new FriendActionError(fuseId, actionId, error));
    }

    public void addAccount(@NonNull Account account) {
        // Only one account is kept; a later call replaces the earlier one.
        this.userAccount = account;
    }

    @NonNull
    public Response createResponse() {
        // Linking waits until here because rewards and offers may be read before or after their
        // zone. For example, zone 3 with a reward and an IAP offer for id 3 gets both, and a null
        // virtual goods offer. A zone with no entries gets null in all three, replacing anything
        // it held.
        if (!mZones.isEmpty()) {
            for (AdZone zone : mZones) {
                zone.rewardedObject = mRewards.get(zone.id);
                zone.IAPOfferObject = mIAPOffers.get(zone.id);
                zone.virtualGoodsOfferObject = mVirtualGoodsOffers.get(zone.id);
            }
            adZones = mZones.toArray(new AdZone[0]);
        }
        if (!mConfigs.isEmpty()) adAdapterConfigs = mConfigs.toArray(new AdAdapterConfig[0]);
        if (!mParameters.isEmpty()) adAdapterParameters = mParameters.toArray(new AdAdapterParameters[0]);
        // Always built, so Response.messages is an empty array rather than null when there are
        // none.
        messages = mMessages.toArray(new Message[0]);
        return new Response(this);
    }
}
