/*
 * An Activity that starts the SDK in onCreate with a container background colour and its own
 * listener, then tries to show one ad from the "default" zone. A session start triggers the first
 * preload, and each availability response either shows the ad or, while none is available,
 * schedules another preload one second later on the main looper. mPreloads caps the retries,
 * mAdShown keeps the ad to a single show, and mAdClosed records the close. Every other callback
 * only prints its arguments.
 */
package com.zalvebex.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.FuseSDK;
import com.zalvebex.FuseSDKConstants;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.IAPOfferInfo;
import com.zalvebex.RewardedInfo;
import com.zalvebex.VGOfferInfo;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The example game: starts the SDK, waits for an ad in the default zone and shows it once.
 * Its listener prints every callback.
 */
public class ExampleGame extends Activity {
    /**
     * Passed to FuseSDK.init as the game's app id.
     */
    public static final String APP_ID = "example-app";
    /**
     * Retries are scheduled only while fewer than this many preloads have been made, counting the
     * first one from sessionStartReceived.
     */
    private static final int MAX_PRELOADS = 10;

    /**
     * Bound to the main looper, so the delayed retry runs on the main thread whatever thread the
     * availability callback arrives on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts every preload call, including the first. With the cap of 10, the tenth unavailable
     * response schedules no further retry.
     */
    private int mPreloads;
    /**
     * Set before showAdForZoneID, so a later "available" response cannot show a second ad and an
     * "unavailable" one no longer schedules retries.
     */
    private boolean mAdShown;
    /**
     * Package-private rather than private, so code in the same package can poll it. Only
     * adWillClose sets it.
     */
    boolean mAdClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HashMap<String, String> options = new HashMap<>();
        options.put(FuseSDKConstants.FuseConfigurationKey_ContainerActivityBackgroundColor, "#202040");
        // mListener is a field initialised at construction, so it already exists when onCreate
        // passes it here. The options map carries only the container background colour key.
        FuseSDK.init(APP_ID, this, options, mListener);
    }

    /**
     * The counter is incremented before the request, so the cap check in adAvailabilityResponse
     * sees this attempt.
     */
    private void preload() {
        mPreloads++;
        FuseSDK.preloadAdForZoneID("default");
    }

    private final FuseSDKListener mListener = new FuseSDKListener() {
        @Override
        public void sessionStartReceived() {
            print("sessionStartReceived (SDK " + FuseSDK.libraryVersion() + ", connected " + FuseSDK.connected() + ")");
            // The first preload waits for the session, and every later one comes from the retry
            // path.
            preload();
        }

        @Override
        public void adAvailabilityResponse(boolean available, String zoneId, int adFormatType) {
            print("adAvailabilityResponse(" + available + ", " + zoneId + ", " + adFormatType + ")");
            // Shows in the zone the response names, with no display options.
            if (available && !mAdShown) {
                mAdShown = true;
                FuseSDK.showAdForZoneID(zoneId, null);
            } else if (!available && !mAdShown && mPreloads < MAX_PRELOADS) {
                // The ad's content comes shortly after the session starts: try again in a second.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs about 1000 ms after the unavailable response and adds one to
                        // mPreloads.
                        preload();
                    }
                }, 1000);
            }
        }

        @Override
        public void adDidShow(int adType, int mediaType) {
            print("adDidShow(" + adType + ", " + mediaType + ")");
        }

        @Override
        public void adWillClose() {
            print("adWillClose");
            // Set when the ad is about to close, not after it has closed.
            mAdClosed = true;
        }

        @Override
        public void adFailedToDisplay() {
            print("adFailedToDisplay");
        }

        @Override
        public void sessionLoginError(FuseError error) {
            print("sessionLoginError(" + error + ")");
        }

        @Override
        public void gameConfigurationReceived() {
            // Reads the configuration at the moment the callback fires and prints it.
            print("gameConfigurationReceived " + FuseSDK.getGameConfiguration());
        }

        @Override
        public void accountLoginComplete(int accountType, String accountId) {
            print("accountLoginComplete(" + accountType + ", " + accountId + ")");
        }

        @Override
        public void accountLoginError(String accountId, FuseError error) {
            print("accountLoginError(" + accountId + ", " + error + ")");
        }

        @Override
        public void notificationAction(String action) {
            print("notificationAction(" + action + ")");
        }

        @Override
        public void notificationWillClose() {
            print("notificationWillClose");
        }

        @Override
        public void friendAdded(String fuseId, FuseError error) {
            print("friendAdded(" + fuseId + ", " + error + ")");
        }

        @Override
        public void friendRemoved(String fuseId, FuseError error) {
            print("friendRemoved(" + fuseId + ", " + error + ")");
        }

        @Override
        public void friendAccepted(String fuseId, FuseError error) {
            print("friendAccepted(" + fuseId + ", " + error + ")");
        }

        @Override
        public void friendRejected(String fuseId, FuseError error) {
            print("friendRejected(" + fuseId + ", " + error + ")");
        }

        @Override
        public void friendsMigrated(String fuseId, FuseError error) {
            print("friendsMigrated(" + fuseId + ", " + error + ")");
        }

        @Override
        public void friendsListUpdated(ArrayList<Player> friends) {
            print("friendsListUpdated(" + friends + ")");
        }

        @Override
        public void friendsListError(FuseError error) {
            print("friendsListError(" + error + ")");
        }

        @Override
        public void purchaseVerification(int verified, String transactionId, String originalTransactionId) {
            print("purchaseVerification(" + verified + ", " + transactionId + ", " + originalTransactionId + ")");
        }

        @Override
        public void rewardedAdCompleteWithObject(RewardedInfo reward) {
            print("rewardedAdCompleteWithObject(" + reward + ")");
        }

        @Override
        public void IAPOfferAcceptedWithObject(IAPOfferInfo offer) {
            print("IAPOfferAcceptedWithObject(" + offer + ")");
        }

        @Override
        public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offer) {
            print("virtualGoodsOfferAcceptedWithObject(" + offer + ")");
        }

        @Override
        public void timeUpdated(Date time) {
            print("timeUpdated(" + time + ")");
        }

        @Override
        public void didReceiveGCMRegistrationToken(String token) {
            print("didReceiveGCMRegistrationToken(" + token + ")");
        }

        @Override
        public void handleAdClickWithUrl(@NonNull String url) {
            print("handleAdClickWithUrl(" + url + ")");
        }
    };

    /**
     * Writes to standard output with a "[game]" prefix, so the game's lines can be told apart from
     * other output.
     */
    private static void print(String line) {
        System.out.println("[game] " + line);
    }
}
