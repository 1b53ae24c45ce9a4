/*
 * Holds what the parser read from one answer. Only code in this package can build one, through
 * ResponseBuilder.createResponse, and its fields take the builder's arrays and maps by reference
 * rather than as copies. requestActions and requestDuration are the only non-final fields;
 * ActionRequest fills them in after parsing.
 */
package com.zalvebex.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.data.APIVersion;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.Message;
import com.zalvebex.data.VerifiedPurchase;
import com.zalvebex.login.Account;
import com.zalvebex.login.FriendActionError;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One parsed answer of the server. A part the answer does not carry is null (serverTime -1,
 * messages empty).
 */
public class Response {
    /**
     * Read from the answer; holding it here does not change the id RequestBuilder sends.
     */
    @Nullable public final String sessionID;
    @Nullable public final String welcomeMessage;
    @Nullable public final APIVersion latestVersion;
    @Nullable public final Boolean disableAutoload;
    @Nullable public final Integer autoFetchAdsDelay;
    @Nullable public final Integer globalProviderTimeout;
    /**
     * Null when the answer had no zones, never an empty array; each zone already has its reward
     * and offers attached.
     */
    @Nullable public final AdZone[] adZones;
    @Nullable public final AdAdapterConfig[] adAdapterConfigs;
    @Nullable public final AdAdapterParameters[] adAdapterParameters;
    /**
     * Never null, because createResponse always builds this array, possibly with no elements.
     */
    @NonNull public final Message[] messages;
    @Nullable public final HashMap<String, String> gameConfig;
    /**
     * Seconds, as ResponseBuilder.setServerTime names it; -1 when the answer carried no time.
     */
    public final long serverTime;
    @Nullable public final HashMap<String, String> dnsEntries;
    @Nullable public final ActionType[] rtaActions;
    /**
     * Keyed by the raw id, so ids ActionType does not know are kept, unlike rtaActions, which
     * drops them.
     */
    @Nullable public final HashMap<Integer, Boolean> actions;
    /**
     * Seconds, as a float, as set by setServerResponseTime.
     */
    @Nullable public final Float serverResponseTime;
    @Nullable public final Integer vastExpiryDays;
    @Nullable public final VerifiedPurchase.VerificationResponse purchaseVerification;
    /**
     * Null means the answer had no game data; an empty map means it had game data with no entries.
     */
    @Nullable public final HashMap<String, String> gameData;
    @Nullable public final HashMap<ActionType, FuseError> errors;
    /**
     * Null when the answer had no friends list, and empty when the list had no friends.
     */
    @Nullable public final ArrayList<Player> friends;
    @Nullable public final ArrayList<FriendActionError> friendActionErrors;
    @Nullable public final Account userAccount;

    /** The actions the request carried, set once the answer has arrived. */
    @Nullable public ArrayList<Action> requestActions;
    /** Milliseconds from sending the request to its answer. */
    public long requestDuration;

    /**
     * Package-private, so only classes in this package can build a Response.
     */
    Response(ResponseBuilder b) {
        sessionID = b.sessionID;
        welcomeMessage = b.welcomeMessage;
        latestVersion = b.latestVersion;
        disableAutoload = b.disableAutoload;
        autoFetchAdsDelay = b.autoFetchAdsDelay;
        globalProviderTimeout = b.globalProviderTimeout;
        adZones = b.adZones;
        adAdapterConfigs = b.adAdapterConfigs;
        adAdapterParameters = b.adAdapterParameters;
        messages = b.messages;
        gameConfig = b.gameConfig;
        serverTime = b.serverTime;
        dnsEntries = b.dnsEntries;
        rtaActions = b.rtaActions;
        actions = b.actions;
        serverResponseTime = b.serverResponseTime;
        vastExpiryDays = b.vastExpiryDays;
        purchaseVerification = b.purchaseVerification;
        gameData = b.gameData;
        errors = b.errors;
        friends = b.friends;
        friendActionErrors = b.friendActionErrors;
        userAccount = b.userAccount;
    }
}
