package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID, the GCM push token service (Play services is not
 * served by any registry reachable here). The instance id is one random id made the first time
 * and kept for the device in the app's SharedPreferences; a token is that id plus a digest of the
 * id, the authorized entity (the sender ids) and the scope, so it is the same for the same senders
 * and differs between senders. No network is used.
 */
public class InstanceID {
    private static final String PREFS_FILE = "gms_stand_in_instance_id";
    private static final String KEY_ID = "instance_id";

    @NonNull
    private final Context mContext;

    private InstanceID(@NonNull Context context) {
        mContext = context;
    }

    @NonNull
    public static InstanceID getInstance(@NonNull Context context) {
        return new InstanceID(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * A blocking call like the real one: on the main thread it fails with IOException("MAIN_THREAD").
     */
    @NonNull
    public String getToken(@NonNull String authorizedEntity, @NonNull String scope) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        String instanceId = getInstanceId();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((instanceId + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
            // Unlike a token issued by GCM, this one is computed locally and stays the same for as
            // long as the stored id does.
            return instanceId + ":" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 not available", e);
        }
    }

    private String getInstanceId() {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return id;
        }
    }
}
