package com.zalvebex.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Handles the preroll for a rewarded offer.  The preroll is displayed to the user
 * before the rewarded offer is shown.  Generally the preroll will ask the user
 * if they wish to accept the ad.
 */
public class Preroll extends RichMediaDialog {
    @Nullable
    private AdDisplayRequest mAdDisplayRequest;
    private boolean mHasResponded = false;

    public Preroll(@Nullable MraidConfig mraidConfig,
                   @NonNull DialogConfig dialogConfig,
                   @NonNull MRaidInterstitialFactory mRaidInterstitialFactory,
                   @NonNull DialogFactory dialogFactory) {
        super(mraidConfig, dialogConfig, mRaidInterstitialFactory, dialogFactory);
    }

    /**
     * User response handler for the preroll that gets called on user response
     * @param didAccept Whether the user accepted the ad
     */
    @Override
    public void onUserResponse(boolean didAccept) {
        // Only the first response counts, because a reject or accept press can be followed by a
        // hide callback that reports false.
        if (mHasResponded) {
            return;
        }
        mHasResponded = true;

        if (mAdDisplayRequest == null) {
            return;
        }

        // The flag is set before this call, so a re-entrant response from the request cannot
        // notify it twice.
        mAdDisplayRequest.onPrerollClosed(didAccept);
    }

    /**
     * Display the preroll to the user.
     * @param parent The calling activity
     * @param adDisplayRequest The ad display request object
     */
    public void display(@NonNull Activity parent, @NonNull AdDisplayRequest adDisplayRequest) {
        mAdDisplayRequest = adDisplayRequest;
        display(parent);
    }
}
