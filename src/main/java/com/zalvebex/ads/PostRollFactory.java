package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.Reward;

/**
 * Factory to create Postroll objects.
 */
public class PostRollFactory {
    @NonNull private final MRaidInterstitialFactory mMraidInterstitialFactory;
    @NonNull private final DialogFactory mDialogFactory;

    public PostRollFactory(@NonNull MRaidInterstitialFactory mraidinterstitialFactory,
                           @NonNull DialogFactory dialogFactory) {
        mMraidInterstitialFactory = mraidinterstitialFactory;
        mDialogFactory = dialogFactory;
    }

    /**
     * Create a Postroll object. Returns a non-null value
     * if the specified reward indicates that there is a
     * postroll.
     * @param reward The reward.
     * @param continueButtonText The text of the continue button.
     */
    public @Nullable Postroll create(@Nullable Reward reward, String continueButtonText) {
        // Returns null when there is no reward, or when the reward has neither a plain message nor
        // a rich media postroll, so callers must handle a missing postroll.
        if (reward == null ||
                !(reward.hasPostRollMessage() || reward.hasRichMediaPostroll())) {
            return null;
        }

        RichMediaDialog.MraidConfig mraidConfig = null;
        if (reward.hasRichMediaPostroll()) {
            // The MRAID config is only set for rich media; when it stays null the base class falls
            // back to the plain text dialog.
            mraidConfig = new RichMediaDialog.MraidConfig(reward.richMediaPostrollScript);
        }

        // The two-argument config sets only continueText, which makes the base class show the
        // confirmation dialog rather than the yes/no offer dialog.
        RichMediaDialog.DialogConfig dialogConfig = new RichMediaDialog.DialogConfig(continueButtonText,
                reward.postRollMessage);

        return new Postroll(mraidConfig, dialogConfig, mMraidInterstitialFactory, mDialogFactory);
    }
}
