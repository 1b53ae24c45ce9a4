/*
 * Registers user profile data with the API: parental consent, gender, age, birthday and opt-out.
 * Age and birthday get range checks, and invalid values are logged and dropped. The opt-out flag
 * is also cached in memory and in persistent storage, read once at construction. getOptOut
 * therefore returns the last setOptOut value or else the stored one.
 */
package com.zalvebex.analytics;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.zalvebex.api.API;
import com.zalvebex.log.FuseLog;
import com.zalvebex.player.Gender;
import com.zalvebex.util.PersistentStorage;

public class UserInfoManager {

    private static final String TAG = "UserInfoManager";

    private final API mApi;
    private final PersistentStorage mPersistentStorage;
    private boolean mOptOutStatus;

    public UserInfoManager(@NonNull API api, @NonNull PersistentStorage persistentStorage) {
        mApi = api;
        mPersistentStorage = persistentStorage;
        // parseBoolean gives false for a missing value or any text other than "true" (ignoring
        // case), so a user with nothing stored starts as not opted out.
        mOptOutStatus = Boolean.parseBoolean(mPersistentStorage.getValue(PersistentStorage.OPT_OUT));
    }

    public void registerParentalConsent(boolean consent) {
        mApi.registerParentalConsent(consent, null);
    }

    public void registerGender(@NonNull Gender gender) {
        if (gender == null) {
            return;
        }
        mApi.registerUserGender(gender.value(), null);
    }

    /**
     * Register user age.
     */
    public void registerAge(@IntRange(from=0) int age) {
        if (age < 0) {
            FuseLog.public_e(TAG, "Invalid age: " + age + ". Must be >= 0.");
            return;
        }
        mApi.registerUserAge(age, null);
    }

    public void registerBirthday(int year, int month, int day) {
        // Each field is range-checked on its own, so day 31 is accepted for any month, February
        // included.
        if (year < 0) {
            FuseLog.public_e(TAG, "Invalid year: " + year + ". Must be >= 0.");
            return;
        } else if (month < 1 || month > 12) {
            FuseLog.public_e(TAG, "Invalid month: " + month + ". Must be between 1 and 12.");
            return;
        } else if (day < 1 || day > 31) {
            FuseLog.public_e(TAG, "Invalid day: " + day + ". Must be between 1 and 31.");
            return;
        }
        // Each part is zero-padded to a fixed width: year 985 becomes 0985 and month 3 becomes 03.
        String birthday = String.format("%04d-%02d-%02d", year, month, day);
        mApi.registerUserBirthday(birthday, null);
    }

    public void setOptOut(boolean optOut) {
        // The cached flag and the stored value are both updated before the API call is made.
        mOptOutStatus = optOut;
        mPersistentStorage.setValue(PersistentStorage.OPT_OUT, optOut);
        mApi.registerUserOptOut(optOut, null);
    }

    public boolean getOptOut() {
        return mOptOutStatus;
    }

}
