/*
 * Builds and shows the rewarded-ad dialogs and routes the user's responses to
 * RichMediaDialog.onUserResponse as accept or decline.
 */
package com.zalvebex.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;

public class DialogFactory {

    /**
     * Offer dialog: accept reports true, while decline or cancel reports false. It is not
     * cancelable and ignores outside touches, so the user must pick a button.
     */
    public AlertDialog showRewardedOfferDialog(@NonNull Activity activity,
                                               @NonNull String message,
                                               @NonNull String acceptText,
                                               @NonNull String declineText,
                                               @NonNull final RichMediaDialog richMediaDialog) {
        DialogInterface.OnClickListener acceptClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                richMediaDialog.onUserResponse(true);
            }
        };

        DialogInterface.OnClickListener declineClickListener  = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                richMediaDialog.onUserResponse(false);
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                richMediaDialog.onUserResponse(false);
            }
        };

        AlertDialog.Builder dBuilder = new AlertDialog.Builder(activity).
                setCancelable(false).
                setOnCancelListener(cancelListener).
                setMessage(message).
                setPositiveButton(acceptText, acceptClickListener).
                setNegativeButton(declineText, declineClickListener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // Jelly Bean MR1 and later
            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    richMediaDialog.onUserResponse(true);
                }
            };
            dBuilder.setOnDismissListener(dismissListener);
        }

        AlertDialog alertDialog = dBuilder.create();

        // Set on the built dialog because AlertDialog.Builder has no setting for outside touches.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Confirmation dialog: it only acknowledges, so the button, a cancel and a dismiss all report
     * true.
     */
    public AlertDialog showRewardedConfirmationDialog(@NonNull Activity activity,
                                                      @NonNull String buttonText,
                                                      @NonNull String message,
                                                      @NonNull final RichMediaDialog richMediaDialog) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                richMediaDialog.onUserResponse(true);
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                richMediaDialog.onUserResponse(true);
            }
        };

        // Unlike the offer dialog, this one can be cancelled with back, but outside touches are
        // still ignored.
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(activity).
                setCancelable(true).
                setOnCancelListener(cancelListener).
                setMessage(message).
                setNeutralButton(buttonText, clickListener);

        // AlertDialog.Builder gained setOnDismissListener only in API 17, which is why the version
        // is checked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // Jelly Bean MR1 and later
            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    richMediaDialog.onUserResponse(true);
                }
            };
            dBuilder.setOnDismissListener(dismissListener);
        }

        AlertDialog alertDialog = dBuilder.create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        return alertDialog;
    }

}
