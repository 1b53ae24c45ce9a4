/*
 * Implements the SDK listener with overrides that do nothing: each callback ignores its arguments
 * and returns without any side effect.
 */
package com.zalvebex.listener;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.IAPOfferInfo;
import com.zalvebex.RewardedInfo;
import com.zalvebex.VGOfferInfo;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.Date;

/**
 * Because the class is concrete, an instance can be registered directly, or a subclass can
 * override only the events it cares about and leave the rest as no-ops.
 */
public class FuseSDKListenerStub implements FuseSDKListener {

    @Override
    public void sessionStartReceived() {

    }

    @Override
    public void sessionLoginError(FuseError errorCode) {

    }

    @Override
    public void gameConfigurationReceived() {

        // stub
    }

    /**
     * The account type comes in as a raw int code rather than an AccountType.
     */
    @Override
    public void accountLoginComplete(final int accountType, final String accountId) {

        // stub
    }

    @Override
    public void accountLoginError(final String accountId, final FuseError errorCode) {

        // stub
    }

    @Override
    public void notificationAction(final String action) {

        // stub
    }

    @Override
    public void notificationWillClose() {
        // stub

    }

    @Override
    public void friendAdded(final String fuseID, final FuseError errorCode) {
        // stub

    }

    @Override
    public void friendRemoved(final String fuseID, final FuseError errorCode) {
        // stub

    }

    @Override
    public void friendAccepted(final String fuseID, final FuseError errorCode) {
        // stub

    }

    @Override
    public void friendRejected(final String fuseID, final FuseError errorCode) {
        // stub

    }

    @Override
    public void friendsMigrated(final String fuseID, final FuseError errorCode) {
        // stub

    }

    @Override
    public void friendsListUpdated(ArrayList<Player> friends) {

        // stub
    }

    @Override
    public void friendsListError(FuseError errorCode) {

        // stub
    }



    /**
     * The verification result and both transaction ids are discarded here, so a subclass must
     * override this method to act on purchase checks.
     */
    @Override
    public void purchaseVerification(int verified, String transactionId, String originalTransactionId) {

        // stub
    }

    @Override
    public void adAvailabilityResponse(boolean available, String zoneId, int adType) {
        // stub
    }

    @Override
    public void adWillClose() {


        // stub
    }

    @Override
    public void adFailedToDisplay() {

    }

    @Override
    public void adDidShow(int networkID, int mediaType) {
        // stub

    }

    /**
     * Reward details are ignored, so no reward is granted unless a subclass overrides this method.
     */
    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardInfo) {
        // stub

    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo) {
        // stub

    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo) {
        // stub

    }

    @Override
    public void timeUpdated(Date date) {
        // stub

    }

    @Override
    public void didReceiveGCMRegistrationToken(String newRegistrationID) {
        // stub

    }

    /**
     * The url is not opened or handled, so an ad click does nothing unless this method is
     * overridden.
     */
    @Override
    public void handleAdClickWithUrl(@NonNull String url) {
// Stubbed implementation
    }

}
