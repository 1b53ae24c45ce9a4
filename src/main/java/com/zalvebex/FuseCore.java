/*
 * Builds the SDK's object graph in one constructor and starts sessions on request. The constructor
 * creates shared pieces first (activity provider, listener wrapper, persistent storage, device
 * info), then a Volley request queue and an XML response parser made of many component parsers,
 * then the RequestBuilder and API, and then the ad, notification, analytics and other managers
 * that all hold the same API and listener wrapper. Response handlers are added to the handler
 * collection last, because they refer to managers created earlier in the constructor. startSession
 * gathers device data at once, waits for an advertising-id task, stores that id on the
 * RequestBuilder and then sends the start-session request; isSessionStarted checks for a session
 * id on that builder.
 */
package com.zalvebex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.AdDisplayHandler;
import com.zalvebex.ads.AdDisplayRequest;
import com.zalvebex.ads.AdManager;
import com.zalvebex.ads.AdZoneCollection;
import com.zalvebex.ads.DialogFactory;
import com.zalvebex.ads.MRaidInterstitialFactory;
import com.zalvebex.ads.PostRollFactory;
import com.zalvebex.ads.PrerollFactory;
import com.zalvebex.ads.loading.AdLoader;
import com.zalvebex.ads.loading.AdZoneLoaderTask;
import com.zalvebex.ads.loading.PrioritizedLoadReasonQueue;
import com.zalvebex.ads.util.AdAdapterFactory;
import com.zalvebex.analytics.AnalyticsEventManager;
import com.zalvebex.analytics.GameProgressManager;
import com.zalvebex.analytics.ServerTimeManager;
import com.zalvebex.analytics.UserInfoManager;
import com.zalvebex.api.API;
import com.zalvebex.api.APIBase;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.api.ResponseHandlerCollection;
import com.zalvebex.api.handlers.ActionBlockHandler;
import com.zalvebex.api.handlers.AdAdapterHandler;
import com.zalvebex.api.handlers.AdZoneHandler;
import com.zalvebex.api.handlers.DNSHandler;
import com.zalvebex.api.handlers.GameConfigHandler;
import com.zalvebex.api.handlers.InAppNotificationHandler;
import com.zalvebex.api.handlers.NewSessionHandler;
import com.zalvebex.api.handlers.RTATimingReporter;
import com.zalvebex.api.handlers.UpdateAvailableHandler;
import com.zalvebex.api.handlers.VastExpiryHandler;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.api.parser.components.APIParser;
import com.zalvebex.api.parser.components.AccountParser;
import com.zalvebex.api.parser.components.ActionsConfigParser;
import com.zalvebex.api.parser.components.AdAdapterParametersParser;
import com.zalvebex.api.parser.components.AdProviderParser;
import com.zalvebex.api.parser.components.DNSParser;
import com.zalvebex.api.parser.components.FriendActionParser;
import com.zalvebex.api.parser.components.FriendsParser;
import com.zalvebex.api.parser.components.GameConfigParser;
import com.zalvebex.api.parser.components.GameDataParser;
import com.zalvebex.api.parser.components.MessagesParser;
import com.zalvebex.api.parser.components.OffersParser;
import com.zalvebex.api.parser.components.RegisterIapParser;
import com.zalvebex.api.parser.components.RewardParser;
import com.zalvebex.api.parser.components.RootAttributesParser;
import com.zalvebex.api.parser.components.SessionIDParser;
import com.zalvebex.api.parser.components.UTCTimeParser;
import com.zalvebex.api.parser.components.VastConfigParser;
import com.zalvebex.api.parser.components.ZoneConfigParser;
import com.zalvebex.data.APIVersion;
import com.zalvebex.data.PlayServicesAdvertisingIdTask;
import com.zalvebex.events.CustomEventManager;
import com.zalvebex.fusesdk.BuildConfig;
import com.zalvebex.gameconfig.GameConfigManager;
import com.zalvebex.gameconfig.GameDataManager;
import com.zalvebex.location.LocationService;
import com.zalvebex.login.FriendsListManager;
import com.zalvebex.login.LoginManager;
import com.zalvebex.notifications.NotificationManager;
import com.zalvebex.push.PushNotificationManager;
import com.zalvebex.util.DebugSettings;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.InAppBillingConnection;
import com.zalvebex.util.OrientationProvider;
import com.zalvebex.util.PersistentStorage;
import com.zalvebex.util.Provider;
import com.zalvebex.util.TimestampProvider;
import com.zalvebex.util.TimezoneInfo;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.toolbox.HurlStack;
import com.mopub.volley.toolbox.Volley;

import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

/**
 * Core functionality of the Fuse SDK
 */

public class FuseCore {

    /**
     * Used whenever the constructor's platform argument is null.
     */
    public static final String DEFAULT_PLATFORM = "native-android";
    final DeviceInfo mDeviceInfo;
    private final TimezoneInfo mTimezoneInfo;
    final AdAdapterCollection mAdAdapterCollection;
    final AdZoneCollection mAdZoneCollection;
    final AdManager mAdManager;
    final NotificationManager mNotificationManager;
    private final LocationService mLocationService;
    private final API mApi;
    private final RequestBuilder mRequestBuilder;
    private final OrientationProvider mOrientationProvider;
    private final APIVersion mSdkVersion;
    private final FuseSDKListenerWrapper mListener;
    private final PersistentStorage mPersistentStorage;
    private final ActivityProvider mActivityProvider;
    private final TimestampProvider mTimestampProvider;
    private final AdLoader mAdLoader;

    // Fuse SDK Modules
    final LoginManager mLoginManager;
    /**
     * Never null: a null options argument is replaced by an empty map.
     */
    final HashMap<String, String> mOptions;
    final CustomEventManager mCustomEventManager;
    final UserInfoManager mUserInfoManager;
    final GameConfigManager mGameConfigManager;
    final GameProgressManager mGameProgressManager;
    final GameDataManager mGameDataManager;
    final PushNotificationManager mPushManager;
	final FriendsListManager mFriendsListManager;
	final ServerTimeManager mServerTimeManager;
    final AnalyticsEventManager mAnalyticsEventManager;
    private final InAppBillingConnection mInAppBillingConnection;
    private final FuseDebug mFuseDebug;
    private final DebugSettings mDebugSettings;
    private final ActivityMonitor mActivityMonitor;
    /**
     * Instantiates a new FuseCore
     */
    public FuseCore(@NonNull Activity activity, @NonNull String apiKey, @Nullable String platform, @Nullable HashMap<String, String> options, @Nullable FuseSDKListener listener) throws ParserConfigurationException {
        mDebugSettings = new DebugSettings(activity);

        mOptions = (options != null) ? options : new HashMap<String, String>();

        mActivityProvider = new ActivityProvider(activity);
        mOrientationProvider = new OrientationProvider(activity);
        mTimestampProvider = new TimestampProvider();
        // Every manager receives this one wrapper, so setListener and setGameDataListener later
        // reach all of them through it.
        mListener = new FuseSDKListenerWrapper();
        mListener.setListener(listener);
        mPersistentStorage = new PersistentStorage(activity);
        mTimezoneInfo = new TimezoneInfo();
        mLocationService = new LocationService();

        // DeviceInfo takes the storage and activity provider, so both must be created before this
        // line.
        mDeviceInfo = new DeviceInfo(activity, mPersistentStorage, mActivityProvider);

        mSdkVersion = new APIVersion(BuildConfig.VERSION_NAME);

        String apiVersion = String.valueOf(BuildConfig.VERSION_CODE);
        platform = (platform != null) ? platform : DEFAULT_PLATFORM;
        // Always null here; the real advertising id is set on the RequestBuilder later, inside
        // startSession's task.
        String advertisingID = null;
        String userAgent = mDeviceInfo.getUserAgent();

        // Incremented once per construction: a stored value of 4 becomes 5, and a missing key
        // gives 0 + 1 = 1; the result also goes to NotificationManager and GameProgressManager.
        int playNumber = mPersistentStorage.getInt(PersistentStorage.PLAY_NUMBER, 0) + 1;
        mPersistentStorage.setValue(PersistentStorage.PLAY_NUMBER, playNumber);

        RequestQueue requestQueue  = Volley.newRequestQueue(activity, new HurlStack());

        // Can throw ParserConfigurationException, which the constructor passes on to its caller.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        // Returns a new ResponseBuilder on every get call, so the parser never hands the same
        // builder to two callers.
        Provider<ResponseBuilder> responseBuilderProvider = new Provider<ResponseBuilder>() {
            @Override
            public ResponseBuilder get() {
                return new ResponseBuilder();
            }
        };

        ResponseParser responseParser = new ResponseParser(builder, responseBuilderProvider);

        responseParser.addComponents(createResponseParserComponents());

        // Starts empty and is handed to the RequestBuilder now; its handlers are added only at the
        // end of the constructor.
        ResponseHandlerCollection responseHandlerCollection = new ResponseHandlerCollection();

        // These https defaults stay in force when the package lookup below fails.
        String urlScheme = "https";

        boolean useSSL = true;

        /* Send api requests over SSL unless the user disabled the usessl metadata key */
        try{
            Context context = activity;
            // GET_META_DATA is needed for appInfo.metaData to be filled in from the manifest.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaDataBundle = appInfo.metaData;
            // A missing bundle or missing key both mean SSL; only an explicit false switches the
            // scheme, e.g. com.zalvebex.usessl=false gives "http".
            useSSL = metaDataBundle == null || metaDataBundle.getBoolean("com.zalvebex.usessl", true);
            if(useSSL){
                Log.i("FuseAPI", "SSL has been enabled");
                urlScheme = "https";
            } else {
                urlScheme = "http";
            }
        }catch(PackageManager.NameNotFoundException e){}

        // The server is Staging only when debug settings ask for it, otherwise Production.
        mRequestBuilder = new RequestBuilder(apiKey,
                mDeviceInfo.getGameVersion(),
                advertisingID,
                mDeviceInfo.getMacAddress(),
                mDeviceInfo.getDeviceIdentifier(),
                true,
                mSdkVersion.toString(),
                apiVersion,
                platform,
                userAgent,
                urlScheme,
                mDebugSettings.shouldUseStaging() ? RequestBuilder.Server.Staging : RequestBuilder.Server.Production,
                responseParser,
                responseHandlerCollection);

        // API receives a Handler on the main looper, so anything it posts through that Handler
        // runs on the UI thread.
        mApi = new API(activity, requestQueue, mRequestBuilder, new Handler(Looper.getMainLooper()), new APIBase.ActionBlocker());

        mNotificationManager = new NotificationManager(playNumber, mPersistentStorage, mApi, mActivityProvider, mListener);

        mInAppBillingConnection = new InAppBillingConnection();
        mInAppBillingConnection.initConnection(activity);

		// Ad Data Classes
        mAdZoneCollection = new AdZoneCollection();


        // Adapters share the activity provider, so they see whichever activity ActivityMonitor
        // recorded on the latest resume.
        final AdAdapterFactory adAdapterFactory = new AdAdapterFactory(mActivityProvider, mInAppBillingConnection, mDeviceInfo);

        mAdAdapterCollection = new AdAdapterCollection(adAdapterFactory);

        // Constructing the monitor registers it for lifecycle callbacks, which starts suspend and
        // resume tracking from this point.
        mActivityMonitor = new ActivityMonitor(activity, mActivityProvider,
                mApi, mDeviceInfo, mLocationService, mAdAdapterCollection);

        mAdLoader = new AdLoader(mAdAdapterCollection, new AdZoneLoaderTask.Factory(), new PrioritizedLoadReasonQueue());

        final MRaidInterstitialFactory mraidInterstitialFactory = new MRaidInterstitialFactory();
        final DialogFactory dialogFactory = new DialogFactory();

        // The pre-roll and post-roll factories share one MRaid interstitial factory and one dialog
        // factory.
        final AdDisplayHandler adDisplayHandler = new AdDisplayHandler(activity, mAdAdapterCollection, new AdDisplayRequest.Factory(new PrerollFactory(mraidInterstitialFactory, dialogFactory), new PostRollFactory(mraidInterstitialFactory, dialogFactory)),
                mTimestampProvider);

        mAdManager = new AdManager(
                mAdZoneCollection,
                mAdAdapterCollection,
                mAdLoader,
                adDisplayHandler,
                mDeviceInfo,
                mOrientationProvider,
                mTimezoneInfo,
                mListener,
                mApi);

        // Fuse SDK Modules
		mLoginManager = new LoginManager(mApi, mListener);
		mFriendsListManager = new FriendsListManager(mApi, mListener);
        mCustomEventManager = new CustomEventManager(mApi);
        mUserInfoManager = new UserInfoManager(mApi, mPersistentStorage);
        mGameConfigManager = new GameConfigManager();
        mGameDataManager = new GameDataManager(mApi, mListener);
        mGameProgressManager = new GameProgressManager(playNumber, mApi);
        mPushManager = PushNotificationManager.init(mApi, mPersistentStorage, mActivityProvider, mDeviceInfo, mListener);
		mServerTimeManager = new ServerTimeManager(mApi, mListener);
		mFuseDebug = new FuseDebug(mAdAdapterCollection, mAdZoneCollection);
		mAnalyticsEventManager = new AnalyticsEventManager(mApi, mListener);

        // Set through a setter because UserInfoManager is itself built with mApi, so the API can
        // only be linked to it afterwards.
        mApi.setUserInfoManager(mUserInfoManager);

        // Must stay last: the handlers hold mAdLoader, mNotificationManager, mServerTimeManager,
        // mPushManager, mAdManager and mFuseDebug, which are all assigned above.
        responseHandlerCollection.addHandlers(createResponseHandlers());
    }

    /**
     * One XPath instance is shared by all nineteen component parsers, and each call builds a new
     * one.
     */
    private ResponseParser.Component[] createResponseParserComponents() {

        XPath xPath = XPathFactory.newInstance().newXPath();

        return new ResponseParser.Component[] {
                new AccountParser(xPath),
                new AdAdapterParametersParser(xPath),
                new AdProviderParser(xPath),
                new APIParser(xPath),
                new GameConfigParser(xPath),
                new MessagesParser(xPath),
                new GameDataParser(xPath),
                new FriendActionParser(xPath),
                new FriendsParser(xPath),
                new RegisterIapParser(xPath),
                new OffersParser(xPath),
                new RewardParser(xPath),
                new SessionIDParser(xPath),
                new UTCTimeParser(xPath),
                new ZoneConfigParser(xPath),
                new ActionsConfigParser(xPath),
                new RootAttributesParser(xPath),
                new DNSParser(xPath),
                new VastConfigParser(xPath)
        };
    }

    /**
     * Each call builds new handler objects; mServerTimeManager is not wrapped but placed in the
     * array itself, so the same manager also handles responses.
     */
    private ResponseHandler[] createResponseHandlers() {
        return new ResponseHandler[] {
                new AdAdapterHandler(mAdAdapterCollection, mAdLoader),
                new AdZoneHandler(mAdZoneCollection),
                new InAppNotificationHandler(mNotificationManager),
                new NewSessionHandler(mRequestBuilder, mListener, mApi, mDeviceInfo, mOrientationProvider,
                        mTimezoneInfo, new Handler(Looper.getMainLooper()), mFuseDebug, mPushManager, mAdManager),
                new GameConfigHandler(mGameConfigManager, mListener),
                new UpdateAvailableHandler(mSdkVersion),
                mServerTimeManager,
                new DNSHandler(mRequestBuilder),
                new RTATimingReporter(mApi),
                new ActionBlockHandler(mApi),
                new VastExpiryHandler(mActivityProvider)
        };
    }

    /**
     * True only once the RequestBuilder holds a non-null session id.
     */
    public boolean isSessionStarted() {
        return (mRequestBuilder.getSessionID() != null);
    }

    /*
     * Start a new session once the advertising id lookup has finished.
     */
    public void startSession(final Activity activity) {
        // When opted out, device name, model, SDK level, hardware name, locale, timezone, location
        // and carrier are sent as null; orientation, window size, Wi-Fi state, scale, bundle name
        // and Android id are sent either way.
        final boolean optOutStatus = mUserInfoManager.getOptOut();

        final String deviceBuildUser = optOutStatus?null:mDeviceInfo.getDeviceName();
        final String deviceModel = optOutStatus?null:mDeviceInfo.getDeviceModel();
        final String deviceSDKLevel = optOutStatus?null:mDeviceInfo.getDeviceSDKLevel();
        final String deviceHardwareName = optOutStatus?null:mDeviceInfo.getDeviceHardwareName();
        final String localeCountry = optOutStatus?null:mDeviceInfo.getLocaleCountry();
        final String localeLanguage = optOutStatus?null:mDeviceInfo.getLocaleLanguage();
        final int currentOrientation = mOrientationProvider.getOrientation();
        final String timezone = optOutStatus?null:mTimezoneInfo.getTimezoneAbbreviation();
        final String timezoneOffset = optOutStatus?null:String.valueOf(mTimezoneInfo.getTimezoneOffset());
        final DeviceInfo.Rect visibleWindowSize = mDeviceInfo.getVisibleWindowSize();
        final boolean isConnectedToWifi = mDeviceInfo.isConnectedToWifi();
        // Both offer flags are always sent as false.
        final boolean offersInstalledFlag = false;
        final boolean offersTrackFlag = false;
        final Location location = mLocationService.getRawLastKnownLocation(activity);
        // Boxed Doubles let a missing location be sent as null, whereas ActivityMonitor's resume
        // path sends 0 in that case.
        final Double latitude = optOutStatus?null:((location != null) ? Double.valueOf(location.getLatitude()) : null);
        final Double longitude = optOutStatus?null:((location != null) ? Double.valueOf(location.getLongitude()) : null);
        final Double locationAccuracy = optOutStatus?null:((location != null) ? Double.valueOf(location.getAccuracy()) : null);
        final double scaleFactor = mDeviceInfo.getScreenScale();
        // Not opted out gives an empty carrier string, opted out gives null.
        final String carrier = optOutStatus?null:("");
        final String gameBundleID = mDeviceInfo.getApplicationBundleName();
        final String deviceID = mDeviceInfo.getAndroidID();

        // Every value above is captured before the task starts, so the request reports device
        // state from the moment startSession was called; only the advertising id is looked up
        // asynchronously.
        PlayServicesAdvertisingIdTask task = new PlayServicesAdvertisingIdTask(activity) {
            @Override
            protected void onPostExecute(final String advertisingId) {
                // Stored on the RequestBuilder before the request is made, so the id is in place
                // when the session request is built.
                mRequestBuilder.setAdvertisingId(advertisingId);

                // The distribution id is always sent as null.
                final String distributionId = null;

                mApi.startSession(
                        deviceBuildUser,
                        deviceModel,
                        deviceSDKLevel,
                        deviceHardwareName,
                        localeCountry,
                        localeLanguage,
                        currentOrientation,
                        timezone,
                        timezoneOffset,
                        visibleWindowSize.height,
                        visibleWindowSize.width,
                        visibleWindowSize.top,
                        visibleWindowSize.bottom,
                        isConnectedToWifi,
                        offersInstalledFlag,
                        offersTrackFlag,
                        latitude,
                        longitude,
                        locationAccuracy,
                        scaleFactor,
                        optOutStatus, //optOutStatus
                        carrier,  //networkCarrier
                        gameBundleID,
                        deviceID,
                        distributionId);
            }
        };

        // Returns as soon as the task is started; the session request goes out only when
        // onPostExecute runs.
        task.execute();
    }

	/**
	 * Replaces the listener inside the shared wrapper, so managers built in the constructor pick
	 * up the new listener without being rebuilt.
	 */
	public void setListener(@Nullable FuseSDKListener listener) {
		this.mListener.setListener(listener);
	}

	public void setGameDataListener(@Nullable GameDataListener listener) {
		this.mListener.setGameDataListener(listener);
	}

	private boolean internalLoggingChecked = false;
    
}
