package com.zalvebex.mraid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the MRAID renderer, which is outside code and not part of this library. It does not
 * render MRAID: it reports loaded on the next pass of the main looper, and show() puts the text of
 * the markup (tags stripped) in a plain dialog whose Accept, Reject and Close buttons go to the
 * listener; the dialog's show and dismiss report show and hide.
 */
public class MRAIDInterstitial {
    private final Context context;
    private final String data;
    private final MRAIDInterstitialListener listener;

    public MRAIDInterstitial(Context context, String baseUrl, String data, int backgroundColor,
                             String[] supportedNativeFeatures,
                             MRAIDInterstitialListener listener,
                             MRAIDNativeFeatureListener nativeFeatureListener) {
        this.context = context;
        this.data = data;
        this.listener = listener;

        // Posted, never called from here: the creator assigns its field first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MRAIDInterstitial.this.listener.mraidInterstitialLoaded(MRAIDInterstitial.this);
            }
        });
    }

    public void show() {
        String text = data == null ? "" : data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.mraidInterstitialAcceptPressed(MRAIDInterstitial.this);
                    }
                })
                .setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.mraidInterstitialRejectPressed(MRAIDInterstitial.this);
                    }
                })
                .setNeutralButton("Close", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                listener.mraidInterstitialShow(MRAIDInterstitial.this);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.mraidInterstitialHide(MRAIDInterstitial.this);
            }
        });
        dialog.show();
    }
}
