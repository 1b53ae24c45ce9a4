/*
 * Turns each call into one Action of a fixed ActionType, fills in named fields, and passes it to
 * the inherited send along with an optional listener. Fields that several calls share come from
 * private helpers that build on each other. adapterAction sets adapter_id and zone_id,
 * displayAction adds offset and time, and offerAction adds offer_id and content_id. putWindow adds
 * the screen geometry and the wifi flag, and accountAction starts each account or friend call with
 * account_id and type. The class keeps no state of its own, so what a request holds depends only
 * on the arguments of the call that built it.
 */
package com.zalvebex.api;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mopub.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One method per call the SDK makes to its server. Each sends its action with the values given,
 * and tells the listener, when there is one, the outcome on the main thread.
 */
public class API extends APIBase {

    /**
     * All five collaborators go straight to APIBase, and no field is kept here, so every method
     * below relies on the inherited send for queueing and for reporting back.
     */
    public API(@NonNull Context context, @NonNull RequestQueue requestQueue,
               @NonNull RequestBuilder requestBuilder, @NonNull Handler handler,
               @NonNull ActionBlocker actionBlocker) {
        super(context, requestQueue, requestBuilder, handler, actionBlocker);
    }

    // region session

    public void startSession(String deviceBuildUser, String deviceModel, String deviceSDKLevel,
                             String deviceHardwareName, String localeCountry, String localeLanguage,
                             int orientation, String timezone, String timezoneOffset,
                             int windowHeight, int windowWidth, int windowTop, int windowBottom,
                             boolean isConnectedToWifi, boolean offersInstalled, boolean offersTrack,
                             Double latitude, Double longitude, Double locationAccuracy, double scaleFactor,
                             boolean optOut, String carrier, String gameBundleId, String deviceId,
                             String distributionId) {
        // latitude, longitude and locationAccuracy are boxed Doubles here, unlike the primitive
        // doubles of resumeSession, so they may be null; they are put as given. The window fields
        // and the wifi flag are added afterwards by putWindow.
        Action action = new Action(ActionType.SESSION_START)
                .put("device_user", deviceBuildUser)
                .put("device_model", deviceModel)
                .put("sdk_level", deviceSDKLevel)
                .put("hardware", deviceHardwareName)
                .put("country", localeCountry)
                .put("language", localeLanguage)
                .put("orientation", orientation)
                .put("tz", timezone)
                .put("tz_offset", timezoneOffset)
                .put("offers_installed", offersInstalled)
                .put("offers_track", offersTrack)
                .put("lat", latitude)
                .put("lon", longitude)
                .put("accuracy", locationAccuracy)
                .put("scale", scaleFactor)
                .put("opt_out", optOut)
                .put("carrier", carrier)
                .put("bundle_id", gameBundleId)
                .put("android_id", deviceId)
                .put("distribution_id", distributionId);
        // putWindow writes the same five keys (height, width, top, bottom, wifi) that getAds and
        // requestAdBodies send, so the server reads screen data the same way from all three
        // actions.
        putWindow(action, windowHeight, windowWidth, windowTop, windowBottom, isConnectedToWifi);
        // The listener is null, so the caller of startSession gets no outcome callback, unlike
        // every other call in this class, which forwards its listener.
        send(action, null);
    }

    /**
     * The wifi flag goes under "wifi" without putWindow because no window sizes are sent on
     * resume. adapterIdsRequiringContent travels as one string under "adapter_ids", and its format
     * is whatever the caller built.
     */
    public void resumeSession(boolean isConnectedToWifi, double latitude, double longitude, float accuracy,
                              String adapterIdsRequiringContent, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.SESSION_RESUME)
                .put("wifi", isConnectedToWifi)
                .put("lat", latitude)
                .put("lon", longitude)
                .put("accuracy", accuracy)
                .put("adapter_ids", adapterIdsRequiringContent), listener);
    }

    public void suspendSession(@Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.SESSION_SUSPEND), listener);
    }

    public void updateServerUTCTime(@Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.GET_SERVER_TIME), listener);
    }

    /**
     * actionId names the earlier action being timed. requestDuration is a long and serverTime a
     * float, each sent as given, with no unit conversion here.
     */
    public void reportResponseTime(int actionId, long requestDuration, float serverTime,
                                   @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REPORT_RESPONSE_TIME)
                .put("action_id", actionId)
                .put("duration", requestDuration)
                .put("server_time", serverTime), listener);
    }

    // endregion

    // region ad content

    public void getAds(String zoneName, String adapterIdsRequiringContent, int orientation, String timezone,
                       String timezoneOffset, int windowHeight, int windowWidth, int windowTop, int windowBottom,
                       boolean isConnectedToWifi, @Nullable Action.ActionListener<?> listener) {
        // Same payload as requestAdBodies plus "zone" and "adapter_ids". This one asks about a
        // single zone, while requestAdBodies carries no zone at all.
        Action action = new Action(ActionType.GET_AD)
                .put("zone", zoneName)
                .put("adapter_ids", adapterIdsRequiringContent)
                .put("orientation", orientation)
                .put("tz", timezone)
                .put("tz_offset", timezoneOffset);
        putWindow(action, windowHeight, windowWidth, windowTop, windowBottom, isConnectedToWifi);
        send(action, listener);
    }

    /**
     * Carries only orientation, timezone and window data, so nothing ties the request to a zone or
     * to adapters.
     */
    public void requestAdBodies(int orientation, String timezone, String timezoneOffset, int windowHeight,
                                int windowWidth, int windowTop, int windowBottom, boolean isConnectedToWifi,
                                @Nullable Action.ActionListener<?> listener) {
        Action action = new Action(ActionType.GET_AD_BODIES)
                .put("orientation", orientation)
                .put("tz", timezone)
                .put("tz_offset", timezoneOffset);
        putWindow(action, windowHeight, windowWidth, windowTop, windowBottom, isConnectedToWifi);
        send(action, listener);
    }

    /**
     * The Action returned by the chained put calls is dropped, so this helper only works because
     * put adds each field to the action it is called on. For example, a 1080x1920 window with top
     * 0, bottom 1920 and wifi on adds exactly those five values to the caller's action.
     */
    private static void putWindow(Action action, int height, int width, int top, int bottom, boolean wifi) {
        action.put("height", height).put("width", width).put("top", top).put("bottom", bottom).put("wifi", wifi);
    }

    // endregion

    // region ad loading reports

    public void adapterLoadRequested(int adapterId, int zoneId, int startTime, @Nullable Action.ActionListener<?> listener) {
        // startTime is an int and is sent under "time". The success, fail and not-ready reports
        // that follow send an int "duration" instead.
        send(adapterAction(ActionType.ADAPTER_LOAD_REQUESTED, adapterId, zoneId).put("time", startTime), listener);
    }

    public void adapterLoadSuccess(int adapterId, int zoneId, int duration, @Nullable Action.ActionListener<?> listener) {
        send(adapterAction(ActionType.ADAPTER_LOAD_SUCCESS, adapterId, zoneId).put("duration", duration), listener);
    }

    /**
     * error is a plain int code. AdapterLoadError.id holds such codes, so PROVIDER_NO_FILL would
     * go out as 0 and INVALID_PARAMETERS as 4.
     */
    public void adapterLoadFail(int adapterId, int zoneId, int duration, int error, @Nullable Action.ActionListener<?> listener) {
        send(adapterAction(ActionType.ADAPTER_LOAD_FAIL, adapterId, zoneId).put("duration", duration).put("error", error), listener);
    }

    public void adapterNotReadyToLoad(int adapterId, int zoneId, int duration, @Nullable Action.ActionListener<?> listener) {
        send(adapterAction(ActionType.ADAPTER_NOT_READY_TO_LOAD, adapterId, zoneId).put("duration", duration), listener);
    }

    /**
     * Zone-level reports carry zone_id but no adapter_id, and their duration is a long, unlike the
     * int durations of the adapter load reports above.
     */
    public void checkAdSuccess(int zoneId, long duration, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.CHECK_AD_SUCCESS).put("zone_id", zoneId).put("duration", duration), listener);
    }

    public void checkAdFail(int zoneId, long duration, int error, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.CHECK_AD_FAIL).put("zone_id", zoneId).put("duration", duration).put("error", error), listener);
    }

    /**
     * Only adapter_id is sent. Expiry is reported per adapter, without a zone.
     */
    public void contentExpired(int adapterId, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.CONTENT_EXPIRED).put("adapter_id", adapterId), listener);
    }

    /**
     * Base of every adapter load report and, through displayAction, of every display and offer
     * report. Each action built from it therefore carries adapter_id and zone_id first.
     */
    private static Action adapterAction(ActionType type, int adapterId, int zoneId) {
        return new Action(type).put("adapter_id", adapterId).put("zone_id", zoneId);
    }

    // endregion

    // region ad display reports

    public void adDisplayed(int adapterId, int zoneId, long offset, Integer offerId, Integer assetId,
                            Integer campaignId, long time, @Nullable Action.ActionListener<?> listener) {
        // offerId, assetId and campaignId are boxed Integers, so a caller can pass null for any of
        // them; put receives them unchanged.
        send(displayAction(ActionType.AD_DISPLAYED, adapterId, zoneId, offset, time)
                .put("offer_id", offerId).put("asset_id", assetId).put("campaign_id", campaignId), listener);
    }

    public void adDisplayFailed(int adapterId, int zoneId, long offset, int error, long time,
                                @Nullable Action.ActionListener<?> listener) {
        send(displayAction(ActionType.AD_DISPLAY_FAILED, adapterId, zoneId, offset, time).put("error", error), listener);
    }

    /**
     * Unlike adDisplayed, a click report carries asset and campaign ids but no offer_id.
     */
    public void adClicked(int adapterId, int zoneId, long offset, Integer assetId, Integer campaignId, long time,
                          @Nullable Action.ActionListener<?> listener) {
        send(displayAction(ActionType.AD_CLICKED, adapterId, zoneId, offset, time)
                .put("asset_id", assetId).put("campaign_id", campaignId), listener);
    }

    public void adCompleted(int adapterId, int zoneId, long offset, long time, @Nullable Action.ActionListener<?> listener) {
        send(displayAction(ActionType.AD_COMPLETED, adapterId, zoneId, offset, time), listener);
    }

    public void adSkipped(int adapterId, int zoneId, long offset, long time, @Nullable Action.ActionListener<?> listener) {
        send(displayAction(ActionType.AD_SKIPPED, adapterId, zoneId, offset, time), listener);
    }

    public void adClosed(int adapterId, int zoneId, long offset, long time, @Nullable Action.ActionListener<?> listener) {
        send(displayAction(ActionType.AD_CLOSED, adapterId, zoneId, offset, time), listener);
    }

    public void rewardAccepted(int adapterId, int zoneId, long offset, long time, @Nullable Action.ActionListener<?> listener) {
        send(displayAction(ActionType.REWARD_ACCEPTED, adapterId, zoneId, offset, time), listener);
    }

    public void rewardDeclined(int adapterId, int zoneId, long offset, long time, @Nullable Action.ActionListener<?> listener) {
        send(displayAction(ActionType.REWARD_DECLINED, adapterId, zoneId, offset, time), listener);
    }

    /**
     * Adds the user who earned the reward and the item and amount granted, on top of the standard
     * adapter, zone, offset and time fields.
     */
    public void rewardEarned(int adapterId, int zoneId, long offset, String rewardedUserId, int rewardItemId,
                             int rewardAmount, long time, @Nullable Action.ActionListener<?> listener) {
        send(displayAction(ActionType.REWARD_EARNED, adapterId, zoneId, offset, time)
                .put("user_id", rewardedUserId).put("item_id", rewardItemId).put("amount", rewardAmount), listener);
    }

    /**
     * The three offer reports share one shape through offerAction and differ only in their
     * ActionType. Here offerId and contentId are primitive ints, so neither can be null.
     */
    public void offerViewed(int adapterId, int zoneId, int offerId, int contentId, long offset, long time,
                            @Nullable Action.ActionListener<?> listener) {
        send(offerAction(ActionType.OFFER_VIEWED, adapterId, zoneId, offerId, contentId, offset, time), listener);
    }

    public void offerAccepted(int adapterId, int zoneId, int offerId, int contentId, long offset, long time,
                              @Nullable Action.ActionListener<?> listener) {
        send(offerAction(ActionType.OFFER_ACCEPTED, adapterId, zoneId, offerId, contentId, offset, time), listener);
    }

    public void offerRejected(int adapterId, int zoneId, int offerId, int contentId, long offset, long time,
                              @Nullable Action.ActionListener<?> listener) {
        send(offerAction(ActionType.OFFER_REJECTED, adapterId, zoneId, offerId, contentId, offset, time), listener);
    }

    /**
     * The VAST reports are built straight from Action with adapter_id and time but no zone_id or
     * offset, so they skip adapterAction and displayAction.
     */
    public void vastProgress(int adapterId, int progress, long time, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.VAST_PROGRESS).put("adapter_id", adapterId).put("progress", progress).put("time", time), listener);
    }

    public void vastError(int adapterId, int error, long time, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.VAST_ERROR).put("adapter_id", adapterId).put("error", error).put("time", time), listener);
    }

    public void vastSkip(int adapterId, long time, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.VAST_SKIP).put("adapter_id", adapterId).put("time", time), listener);
    }

    public void vastReplay(int adapterId, long time, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.VAST_REPLAY).put("adapter_id", adapterId).put("time", time), listener);
    }

    /**
     * Example: displayAction(AD_CLOSED, 7, 3, 1500, t) gives adapter_id 7, zone_id 3, offset 1500
     * and time t. Every display report then adds its own fields after these four.
     */
    private static Action displayAction(ActionType type, int adapterId, int zoneId, long offset, long time) {
        return adapterAction(type, adapterId, zoneId).put("offset", offset).put("time", time);
    }

    /**
     * Example: offerAction(OFFER_VIEWED, 7, 3, 42, 9, 1500, t) gives the four displayAction fields
     * for adapter 7 and zone 3, then offer_id 42 and content_id 9.
     */
    private static Action offerAction(ActionType type, int adapterId, int zoneId, int offerId, int contentId,
                                      long offset, long time) {
        return displayAction(type, adapterId, zoneId, offset, time).put("offer_id", offerId).put("content_id", contentId);
    }

    // endregion

    // region analytics

    public void registerEvent(String name, @Nullable Action.ActionListener<?> listener) {
        // The three registerEvent overloads all send REGISTER_EVENT and differ only in the extra
        // fields. This one sends the name alone, the next adds param, value and a JSON "data"
        // object, and the third adds param, value, var_name and var_value.
        send(new Action(ActionType.REGISTER_EVENT).put("name", name), listener);
    }

    /**
     * data may be null and is handed to put as is. Whether a null field is kept or left out is up
     * to Action.
     */
    public void registerEvent(String name, String paramName, String paramValue, @Nullable JSONObject data,
                              @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_EVENT).put("name", name).put("param", paramName)
                .put("value", paramValue).put("data", data), listener);
    }

    public void registerEvent(String name, String paramName, String paramValue, String variableName,
                              String variableValue, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_EVENT).put("name", name).put("param", paramName)
                .put("value", paramValue).put("var_name", variableName).put("var_value", variableValue), listener);
    }

    /**
     * The two registerCustomEvent overloads write the same "value" key with either an int or a
     * String. Java picks the overload from the argument's compile-time type, so
     * registerCustomEvent(5, 10) sends a number and registerCustomEvent(5, "10") sends text.
     */
    public void registerCustomEvent(int id, int value, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_CUSTOM_EVENT).put("id", id).put("value", value), listener);
    }

    public void registerCustomEvent(int id, String value, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_CUSTOM_EVENT).put("id", id).put("value", value), listener);
    }

    /**
     * price is a float and currency a String. purchaseTime is a long, and playNumber goes under
     * "play", the same key reportFuseNotificationViewed uses.
     */
    public void registerInAppPurchase(String productId, String orderId, String developerPayload, int purchaseState,
                                      long purchaseTime, String purchaseToken, float price, String currency,
                                      int playNumber, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_IN_APP_PURCHASE)
                .put("product_id", productId)
                .put("order_id", orderId)
                .put("payload", developerPayload)
                .put("state", purchaseState)
                .put("purchase_time", purchaseTime)
                .put("token", purchaseToken)
                .put("price", price)
                .put("currency", currency)
                .put("play", playNumber), listener);
    }

    /**
     * Here "currency" is an int id, while registerInAppPurchase puts a String under the same key
     * name.
     */
    public void registerVirtualGoodsPurchase(int virtualGoodsId, int amount, int currencyId,
                                             @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_VIRTUAL_GOODS_PURCHASE)
                .put("item_id", virtualGoodsId).put("amount", amount).put("currency", currencyId), listener);
    }

    public void registerResource(int type, int value, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_RESOURCE).put("type", type).put("value", value), listener);
    }

    // endregion

    // region user info

    public void registerUserGender(int gender, @Nullable Action.ActionListener<?> listener) {
        // Each user-info call sends one field under its own ActionType. Gender, age, birthday,
        // consent and opt-out are reported separately, never combined in one action.
        send(new Action(ActionType.REGISTER_GENDER).put("gender", gender), listener);
    }

    public void registerUserAge(int age, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_AGE).put("age", age), listener);
    }

    public void registerUserBirthday(String birthday, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_BIRTHDAY).put("birthday", birthday), listener);
    }

    public void registerParentalConsent(boolean consent, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_PARENTAL_CONSENT).put("consent", consent), listener);
    }

    public void registerUserOptOut(boolean optOut, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_OPT_OUT).put("opt_out", optOut), listener);
    }

    // endregion

    // region accounts and friends

    public void registerLoginID(String accountId, int accountType, String alias, int gender, String accessToken,
                                @Nullable Action.ActionListener<?> listener) {
        // Starts from accountAction, then adds alias, gender and the access token under "token".
        send(accountAction(ActionType.REGISTER_LOGIN, accountId, accountType)
                .put("alias", alias).put("gender", gender).put("token", accessToken), listener);
    }

    public void getUpdatedFriendsList(String accountId, int accountType, @Nullable Action.ActionListener<?> listener) {
        send(accountAction(ActionType.GET_FRIENDS_LIST, accountId, accountType), listener);
    }

    public void addFriend(String accountId, int accountType, String friendId, @Nullable Action.ActionListener<?> listener) {
        send(accountAction(ActionType.ADD_FRIEND, accountId, accountType).put("friend_id", friendId), listener);
    }

    public void removeFriend(String accountId, int accountType, String friendId, @Nullable Action.ActionListener<?> listener) {
        send(accountAction(ActionType.REMOVE_FRIEND, accountId, accountType).put("friend_id", friendId), listener);
    }

    public void acceptFriend(String accountId, int accountType, String friendId, @Nullable Action.ActionListener<?> listener) {
        send(accountAction(ActionType.ACCEPT_FRIEND, accountId, accountType).put("friend_id", friendId), listener);
    }

    public void rejectFriend(String accountId, int accountType, String friendId, @Nullable Action.ActionListener<?> listener) {
        send(accountAction(ActionType.REJECT_FRIEND, accountId, accountType).put("friend_id", friendId), listener);
    }

    public void migrateFriends(String accountId, int accountType, String previousFuseId,
                               @Nullable Action.ActionListener<?> listener) {
        // The earlier id is sent under "fuse_id", next to the current account_id and type.
        send(accountAction(ActionType.MIGRATE_FRIENDS, accountId, accountType).put("fuse_id", previousFuseId), listener);
    }

    public void sendPushNotificationToFriend(String accountId, int accountType, String friendId, String message,
                                             @Nullable Action.ActionListener<?> listener) {
        send(accountAction(ActionType.PUSH_TO_FRIEND, accountId, accountType)
                .put("friend_id", friendId).put("message", message), listener);
    }

    public void sendPushNotificationToAllFriends(String accountId, int accountType, String message,
                                                 @Nullable Action.ActionListener<?> listener) {
        send(accountAction(ActionType.PUSH_TO_ALL_FRIENDS, accountId, accountType).put("message", message), listener);
    }

    public void getGameData(int requestId, String accountId, int accountType, boolean isFriend, String key,
                            String keys, @Nullable Action.ActionListener<?> listener) {
        // Both key and keys are always put, so a caller asking by a single key or by a list still
        // sends both fields, as given.
        send(accountAction(ActionType.GET_GAME_DATA, accountId, accountType).put("request_id", requestId)
                .put("is_friend", isFriend).put("key", key).put("keys", keys), listener);
    }

    public void sendGameData(int requestId, String accountId, int accountType, boolean isFriend, String key,
                             JSONArray data, @Nullable Action.ActionListener<?> listener) {
        // data is a JSONArray sent under "data". request_id lets the caller match the outcome
        // reported to its listener with this request.
        send(accountAction(ActionType.SET_GAME_DATA, accountId, accountType).put("request_id", requestId)
                .put("is_friend", isFriend).put("key", key).put("data", data), listener);
    }

    /**
     * Every account and friend action starts here. For example, accountAction(ADD_FRIEND, "a1", 2)
     * holds account_id "a1" and type 2 before "friend_id" is added.
     */
    private static Action accountAction(ActionType type, String accountId, int accountType) {
        return new Action(type).put("account_id", accountId).put("type", accountType);
    }

    // endregion

    // region notifications

    public void registerPushNotificationToken(String token, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.REGISTER_PUSH_TOKEN).put("token", token), listener);
    }

    public void reportPushNotificationClicked(String notificationId, String token,
                                              @Nullable Action.ActionListener<?> listener) {
        // Both the notification id and the push token are sent, so the click is reported together
        // with the token string the caller passes.
        send(new Action(ActionType.PUSH_NOTIFICATION_CLICKED).put("notification_id", notificationId)
                .put("token", token), listener);
    }

    public void reportFuseNotificationViewed(int messageId, int playNumber, @Nullable Action.ActionListener<?> listener) {
        // messageId is an int here, while reportPushNotificationClicked takes a String
        // notification id, so the two kinds of notification use different id types.
        send(new Action(ActionType.NOTIFICATION_VIEWED).put("message_id", messageId).put("play", playNumber), listener);
    }

    public void reportFuseNotificationClicked(int messageId, @Nullable Action.ActionListener<?> listener) {
        send(new Action(ActionType.NOTIFICATION_CLICKED).put("message_id", messageId), listener);
    }

    // endregion
}
