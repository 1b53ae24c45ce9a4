package com.zalvebex.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.mraid.MRAIDInterstitial;
import com.zalvebex.mraid.MRAIDInterstitialListener;

import java.util.Date;

/**
 * Base class for Preroll and Postroll.  This class displays an MRAID ad
 * if it is set, otherwise it will display a plain text dialog box
 */
public abstract class RichMediaDialog implements MRAIDInterstitialListener {

    private static final String BASE_URL = "http://www.zalvebex.com";
    private static final int BACKGROUND_COLOR = 0;

    public static class MraidConfig {
        @NonNull public final String script;

        public MraidConfig(@NonNull String script) {
            this.script = script;
        }
    }

    /**
     * Exactly one of continueText or the yes/no pair is set, depending on the constructor used;
     * createAndShowDialog picks the dialog style from whether continueText is null.
     */
    public static class DialogConfig {
        @Nullable public final String yesText;
        @Nullable public final String noText;
        @Nullable public final String continueText;
        @NonNull public final String message;

        public DialogConfig(@NonNull String yesText, @NonNull String noText, @NonNull String message) {
            this.yesText = yesText;
            this.noText = noText;
            this.message = message;
            continueText = null;
        }

        public DialogConfig(@NonNull String continueText, @NonNull String message) {
            this.continueText = continueText;
            this.yesText = null;
            this.noText = null;
            this.message = message;
        }

    }

    @Nullable final MraidConfig mMraidConfig;
    @NonNull final DialogConfig mDialogConfig;
    private final MRaidInterstitialFactory mMraidInterstitialFactory;
    private final DialogFactory mDialogFactory;
    @Nullable MRAIDInterstitial mMraidInterstitial;
    private Date mStartTime;
    /** The activity given to display; null while the dialog is only preloaded. */
    @Nullable private Activity mParent;
    private boolean mLoaded;
    private boolean mFailedToLoad;

    public RichMediaDialog(@Nullable MraidConfig mraidConfig,
                           @NonNull DialogConfig dialogConfig,
                           @NonNull MRaidInterstitialFactory mRaidInterstitialFactory,
                           @NonNull DialogFactory dialogFactory) {
        mMraidConfig = mraidConfig;
        mDialogConfig = dialogConfig;
        mMraidInterstitialFactory = mRaidInterstitialFactory;
        mDialogFactory = dialogFactory;
    }

    /**
     * Display the selected dialog.  If an mraid config is set, the
     * rich media ad is used.  Else it will display a plain text
     * dialog box.
     * @param parent The parent activity
     */
    void display(@NonNull final Activity parent) {
        mStartTime = new Date();
        mParent = parent;

        // Rich media takes precedence; the text dialog is used when no MRAID config exists or the
        // rich media failed to load.
        if (mMraidConfig != null && !mFailedToLoad) {
            createAndShowRichMedia(parent);
        } else {
            createAndShowDialog(parent);
        }
    }

    void createAndShowRichMedia(Activity parent) {
        if (mMraidConfig == null) {
            return;
        }

        // A preloaded interstitial is reused, so display after preload does not create a second
        // one. One that has loaded shows now; else showing happens in mraidInterstitialLoaded.
        if (mMraidInterstitial == null) {
            createMraidInterstitial(parent);
        } else if (mLoaded) {
            mMraidInterstitial.show();
        }
    }

    void createMraidInterstitial(Activity parent) {
        if (mMraidConfig == null) {
            return;
        }
        // This object is passed as the interstitial listener, so the load, hide and button
        // callbacks below drive the user response.
        mMraidInterstitial = mMraidInterstitialFactory.createInterstitial(parent,
                BASE_URL,
                mMraidConfig.script,
                BACKGROUND_COLOR,
                new String[0],
                this,
                null);
    }

    void createAndShowDialog(Activity parent) {
        if (mDialogConfig.continueText == null) {
            mDialogFactory.showRewardedOfferDialog(parent,
                    mDialogConfig.message,
                    mDialogConfig.yesText,
                    mDialogConfig.noText,
                    this);
        } else {
            mDialogFactory.showRewardedConfirmationDialog(parent,
                    mDialogConfig.continueText,
                    mDialogConfig.message,
                    this);
        }
    }

    protected abstract void onUserResponse(boolean accepted);

    // Rich Media interstitial listener
    public void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial) {
        mLoaded = true;
        // Shows the stored interstitial rather than the argument; this relies on
        // createMraidInterstitial having assigned the field before loading completes. A preloaded
        // one waits for display.
        if (mParent != null) {
            mMraidInterstitial.show();
        }
    }

    public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {}

    public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
        // Closing the interstitial without a button press is treated as a rejection; subclasses
        // ignore it if a response was already recorded.
        onUserResponse(false);
    }

    public void mraidInterstitialFailedToLoad(MRAIDInterstitial mraidInterstitial) {
        // Falls back to the plain text dialog, now if displayed, else when display is called.
        mFailedToLoad = true;
        if (mParent != null) {
            createAndShowDialog(mParent);
        }
    }

    public void mraidInterstitialAcceptPressed(MRAIDInterstitial mraidInterstitial) {
        onUserResponse(true);
    }

    public void mraidInterstitialRejectPressed(MRAIDInterstitial mraidInterstitial) {
        onUserResponse(false);
    }

    public void mraidInterstitialReplayVideoPressed(MRAIDInterstitial mraidInterstitial) {

    }
}
