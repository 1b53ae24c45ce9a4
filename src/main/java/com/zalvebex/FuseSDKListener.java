package com.zalvebex;

import android.support.annotation.NonNull;

import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.Date;

/**
 FuseSDKListener is a notification mechanism (a listener) which interacts directly with the SDK.<br>
 <br>
 The listener supplied to {@link FuseSDK#init} has its methods invoked on specific events.

 @see FuseSDK
 */
public interface FuseSDKListener
{
    /**
     Called when the SDK receives a start session response from the FUSE servers and is ready for use.

     */
    void sessionStartReceived();

    /**
     Called when an error occurs while starting the session.

     */
    void sessionLoginError(FuseError error);

    /**
     Called when the SDK receives a remote configuration for the game.
     */
    void gameConfigurationReceived();

    /**
     Called when the account is successfully linked.

     @param linkedAccount Account type.
     @param accountId Account id that is linked.
     */
    void accountLoginComplete(int linkedAccount, String accountId);

    /**
     Called when an error occurs linking account.

     @param accountId Account id that is attempted to link.
     @param error {@link FuseError FuseErrors} generated.
     */
    void accountLoginError(String accountId, FuseError error);

    /**
     Called when the system is about to display a push notification.
     @param message Contents of the push notification.
     */
    void notificationAction(String message);

    /**
     Called when the system is about to hide a push notification.
     */
    void notificationWillClose();


    /**
     Called when a friend was added
     @param fuseID The ID for the friend added.
     @see FuseError
     */
    void friendAdded(String fuseID, FuseError error);


    /**
     Called when a friend was removed
     @param fuseID The ID for the friend removed.
     @see FuseError
     */
    void friendRemoved(String fuseID, FuseError error);


    /**
     Called when a friend was accepted
     @param fuseID The ID for the friend accepted.
     @see FuseError
     */
    void friendAccepted(String fuseID, FuseError error);


    /**
     Called when a friend was rejected
     @param fuseID The ID for the friend rejected.
     @see FuseError
     */
    void friendRejected(String fuseID, FuseError error);


    /**
     Called when a friend migration is complete
     @param fromFuseID The ID for the old FUSE ID.
     @see FuseError
     */
    void friendsMigrated(String fromFuseID, FuseError error);

    /**
     * Receives Player objects, the same element type that FuseSDK.getFriendsList returns from its
     * cache.
     */
    void friendsListUpdated( ArrayList<Player> players );

    /**
     * Error counterpart of friendsListUpdated, carrying a FuseError instead of players.
     */
    void friendsListError(FuseError error);

    /**
     @param verified verification status of the purchase.
     @param transactionId transaction ID of the IAP.
     @param originalTransactionId original transaction ID of the IAP.
     */
    void purchaseVerification( int verified, String transactionId, String originalTransactionId );

    /**
     * The zone id arrives here as a String.
     */
    void adAvailabilityResponse(boolean available, String ad_zone_id, int adFormatType);

    /**
     Called when an ad will close on screen.
     */
    void adWillClose();

    /**
     Called when an ad could not be displayed.
     */
    void adFailedToDisplay();

    /**
     Called when an ad did open on screen.
     */
    void adDidShow(int networkID, int mediaType);

    /**
     Called when the user completes a rewarded ad.

     @param rewardInfo Object holding rewarded data.
     */

    void rewardedAdCompleteWithObject(RewardedInfo rewardInfo);

    /**
     * Receives the IAPOfferInfo type that FuseSDK.getIAPOfferInfoForZoneID returns.
     */
    void IAPOfferAcceptedWithObject(IAPOfferInfo iapInfo);

    /**
     * Receives the VGOfferInfo type that FuseSDK.getVirtualGoodsOfferInfoForZoneID returns.
     */
    void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo);

    /**
     Called when the time is updated.

     @param time Current time
     */
    void timeUpdated( Date time);

    /**
     Callback to receive the Google Cloud Messaging (GCM) token when the SDK has received it for your APP.

     @param token The "registration" token received from the Google Cloud Messaging (GCM).
     */
    void didReceiveGCMRegistrationToken( String token);

    /**
     Click URL for current ad.  This function will be called only if "FuseSDKOption_HandleAdURLs" is set.
     The implementer then is responsible for invoking this URL.
     <pre>
     private FuseSDKListener listener = new FuseSDKListener() {
     &#64;Override
     public void handleAdClickWithUrl(String url) {
         Intent i = new Intent(Intent.ACTION_VIEW);
         i.setData(Uri.parse(url));
         startActivity(i);
     }
     };
     </pre>
     @param clickURL Click URL received from server.
     @see FuseSDK#init
     @see FuseSDKConstants#FuseConfigurationKey_HandleAdUrls
     */
    void handleAdClickWithUrl(@NonNull String clickURL);

}
