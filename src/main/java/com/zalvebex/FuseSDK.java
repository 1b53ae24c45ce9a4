package com.zalvebex;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.data.VerifiedPurchase;
import com.zalvebex.fusesdk.BuildConfig;
import com.zalvebex.location.LocationService;
import com.zalvebex.log.FuseLog;
import com.zalvebex.login.Account;
import com.zalvebex.login.AccountType;
import com.zalvebex.player.Gender;
import com.zalvebex.player.Player;
import com.zalvebex.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 Primary entry point for the FUSE SDK.
 <p>
 To initialize the FUSE SDK in your application, use the {@link #init} method.<br>
 <br>
 Supply a FuseSDKListener to handle any generated errors or notifications.<br>
 <br>
 Ads can be preloaded with {@link #preloadAdForZoneID} and shown with {@link #showAdForZoneID}.<br>
 If {@link #showAdForZoneID} is called while no ad is available for the zone, the zone is loaded and shown once it loads within the timeout.<br>
 <br>
 To get the FUSE ID of the logged-in user, use {@link #getFuseID}.
 */
@SuppressWarnings("unused")
public class FuseSDK
{
    private static final String TAG = "FuseSDK";

    /**
     The FuseCore object for this FuseSDK instance.
     */
    public static FuseCore core;

    /**
     * Read only inside init, when it is passed to FuseCore. Changing it after init does not reach
     * the running core.
     */
    public static String platform = "androidnative";

    @NonNull
    static LocationService locationService = new LocationService();

    /**
     * Must be called before init to have any effect.
     */
    public static void setPlatform(@NonNull String platform) { FuseSDK.platform = platform; }

    /**
     Start the FUSE SDK.

     @param appID The FUSE app id (required, not null).
     @param mainActivity The main activity running in the foreground (required).
     @param options A HashMap of Options values (optional).
     @param listener The FuseSDK listener to handle error and notifications (recommended, not null).
     */
    public static synchronized void init(@NonNull String appID, @NonNull Activity mainActivity, @Nullable HashMap<String, String> options, @Nullable FuseSDKListener listener)
    {

        // Arguments are checked before the singleton test, so a bad argument throws even when the
        // SDK is already running.
        if( StringUtil.isNullOrEmpty(appID) ) throw new IllegalArgumentException("appId can not be null or empty");
        if( mainActivity == null ) throw new IllegalArgumentException("activity can not be null");

        // Check the singleton to enforce only one instance of the SDK available in an application.
        if ( core != null )
        {
            // Later calls return here without applying their options or listener.
            FuseLog.public_w(TAG, "FuseSDK already initialized. Ignoring init...");
            return;
        }

        // Start the core. This is the real starting point.
        try
        {
            // core is assigned before startSession runs. If startSession throws, core stays set
            // and every later init is ignored. If the FuseCore constructor throws, core stays null
            // and init can be called again.
            core = new FuseCore(mainActivity, appID, FuseSDK.platform, options, listener);
            core.startSession(mainActivity);
        }
        // A Catch all for unexpected exceptions raised. This will prevent a crash caused re thrown exception
        // from the implementers application.
        catch (Exception e)
        {
            // Exceptions never reach the host app; init returns normally and the log is the only
            // sign of failure.
            FuseLog.public_e(TAG, "Could not initialize FuseSDK due to unexpected exception", e);
            e.printStackTrace();
        }
    }

    /**
     Start the FUSE SDK.

     @param appID The FUSE app id (required, not null).
     @param mainActivity The main activity running in the foreground (required).
     @param listener The FuseSDK listener to handle error and notifications (recommended, not null).
     @param options A HashMap of Options values (optional).
     @see #init(String, Activity, HashMap, FuseSDKListener)
     */
    public static void startSession(@NonNull String appID, @NonNull Activity mainActivity, @Nullable FuseSDKListener listener, @Nullable HashMap<String,String> options)
    {
        // Same as init, with listener and options in the other order.
        init(appID, mainActivity, options, listener);
    }

    /**
     Pause the FUSE SDK. Does nothing.
    */
    public static void pauseSession()
    {
    }


    /**
     Resume the FUSE SDK. Does nothing.
     */
    public static void resumeSession( Activity mainActivity )
    {
    }


    /**
     End the FUSE SDK. Does nothing.
     */
    public static void endSession()
    {
    }

    /**
     Determine if the SDK has been initialized and a core instance has been created.
     @return true if the FuseSDK is ready, false otherwise.
     */
    private static boolean isReady() { return core != null && core.isSessionStarted(); }

    /**
     Set a listener that will receive notifications from the SDK.
     @param listener Listener to handle events emitted by the SDK.
     */
    public static void setListener(@NonNull FuseSDKListener listener)
    {
        // Before the session has started, the listener is dropped rather than stored; the listener
        // given to init stays in use.
        if(isReady())
		{
			core.setListener(listener);
		}
    }

    /**
     Set a listener that will receive game data events from the SDK.
     @param listener Listener to handle game data events emitted by the SDK.
     */
    public static void setGameDataListener(@NonNull GameDataListener listener)
    {
        if(isReady())
        {
            core.setGameDataListener(listener);
        }
    }

    /**
     Remove the registered listener.  No notifications will be sent to the host app.
     */
    public static void removeListener()
    {
        if (isReady())
            core.setListener(null);
    }

    /**
     Remove the registered game data listener.  No game data events will be sent to the host app.
     */
    public static void removeGameDataListener()
    {
        if (isReady())
            core.setGameDataListener(null);
    }

    /**
     Register for GCM push notifications.<br>
     <br>
     This method registers for GCM push notifications and assigns them a small/large icon.

     @param GCMProjectNumber The project number for your Google Cloud Messaging projects associated with your app.
     @param data The data arguments passed to the service, or {@code null}.
     @param notificationSmallIcon The resource ID of the small notification icon.
     @param notificationLargeIcon The resource ID of the large notification icon.
     */
    public static void setupPushNotifications(@NonNull String GCMProjectNumber, @Nullable Intent data, int notificationSmallIcon, int notificationLargeIcon)
    {
        // Needs only core to exist, not a started session, so push registration works right after
        // init.
        if(core != null)
            core.mPushManager.registerForPush(data, notificationSmallIcon, notificationLargeIcon, GCMProjectNumber);
    }

    /**
     Register for GCM push notifications.<br>
     <br>
     This method registers for GCM push notifications and assigns them a small/large icon.

     @param GCMProjectNumbers The project numbers for your Google Cloud Messaging projects associated with your app.
     @param data The data arguments passed to the service, or {@code null}.
     @param notificationSmallIcon The resource ID of the small notification icon.
     @param notificationLargeIcon The resource ID of the large notification icon.
     */
    public static void setupPushNotifications(@Nullable Intent data, int notificationSmallIcon, int notificationLargeIcon, @NonNull String ... GCMProjectNumbers)
    {
        // Same gate as the single-project overload; all project numbers are passed on together.
        if(core != null)
            core.mPushManager.registerForPush(data, notificationSmallIcon, notificationLargeIcon, GCMProjectNumbers);
    }

    /**
     Clear the cached push notification token.
     */
    public static void clearPushNotificationToken()
    {
        if(core != null)
            core.mPushManager.clearCachedPushToken();
    }

    /**
     Register a verified in-app purchase.

     @param verifiedInApp An instance of a VerifiedPurchase object.
     @param price price of the IAP
     @param currency currency of the IAP
     */
    public static void registerInAppPurchase(@NonNull VerifiedPurchase verifiedInApp, float price, @Nullable String currency)
    {
        if(isReady()) {
            // A null currency is sent as an empty string, and the current play number is attached
            // to the purchase.
            core.mAnalyticsEventManager.registerInAppPurchase(verifiedInApp, price, currency != null ? currency : "", core.mGameProgressManager.getPlayNumber());
        }
    }

    /**
     Register a verified in-app purchase.

     @param verifiedInApp An instance of a VerifiedPurchase object.
     */
    public static void registerInAppPurchase(@NonNull VerifiedPurchase verifiedInApp)
    {
        // Records the purchase with price 0 and an empty currency.
        registerInAppPurchase(verifiedInApp, 0f, "");
    }


    /**
     Register a virtual goods purchase.

     @param virtualGoodsID Item id of the item
     @param amount Number of items purchased
     @param currencyCode Currency code used to purchase

     */
    public static void registerVirtualGoodsPurchase(int virtualGoodsID, int amount, int currencyCode)
    {
        if(isReady()) {
            core.mAnalyticsEventManager.registerVirtualGoodsPurchase(virtualGoodsID, amount, currencyCode);
        }
    }


    /**
     Check availability of an ad for a specific zone ID.

     @param ad_zone_id The zone ID for which the availability will be checked.

     @return true if an ad is available for this zone, false otherwise.
     */
    public static boolean isAdAvailableForZoneID(@Nullable String ad_zone_id)
    {
        return isReady() && core.mAdManager.isAdAvailable(ad_zone_id);
    }

    /**
     Check for reward information for a specific zone ID.

     @param zone_id Ad Zone ID for the zone to check.
     @return true if zone has reward available, false otherwise.
     */
    public static boolean zoneHasRewarded(@Nullable String zone_id)
    {
        return isReady() && core.mAdManager.zoneHasReward(zone_id);
    }

    /**
     Returns reward information for a specific zone ID.<br>
     <br>
     This value is not guarenteed to be loaded, therefore it is important to check the validity of the returned Info Object.

     @param zone_id Ad Zone ID for the zone to check.
     @return A RewardedInfo object, or null if the SDK is not ready.
     */
    @Nullable
    public static RewardedInfo getRewardedInfoForZoneID(@Nullable String zone_id)
    {
        return isReady() ? core.mAdManager.getRewardedInfo(zone_id) : null;
    }

    /**
     Check for IAP Offer for a specific zone ID.

     @param zone_id Ad Zone ID for the zone to check.
     @return true if zone has IAP Information, false otherwise.
     */
    public static boolean zoneHasIAPOffer(@Nullable String zone_id)
    {
        return isReady() && core.mAdManager.zoneHasIAPOffer(zone_id);
    }

    /**
     Check for Virtual Goods Offer for a specific zone ID.

     @param zone_id Ad Zone ID for the zone to check.
     @return true if zone has virtual goods offer information, false otherwise.
     */
    public static boolean zoneHasVirtualGoodsOffer(@Nullable String zone_id)
    {
        return isReady() && core.mAdManager.zoneHasVirtualGoodsOffer(zone_id);
    }

    /**
     Returns IAPOfferInfo object for a specific zone ID.<br>
     <br>
     This value is not guarenteed to be loaded, therefore it is important to check the validity of the returned Info Object.

     @param zone_id Ad Zone ID for the zone to check.
     @return A IAPOfferInfo object, or null if the SDK is not ready.
     */
    @Nullable
    public static IAPOfferInfo getIAPOfferInfoForZoneID(@Nullable String zone_id)
    {
        return isReady() ? core.mAdManager.getIAPOfferInfo(zone_id) : null;
    }

    /**
     Returns VGOfferInfo object for a specific zone ID.<br>
     <br>
     This value is not guarenteed to be loaded, therefore it is important to check the validity of the returned Info Object.

     @param zone_id Ad Zone ID for the zone to check.
     @return A VGOfferInfo object, or null if the SDK is not ready.
     */
    @Nullable
    public static VGOfferInfo getVirtualGoodsOfferInfoForZoneID(@Nullable String zone_id)
    {
        return isReady() ? core.mAdManager.getVirtualGoodsOfferInfo(zone_id) : null;
    }

    /**
     Show the ad for the zone with the specified ad zone ID.
     <p>
     If an ad is already available for the zone it is displayed right away; otherwise the zone is loaded
     and displayed if it loads within the timeout.
     </p>
     <p>
     The "FuseSDKOption_HandleAdURLs" and "FuseSDKOption_ContainerBackgroundColor" values passed to
     {@link #init} are used unless they are present in options.
     </p>
     @param ad_zone_id Ad Zone ID for the ad zone to show, or null for default.
     @param options A HashMap of options values.
     @see #preloadAdForZoneID
     */
    public static void showAdForZoneID(@Nullable String ad_zone_id, @Nullable HashMap<String, String> options )
    {
        // Init options for ad URL handling and container background color are copied in only when
        // the caller's map lacks that key, so per-call values win. A non-null caller map is
        // modified in place.
        if( isReady() )
        {
            // Receive options passed via init method
            boolean initHasHandleAdUrls = core.mOptions.containsKey(FuseSDKConstants.FuseConfigurationKey_HandleAdUrls);
            boolean optionsHaveHandleAdUrls = options != null && options.containsKey(FuseSDKConstants.FuseConfigurationKey_HandleAdUrls);
            // A new map is created only when there is an init value to copy. If neither source has
            // either key, options stays null.
            if(options == null && initHasHandleAdUrls) { options = new HashMap<>(); }
            if(!optionsHaveHandleAdUrls && initHasHandleAdUrls) {
                options.put(FuseSDKConstants.FuseConfigurationKey_HandleAdUrls, core.mOptions.get(FuseSDKConstants.FuseConfigurationKey_HandleAdUrls));
            }

            boolean initHasBackgroundColor = core.mOptions.containsKey(FuseSDKConstants.FuseConfigurationKey_ContainerActivityBackgroundColor);
            boolean optionsHaveBackgroundColor = options != null && options.containsKey(FuseSDKConstants.FuseConfigurationKey_ContainerActivityBackgroundColor);
            if(options == null && initHasBackgroundColor) { options = new HashMap<>(); }
            if(!optionsHaveBackgroundColor && initHasBackgroundColor) {
                options.put(FuseSDKConstants.FuseConfigurationKey_ContainerActivityBackgroundColor, core.mOptions.get(FuseSDKConstants.FuseConfigurationKey_ContainerActivityBackgroundColor));
            }

            // The pending display is registered before the load with reason Show starts. An ad
            // that is already available is shown directly and no load is made.
            if(!core.mAdManager.isAdAvailable(ad_zone_id))
            {
                core.mAdManager.displayZoneIfLoadedWithinTimeout(ad_zone_id, options);

                // Fetch the zone
                core.mAdManager.loadZone(ad_zone_id, LoadReason.Show);
            }
            else
            {
                core.mAdManager.displayZone(ad_zone_id, options);
            }
        }
    }

    /**
     Preload an ad to the specified ad zone ID.

     @param ad_zone_id Ad Zone ID for the ad zone to preload, or null for default.
     @see #showAdForZoneID
     */
    public static void preloadAdForZoneID(@Nullable String ad_zone_id)
    {
        // Preload carries its own per-provider timeout, separate from the one used for Show.
        if( isReady() )
            core.mAdManager.loadZone(ad_zone_id, LoadReason.Preload);
    }

    /**
     Set the user identifier for rewarded video ads.<br>
     <br>
     When this identifier is set, rewarded callbacks will contain the supplied identifier.<br>
     <br>
     This is useful if you need to attribute a rewarded callback to a specific user.

     @param userID The identifier that will be explicitly associated with rewarded video callbacks.
     */
    public static void setRewardedVideoUserID(@Nullable String userID)
    {
        if( isReady() )
            core.mAdManager.setRewardedVideoUserID(userID);
    }

    /**
     Check whether a notification is ready to show or not.

     @return YES if a notification is available, NO otherwise.
     */
    public static boolean isNotificationAvailable()
    {
        return isReady() && core.mNotificationManager.isNotificationAvailable();
    }
    /**
     Display custom notifications.
     */
    public static void displayNotifications()
    {
        if( isReady() )
            core.mNotificationManager.showNotifications();
    }

    /**
     Register a custom integer-event with the FUSE Servers.

     @param eventKey Key for the event, with a valid range 1 to 10
     @param eventValue Value for the event
     @return YES if custom event is successfully registered, NO for invalid values.
     */
    public static boolean registerCustomEvent(@IntRange(from=1,to=10) int eventKey, int eventValue)
    {
        // The 1 to 10 range is only an annotation; this method does not check the key.
        return isReady() && core.mCustomEventManager.registerCustomEvent(eventKey, eventValue);
    }

    /**
     Register a custom string-event with the FUSE Servers.

     @param eventKey Key for the event, with a valid range 11 to 20
     @param eventValue Value for the event
     @return YES if custom event is successfully registered, NO for invalid values.
     */
    public static boolean registerCustomEvent(@IntRange(from=11,to=20) int eventKey, String eventValue)
    {
        // Chosen over the int overload by the value's type. The 11 to 20 range is not checked here
        // either.
        return isReady() && core.mCustomEventManager.registerCustomEvent(eventKey, eventValue);
    }

    /**
     Register a custom event with the FUSE Servers.
     @param event_name Name of the event to register.
     @return FuseError.NONE, or an error.
     */
    public static FuseError registerEvent(String event_name)
    {
        if(isReady()) {
            return core.mAnalyticsEventManager.registerEvent(event_name);
        }else{
            // NOT_CONNECTED here means the session has not started, not necessarily that the
            // device is offline.
            return FuseError.NOT_CONNECTED;
        }
    }

    /**
     * Same readiness rule as the single-argument form.
     */
    public static FuseError registerEvent(String event_name, HashMap<String, String> data)
    {
        if(isReady()) {
            return core.mAnalyticsEventManager.registerEvent(event_name, data);
        }else{
            return FuseError.NOT_CONNECTED;
        }
    }

    public static FuseError registerEvent(String event_name, String custom_key, String custom_value, HashMap<String, Number> anon_data)
    {
        if(isReady()) {
            return core.mAnalyticsEventManager.registerEvent(event_name, custom_key, custom_value, anon_data);
        }else{
            return FuseError.NOT_CONNECTED;
        }
    }

	public static FuseError registerEvent(String event_name, String custom_key, String custom_value, String anon_key, Number anon_value)
    {
        if(isReady()) {
            return core.mAnalyticsEventManager.registerEvent(event_name, custom_key, custom_value, anon_key, anon_value);
        }else{
            return FuseError.NOT_CONNECTED;
        }
    }

    /**
     Register an update with the parental consent flag.

     @param consentFlag Parental Consent Flag
     */
    public static void registerParentalConsent(boolean consentFlag)
    {
        if(isReady()) {
            core.mUserInfoManager.registerParentalConsent(consentFlag);
        }
    }

    /**
     Register an update with the user's gender.

     @param gender User's gender
     */
    public static void registerGender(@NonNull Gender gender)
    {
        if(isReady()) {
            core.mUserInfoManager.registerGender(gender);
        }
    }

    /**
     Register an update with the user's age.

     @param age User's age
     */
    public static void registerAge(int age)
    {
        if(isReady()) {
            core.mUserInfoManager.registerAge(age);
        }
    }

    /**
     Register an update with the user's birthday information.

     @param year Year of birth.
     @param month Month of birth.
     @param day Day of birth.
     */
    public static void registerBirthday(@IntRange(from = 0) int year, @IntRange(from = 1, to=12) int month, @IntRange(from = 1, to=31) int day)
    {
        // The ranges on year, month and day are annotations only; nothing is checked here.
        if(isReady()) {
            core.mUserInfoManager.registerBirthday(year, month, day);
        }
    }

    /**
     Register the player's current level with the FUSE servers.

     @param level the player's level
     */
    public static void registerLevel(int level)
    {
        if(isReady()) {
            core.mGameProgressManager.registerLevel(level);
        }
    }

    /**
     Register the user's currency balance.

     @param currency identifier for currency type, between 1 and 4
     @param balance Currency amount.

     @return YES if event successfully created, NO otherwise.
     */
    public static boolean registerCurrency(int currency, int balance)
    {
        // Valid identifiers are 1 to 4 inclusive. Anything else is logged and rejected with false.
        if(currency >= 1 && currency <= 4) {
            // Needs only core to exist, not a started session; before init nothing is registered.
            if(core == null) {
                return false;
            }
            core.mGameProgressManager.registerCurrency(currency, balance);
            return true;
        }
        else {
            FuseLog.public_e(TAG, "Invalid currency: " + currency + ". Must be between 1 and 4.");
            return false;
        }
    }

    /**
     Get number of games played for the current launch of the app.

     @return number of plays, or -1 if the SDK is not ready.
     */
    public static int gamesPlayed()
    {
        // -1 separates "not ready" from zero plays.
        return isReady() ? core.mGameProgressManager.getPlayNumber() : -1;
    }

    /**
     Get the version of the FUSE framework.

     @return string representation of the FUSE library version.
     */
    public static String libraryVersion()
    {
        return BuildConfig.VERSION_NAME;
    }

    /**
     Get the active Internet connection status.

     @return TRUE if the device is connected to the Internet, FALSE otherwise.
     */
    public static boolean connected()
    {
        // Returns false when not ready, whatever the device's actual connectivity.
        return isReady() && core.mDeviceInfo.isConnectedToInternet();
    }

    /**
     Request the current server time in UTC.<br>
     <br>
     This time is not influenced by device time, time zone, or daylight time.
     */
    public static void utcTimeFromServer()
    {
        if(isReady()) {
            core.mServerTimeManager.requestUTCTime();
        }
    }

    /**
     Disable the collection of gender, age, player levels etc.
     */
    public static void disableData()
    {
        if (isReady()) {
            core.mUserInfoManager.setOptOut(true);
        }
    }

    /**
     Enable the collection of gender, age, player levels etc.
     */
    public static void enableData()
    {
        if(isReady()) {
            core.mUserInfoManager.setOptOut(false);
        }
    }

    /**
     Get whether data collection is enabled.

     @return true if the SDK is ready and opt out is off, false otherwise.
     */
    public static boolean dataEnabled()
    {
        // A session that has not started reads as disabled even when opt out is off.
        return isReady() && !core.mUserInfoManager.getOptOut();
    }

    /**
     Retrieves the FUSE ID for the logged-in user.

     @return The FUSE ID for the logged-in user, or null if not available.
     */
    @Nullable
    public static String getFuseID()
    {
        return isReady() ? core.mLoginManager.getLoggedInFuseID() : null;
    }

    /**
     Get the logged-in user's original account id.

     @return the original account id.
     */
    @Nullable
    public static String getOriginalAccountID()
    {
        return isReady() ? core.mLoginManager.getOriginalAccountID() : null;
    }

    /**
     Get the logged-in user's original account type.

     @return the original account type.
     */
    @Nullable
    public static AccountType getOriginalAccountType()
    {
        return isReady() ? core.mLoginManager.getOriginalAccountType() : null;
    }

    /**
     Get the logged-in user's original account alias.

     @return the original account alias.
     */
    public static String getOriginalAccountAlias()
    {
        // Returns null when not ready, even though the method is not annotated @Nullable.
        return isReady() ? core.mLoginManager.getOriginalAccountAlias() : null;
    }

    /**
     Login user with Facebook credentials.

     @param facebookID The ID of the Facebook user account.
     @param facebookName Public name of the Facebook user account.
     @param facebookToken Access token of the Facebook user account.
     */
    public static void facebookLogin(@NonNull String facebookID, @NonNull String facebookName, @NonNull String facebookToken)
    {
        if( isReady() )
            core.mLoginManager.loginWithFacebook(facebookID, facebookName, facebookToken);
    }

    /**
     Login user with Twitter credentials.

     @param twitterID The ID of the Twitter user account.
     @param twitterHandle The name of the Twitter user account.
     */
    public static void twitterLogin(@NonNull String twitterID, @NonNull String twitterHandle)
    {
        if( isReady() )
            core.mLoginManager.loginWithTwitter(twitterID, twitterHandle);
    }


    /**
     Associate an existing FUSE ID to the current user.

     @param fuseID The ID for the Fuse user account.
     @param fuseName The name of the Fuse user account.
     */
    public static void fuseLogin(@NonNull String fuseID, @NonNull String fuseName)
    {
        if( isReady() )
            core.mLoginManager.loginWithFuse(fuseID, fuseName);
    }


    /**
     Associate an existing email to the current user.

     @param email The Email for the user account.
     @param alias The alias of the user account.
     */
    public static void emailLogin(@NonNull String email, @NonNull String alias)
    {
        if( isReady() )
            core.mLoginManager.loginWithEmail(email, alias);
    }

    /**
     Associate a generated device id to the current user.

     @param alias The alias that user wants to use.
     */
    public static void deviceLogin(@NonNull String alias)
    {
        if( isReady() )
            core.mLoginManager.loginWithDevice(alias);
    }

    /**
     Login user with GooglePlay credentials.

     @param token The token of the GooglePlay user account.
     @param alias Public name of the GooglePlay user account.
     */
    public static void googlePlayLogin(@NonNull String token, @NonNull String alias)
    {
        if( isReady() )
            core.mLoginManager.loginWithGooglePlay(token, alias);
    }

    /**
     Request an updated friend list from the FUSE server for the current account.
     */
    public static void updateFriendsListFromServer()
    {
        if (isReady())
        {
            // The account is read on each call, so the request uses whichever login is current.
            Account account = core.mLoginManager.getAccount();
            core.mFriendsListManager.updateFriendsList(account);
        }
    }

    /**
     Get friends list from the cache.<br>
     <br>
     The friends list is cached by {@link #updateFriendsListFromServer()}.

     @return the list of Player objects representing the users on the user's friend list, or null if not available.
     */
    @Nullable
    public static ArrayList<Player> getFriendsList()
    {
        return isReady() ? core.mFriendsListManager.getFriendsList() : null;
    }

    /**
     Add a friend to the FUSE Friends list.

     @param friendId The friend's Account id.
     */
    public static void addFriend(@NonNull String friendId)
    {
        if (isReady())
        {
            core.mFriendsListManager.addFriend(core.mLoginManager.getAccount(), friendId);
        }
    }

    /**
     Remove a friend from the FUSE Friends list.

     @param friendId The friend's Account id.
     */
    public static void removeFriend(@NonNull String friendId)
    {
        if (isReady())
        {
            core.mFriendsListManager.removeFriend(core.mLoginManager.getAccount(), friendId);
        }
    }

    /**
     Accept a friend request.

     @param friendId The friend's Account id.
     */
    public static void acceptFriend(@NonNull String friendId)
    {
        if (isReady())
        {
            core.mFriendsListManager.acceptFriend(core.mLoginManager.getAccount(), friendId);
        }
    }

    /**
     Reject a friend request.

     @param friendId The friend's Account id.
     */
    public static void rejectFriend(@NonNull String friendId)
    {
        if (isReady())
        {
            core.mFriendsListManager.rejectFriend(core.mLoginManager.getAccount(), friendId);
        }
    }

    /**
     Migrate friends of the previous FUSE ID to the new FUSE ID.

     @param previousFuseId with a previous ID to move from.
     */
    public static void migrateFriends(@NonNull String previousFuseId)
    {
        if (isReady())
        {
            core.mFriendsListManager.migrateFriends(core.mLoginManager.getAccount(), previousFuseId);
        }
    }

    /**
     Send a push notification to a specific friend.

     @param friendID The friend's ID to send the message to.
     @param message The message to be sent.
     */
    public static void userPushNotification(@NonNull String friendID, @NonNull String message)
    {
        if (isReady())
        {
            core.mFriendsListManager.sendNotificationToFriend(core.mLoginManager.getAccount(), friendID, message);
        }
    }

    /**
     Send a push notification to all friends.

     @param message The message to be sent.
     */
    public static void friendsPushNotification(@NonNull String message)
    {
        if (isReady())
        {
            core.mFriendsListManager.sendNotificationToAllFriends(core.mLoginManager.getAccount(), message);
        }
    }
    
    
    /**
     Returns value for a key from GameConfig object.

     @param key A key that is related to a value in GameConfig object.
     @return A string that is related to key.
     */
    @Nullable
    public static String getGameConfigurationValue(@NonNull String key)
    {
        // Gated on core alone, so configuration can be read before the session has started.
        if (core == null)
        {
            return null;
        }
        return core.mGameConfigManager.getValue(key);
    }

    /**
     Returns a HashMap of all key-value pairs for game configuration.
     If the SDK has not been initialized, returns an empty Hashmap.

     @return The list of all key-value pairs for game configuration.
     */
    @NonNull
    public static HashMap<String, String> getGameConfiguration()
    {
        if (core == null)
        {
            // A new empty map on every call, so a caller that changes it affects nothing else.
            return new HashMap<String,String>(0);
        }
        return core.mGameConfigManager.getAll();
    }
    
    

    /**
     Get Game Data of given user using keys.<br>
     <br>
     Invalid accounts will result in {@link com.zalvebex.FuseError#INVALID_REQUEST} in {@link com.zalvebex.GameDataListener}.

     @param fuseId The FUSE ID of the user whose data is requested.
     @param key The game data key.
     @param keys The data keys to fetch.
     @return the id that is used to identify this request, or -1 if the SDK is not ready.
     */
    public static int getGameData(@Nullable String fuseId, @Nullable String key, @Nullable ArrayList<String> keys)
    {
        if (isReady())
        {
            return core.mGameDataManager.getGameData(core.mLoginManager.getAccount(), fuseId, key, keys);
        }
        // -1 means no request was made.
        return -1;
    }

    /**
     Set Game Data of given fuseId.<br>
     <br>
     Invalid accounts will result in {@link com.zalvebex.FuseError#INVALID_REQUEST} in {@link com.zalvebex.GameDataListener}.

     @param fuseId The FUSE ID of the user whose data is set.
     @param key The game data key.
     @param gameData The entries to store.
     @return the id that is used to identify this request, or -1 if the SDK is not ready or gameData is null or empty.
     */
    public static int setGameData(@Nullable String fuseId, @Nullable String key, @Nullable HashMap<String, String> gameData)
    {
        // A null or empty map sends nothing and returns -1, the same result as not being ready.
        if (isReady() && gameData != null && !gameData.isEmpty())
        {
            return core.mGameDataManager.setGameData(core.mLoginManager.getAccount(), fuseId, key, gameData);
        }
        return -1;
    }
}
