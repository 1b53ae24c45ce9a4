/*
 * Hosts the active ad display request in a full activity. It picks up the request at creation,
 * hands itself to the request on each resume and reports its own destruction. Without a request,
 * it finishes on resume.
 */
package com.zalvebex.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ContainerActivity extends Activity {
    public static final String BACKGROUND_COLOR = "background_color";

    @Nullable
    AdDisplayRequest adDisplayRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once at creation, so a later change to the static field does not affect this
        // activity.
        adDisplayRequest = AdDisplayRequest.activeAdDisplayRequest;

        Intent launchIntent = getIntent();

        // Defaults to transparent when the launch intent has no color extra.
        int backgroundColor = launchIntent.getIntExtra(BACKGROUND_COLOR, Color.TRANSPARENT);

        getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adDisplayRequest != null) {
            adDisplayRequest.onContainerActivityResumed(this);
        } else {
            finish();
        }
    }

    public void openUrl(@NonNull String urlString) {
        Uri webpage = Uri.parse(urlString);

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Starts the view intent only if some activity can handle it; otherwise the URL is dropped
        // without notice.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adDisplayRequest != null) {
            adDisplayRequest.onContainerDestroyed();
        }
    }

}
