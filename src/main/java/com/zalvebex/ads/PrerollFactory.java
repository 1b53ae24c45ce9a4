package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.Reward;

/**
 * Factory that creates preroll objects.
 */
public class PrerollFactory {
    @NonNull private final MRaidInterstitialFactory mMraidInterstitialFactory;
    @NonNull private final DialogFactory mDialogFactory;

    public PrerollFactory(@NonNull MRaidInterstitialFactory mraidinterstitialFactory,
                          @NonNull DialogFactory dialogFactory) {
        mMraidInterstitialFactory = mraidinterstitialFactory;
        mDialogFactory = dialogFactory;
    }

    /**
     * Creates a new Preroll object.  Returns a non-null value if the specified
     * reward has a preroll.
     * @param reward The reward to use
     * @param prerollAcceptText The preroll accept text
     * @param prerollRejectText The preroll reject text
     */
    public @Nullable Preroll create(@Nullable Reward reward, String prerollAcceptText, String prerollRejectText) {
        // Returns null unless the reward has a plain or rich media preroll, so callers must treat
        // null as "no preroll".
        if (reward == null || 
                !(reward.hasPreRollMessage() || reward.hasRichMediaPreroll())) {
            return null;
        }

        RichMediaDialog.MraidConfig mraidConfig = null;
        if (reward.hasRichMediaPreroll()) {
            // Only rich media prerolls get an MRAID config; a null config makes the base class
            // show a plain yes/no dialog.
            mraidConfig = new RichMediaDialog.MraidConfig(reward.richMediaPrerollScript);
        }

        // The three-argument config leaves continueText null, which selects the yes/no offer
        // dialog in the base class.
        RichMediaDialog.DialogConfig dialogConfig = new RichMediaDialog.DialogConfig(
                prerollAcceptText,
                prerollRejectText,
                reward.preRollMessage);

        return new Preroll(mraidConfig, dialogConfig, mMraidInterstitialFactory, mDialogFactory);
    }
}
