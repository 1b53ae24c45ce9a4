/*
 * Lists every server call with its numeric id and the Endpoint its request goes to. RequestBuilder
 * sends value() as the "a" parameter and picks the request URL from endpoint. fromValue maps ids
 * read from an answer back to types.
 */
package com.zalvebex.api;

import android.support.annotation.Nullable;

/**
 * One action per API call; value is the id the server uses for it (in blocked actions and in the
 * actions whose response time is reported).
 */
public enum ActionType {
    /**
     * Ids run from 1 to 55 in declaration order, each used once, so fromValue can match at most
     * one constant.
     */
    SESSION_START(1, Endpoint.SESSION),
    SESSION_RESUME(2, Endpoint.SESSION),
    SESSION_SUSPEND(3, Endpoint.SESSION),
    GET_AD(4, Endpoint.ADS),
    GET_AD_BODIES(5, Endpoint.ADS),
    ADAPTER_LOAD_REQUESTED(6, Endpoint.ADS),
    ADAPTER_LOAD_SUCCESS(7, Endpoint.ADS),
    ADAPTER_LOAD_FAIL(8, Endpoint.ADS),
    ADAPTER_NOT_READY_TO_LOAD(9, Endpoint.ADS),
    CHECK_AD_SUCCESS(10, Endpoint.ADS),
    CHECK_AD_FAIL(11, Endpoint.ADS),
    AD_DISPLAYED(12, Endpoint.ADS),
    AD_DISPLAY_FAILED(13, Endpoint.ADS),
    AD_CLICKED(14, Endpoint.ADS),
    AD_COMPLETED(15, Endpoint.ADS),
    AD_SKIPPED(16, Endpoint.ADS),
    AD_CLOSED(17, Endpoint.ADS),
    REWARD_ACCEPTED(18, Endpoint.ADS),
    REWARD_DECLINED(19, Endpoint.ADS),
    REWARD_EARNED(20, Endpoint.ADS),
    OFFER_VIEWED(21, Endpoint.ADS),
    OFFER_ACCEPTED(22, Endpoint.ADS),
    OFFER_REJECTED(23, Endpoint.ADS),
    VAST_PROGRESS(24, Endpoint.ADS),
    VAST_ERROR(25, Endpoint.ADS),
    VAST_SKIP(26, Endpoint.ADS),
    VAST_REPLAY(27, Endpoint.ADS),
    CONTENT_EXPIRED(28, Endpoint.ADS),
    REGISTER_EVENT(29, Endpoint.ANALYTICS),
    REGISTER_CUSTOM_EVENT(30, Endpoint.ANALYTICS),
    REGISTER_IN_APP_PURCHASE(31, Endpoint.ANALYTICS),
    REGISTER_VIRTUAL_GOODS_PURCHASE(32, Endpoint.ANALYTICS),
    REGISTER_RESOURCE(33, Endpoint.ANALYTICS),
    REGISTER_GENDER(34, Endpoint.ANALYTICS),
    REGISTER_AGE(35, Endpoint.ANALYTICS),
    REGISTER_BIRTHDAY(36, Endpoint.ANALYTICS),
    REGISTER_PARENTAL_CONSENT(37, Endpoint.ANALYTICS),
    REGISTER_OPT_OUT(38, Endpoint.ANALYTICS),
    REGISTER_LOGIN(39, Endpoint.SOCIAL),
    GET_FRIENDS_LIST(40, Endpoint.SOCIAL),
    ADD_FRIEND(41, Endpoint.SOCIAL),
    REMOVE_FRIEND(42, Endpoint.SOCIAL),
    ACCEPT_FRIEND(43, Endpoint.SOCIAL),
    REJECT_FRIEND(44, Endpoint.SOCIAL),
    MIGRATE_FRIENDS(45, Endpoint.SOCIAL),
    PUSH_TO_FRIEND(46, Endpoint.SOCIAL),
    PUSH_TO_ALL_FRIENDS(47, Endpoint.SOCIAL),
    GET_GAME_DATA(48, Endpoint.SOCIAL),
    SET_GAME_DATA(49, Endpoint.SOCIAL),
    /**
     * The id order does not follow endpoints: ids 50 to 53 and 55 go to SESSION even though they
     * come after the SOCIAL block.
     */
    REGISTER_PUSH_TOKEN(50, Endpoint.SESSION),
    PUSH_NOTIFICATION_CLICKED(51, Endpoint.SESSION),
    NOTIFICATION_VIEWED(52, Endpoint.SESSION),
    NOTIFICATION_CLICKED(53, Endpoint.SESSION),
    /**
     * The only id after the session group that goes to ANALYTICS.
     */
    REPORT_RESPONSE_TIME(54, Endpoint.ANALYTICS),
    GET_SERVER_TIME(55, Endpoint.SESSION);

    /**
     * Kept private and read through value(); the ordinal is not used, so reordering constants does
     * not change what the server receives.
     */
    private final int value;
    /**
     * Decides which URL in RequestBuilder's endpoint map the action is posted to.
     */
    public final Endpoint endpoint;

    ActionType(int value, Endpoint endpoint) {
        this.value = value;
        this.endpoint = endpoint;
    }

    public int value() {
        return value;
    }

    /**
     * The action with this id, or null for an id no action has.
     */
    @Nullable
    public static ActionType fromValue(int value) {
        // Linear scan over a fresh values() array. For example, 40 gives GET_FRIENDS_LIST, while 0
        // or 56 give null.
        for (ActionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
