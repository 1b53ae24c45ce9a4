package com.zalvebex.mraid;

/**
 * Receives the events of an {@link MRAIDInterstitial}: loaded or failed to load, shown, hidden,
 * and the buttons the user pressed.
 */
public interface MRAIDInterstitialListener {
    /**
     * Each callback gets the interstitial it concerns, so one listener can tell several
     * interstitials apart.
     */
    void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialFailedToLoad(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialAcceptPressed(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialRejectPressed(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialReplayVideoPressed(MRAIDInterstitial mraidInterstitial);
}
