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
     * if the specified callback indicates that there is a
     * postroll.
     * @param callback The callback.
     * @param dialogTitle The text of the continue button.
     */
    public @Nullable Postroll create(@Nullable Reward callback, String dialogTitle) {
        // Returns null when there is no reward, or when the reward has neither a plain message nor
        // a rich media postroll, so callers must handle a missing postroll.
        if (callback == null ||
                !(callback.hasPostRollMessage() || callback.hasRichMediaPostroll())) {
            return null;
        }

        RichMediaDialog.MraidConfig mraidConfig = null;
        if (callback.hasRichMediaPostroll()) {
            // The MRAID config is only set for rich media; when it stays null the base class falls
            // back to the plain text dialog.
            mraidConfig = new RichMediaDialog.MraidConfig(callback.richMediaPostrollScript);
        }

        // The two-argument config sets only continueText, which makes the base class show the
        // confirmation dialog rather than the yes/no offer dialog.
        RichMediaDialog.DialogConfig dialogConfig = new RichMediaDialog.DialogConfig(dialogTitle,
                callback.postRollMessage);

        return new Postroll(mraidConfig, dialogConfig, mMraidInterstitialFactory, mDialogFactory);
    }
}
