package com.zalvebex.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Handles the postroll for a rewarded offer.  The postroll is an extra step
 * that is shown to the user after they have completed the offer.
 */
public class Postroll extends RichMediaDialog {

    private boolean mHasResponded;
    @Nullable private AdDisplayRequest mAdDisplayRequest;

    public Postroll(@Nullable MraidConfig mraidConfig,
                    @NonNull DialogConfig dialogConfig,
                    @NonNull MRaidInterstitialFactory mRaidInterstitialFactory,
                    @NonNull DialogFactory dialogFactory) {
        super(mraidConfig, dialogConfig, mRaidInterstitialFactory, dialogFactory);
    }

    /**
     * Display the postroll user interface.
     * @param parent The calling activity
     * @param adDisplayRequest The ad display request object
     */
    public void display(@NonNull Activity parent, @NonNull AdDisplayRequest adDisplayRequest) {
        mAdDisplayRequest = adDisplayRequest;
        display(parent);
    }

    /**
     * Builds the interstitial ahead of display; display then reuses it rather than creating a
     * second one.
     */
    public void preload(@NonNull Activity parent) {
        createMraidInterstitial(parent);
    }

    /**
     * User response handler for the postroll that gets called on user response.
     * @param accepted Not used by the postroll.
     */
    @Override
    protected void onUserResponse(boolean accepted) {
        // Both the hide and the accept or reject callbacks can arrive for one interstitial, so
        // only the first response is acted on.
        if (mHasResponded) {
            return;
        }
        mHasResponded = true;

        // The response is still marked as handled when no request was given, so a later display
        // cannot trigger a close notification.
        if (mAdDisplayRequest == null) {
            return;
        }

        mAdDisplayRequest.onPostrollClosed();
    }


}
