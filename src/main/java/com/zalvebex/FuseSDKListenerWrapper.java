/*
 * Forwards every FuseSDKListener callback to a replaceable delegate and every GameDataListener
 * callback to a separate optional one. The main delegate is never null: it starts as a
 * FuseSDKListenerStub, and setListener puts a new stub back when given null, so forwarding needs
 * no null checks. The game data delegate has no stub, so its three callbacks check for null and
 * drop the event when none is set. Every callback runs on the caller's thread except
 * adAvailabilityResponse, which is posted to the main looper.
 */
package com.zalvebex;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.listener.FuseSDKListenerStub;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Wrapper for {@link FuseSDKListener} that prevents crashes if listener is not set
 */
public class FuseSDKListenerWrapper implements FuseSDKListener, GameDataListener {

    /**
     * Never null; setListener replaces a null argument with a fresh stub.
     */
    private FuseSDKListener listener = new FuseSDKListenerStub();
    /**
     * May be null; game data events are dropped until setGameDataListener supplies a listener.
     */
    private GameDataListener gameDataListener;
    /**
     * Bound to the main looper at construction, so posted runnables run on the main thread
     * whichever thread calls in.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Direct callbacks like this one reach the delegate synchronously on whatever thread delivers
     * them.
     */
    @Override
    public void sessionStartReceived() {
        listener.sessionStartReceived();
    }

    @Override
    public void sessionLoginError(FuseError error) {
        listener.sessionLoginError(error);
    }

    @Override
    public void gameConfigurationReceived() {
        listener.gameConfigurationReceived();
    }

    @Override
    public void accountLoginComplete(int accountType, String accountId) {
        listener.accountLoginComplete(accountType, accountId);
    }

    @Override
    public void accountLoginError(String accountId, FuseError error) {
        listener.accountLoginError(accountId, error);
    }

    @Override
    public void notificationAction(String message) {
        listener.notificationAction(message);
    }

    @Override
    public void notificationWillClose() {
        listener.notificationWillClose();
    }

    @Override
    public void friendAdded(String fuseId, FuseError addFriendsError) {
        listener.friendAdded(fuseId, addFriendsError);
    }

    @Override
    public void friendRemoved(String fuseId, FuseError removeFriendsError) {
        listener.friendRemoved(fuseId, removeFriendsError);
    }

    @Override
    public void friendAccepted(String fuseId, FuseError acceptFriendsError) {
        listener.friendAccepted(fuseId, acceptFriendsError);
    }

    @Override
    public void friendRejected(String fuseId, FuseError rejectFriendsError) {
        listener.friendRejected(fuseId, rejectFriendsError);
    }

    @Override
    public void friendsMigrated(String fuseId, FuseError migrateFriendsError) {
        listener.friendsMigrated(fuseId, migrateFriendsError);
    }

    @Override
    public void friendsListUpdated(ArrayList<Player> friendList) {
        listener.friendsListUpdated(friendList);
    }

    @Override
    public void friendsListError(FuseError getFriendsError) {
        listener.friendsListError(getFriendsError);
    }

    @Override
    public void purchaseVerification(int verified, String transactionId, String originalTransactionId) {
        listener.purchaseVerification(verified, transactionId, originalTransactionId);
    }

    /**
     * Unlike the other callbacks, this one is deferred: the arguments are final so the runnable
     * can capture them, and the method returns before the delegate sees the response.
     */
    @Override
    public void adAvailabilityResponse(final boolean areAdsAvailable, final String fuseZoneId, final int adType) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener field is read when the runnable runs, not when it is posted, so if
                // setListener is called in between, the new listener or stub receives the
                // response.
                listener.adAvailabilityResponse(areAdsAvailable, fuseZoneId, adType);
            }
        });

    }

    @Override
    public void adWillClose() {
        listener.adWillClose();
    }

    @Override
    public void adFailedToDisplay() {
        listener.adFailedToDisplay();
    }

    @Override
    public void adDidShow(int networkID, int mediaType) {
        listener.adDidShow(networkID, mediaType);
    }

    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardedDict) {
        listener.rewardedAdCompleteWithObject(rewardedDict);
    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo iapOfferInfo) {
        listener.IAPOfferAcceptedWithObject(iapOfferInfo);
    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo vgInfo) {
        listener.virtualGoodsOfferAcceptedWithObject(vgInfo);
    }

    @Override
    public void timeUpdated(Date date) {
        listener.timeUpdated(date);
    }

    @Override
    public void didReceiveGCMRegistrationToken(String newRegistrationID) {
        listener.didReceiveGCMRegistrationToken(newRegistrationID);
    }

    @Override
    public void handleAdClickWithUrl(@NonNull String url) {
        listener.handleAdClickWithUrl(url);
    }

    /**
     * Affects all later direct callbacks and any adAvailabilityResponse still queued; null
     * installs a fresh stub rather than clearing the field.
     */
    public void setListener(@Nullable FuseSDKListener newListener) {
        if (newListener != null) {
            listener = newListener;
        } else {
            listener = new FuseSDKListenerStub();
        }
    }

    @Override
    public void gameDataReceived(@NonNull String fuseId, @NonNull HashMap<String, String> gameData, int requestId) {
        // This check is needed because, unlike listener, gameDataListener has no stub default.
        if (gameDataListener != null) {
            gameDataListener.gameDataReceived(fuseId, gameData, requestId);
        }
    }

    @Override
    public void gameDataError(FuseError error, int requestId) {
        if (gameDataListener != null) {
            gameDataListener.gameDataError(error, requestId);
        }
    }

    @Override
    public void gameDataSetAcknowledged(int requestId) {
        if (gameDataListener != null) {
            gameDataListener.gameDataSetAcknowledged(requestId);
        }
    }

    /**
     * Passing null turns game data forwarding off again; no stub is installed.
     */
    public void setGameDataListener(GameDataListener listener) {
        gameDataListener = listener;
    }

}
