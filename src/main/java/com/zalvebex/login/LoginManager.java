/*
 * Logs a user in through one of several identity providers and remembers the resulting account for
 * the rest of the SDK. Each public loginWith method checks its required arguments, answering
 * missing ones with BAD_DATA and a null account ID, then calls login with empty strings for the
 * parts that provider lacks. login registers the ID with the API, and only a response whose
 * account has no error becomes the logged-in account; the getters return null until then.
 */
package com.zalvebex.login;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.api.API;
import com.zalvebex.api.Action;
import com.zalvebex.api.Response;
import com.zalvebex.player.Gender;

public class LoginManager {
    @NonNull
    private final API mApi;
    @NonNull
    private final FuseSDKListener mListener;
    /**
     * Holds the last successful login; a later failed login leaves it in place.
     */
    private Account mLoggedInAccount = null;

    public LoginManager(@NonNull API api, @NonNull FuseSDKListener listener) {
        mApi = api;
        mListener = listener;
    }

    @Nullable
    public String getLoggedInFuseID() {
        return mLoggedInAccount != null ? mLoggedInAccount.fuseId : null;
    }

    @Nullable
    public String getOriginalAccountID() {
        return mLoggedInAccount != null ? mLoggedInAccount.accountId : null;
    }

    @Nullable
    public AccountType getOriginalAccountType() {
        return mLoggedInAccount != null ? mLoggedInAccount.accountType : null;
    }

    @Nullable
    public String getOriginalAccountAlias() {
        return mLoggedInAccount != null ? mLoggedInAccount.alias : null;
    }

    public void loginWithFacebook(@Nullable String facebookId, @Nullable String name, @Nullable String accessToken) {
        if (facebookId == null || name == null || accessToken == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);
            return;
        }
        login(facebookId, name, Gender.UNKNOWN, accessToken, AccountType.FUSE_FACEBOOK);
    }

    public void loginWithTwitter(@Nullable String twitterId, @Nullable String alias) {
        if (twitterId == null || alias == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);
            return;
        }
        login(twitterId, alias, Gender.UNKNOWN, "", AccountType.FUSE_TWITTER);
    }

    public void loginWithFuse(@Nullable String fuseID, @Nullable String alias) {
        if (fuseID == null || alias == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);
            return;
        }
        login(fuseID, alias, Gender.UNKNOWN, "", AccountType.FUSE_USER);
    }

    public void loginWithEmail(@Nullable String email, @Nullable String alias) {
        if (email == null || alias == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);
            return;
        }
        login(email, alias, Gender.UNKNOWN, "", AccountType.FUSE_EMAIL);
    }

    public void loginWithDevice(@Nullable String alias) {
        if (alias == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);
            return;
        }
        // Device login sends an empty account ID and an empty token, so only the alias and the
        // account type distinguish the request.
        login("", alias, Gender.UNKNOWN, "", AccountType.FUSE_DEVICE_ID);
    }

    public void loginWithGooglePlay(@Nullable String token, @Nullable String alias) {
        if (token == null || alias == null) {
            mListener.accountLoginError(null, FuseError.BAD_DATA);
            return;
        }
        // The Google Play token travels as the access token, with an empty account ID.
        login("", alias, Gender.UNKNOWN, token, AccountType.FUSE_GOOGLE_PLAY);
    }

    /**
     * Shared path for every provider; the public methods here always pass Gender.UNKNOWN. Errors
     * carry a null account ID unless the server returned an account.
     */
    void login(@NonNull String accountID, @NonNull final String alias, @NonNull Gender gender, @NonNull String accessToken, @NonNull AccountType accountType) {
        mApi.registerLoginID(accountID, accountType.value(), alias, gender.value(), accessToken, new Action.ActionListener<LoginManager>(this) {
            @Override
            public void onActionRequestCompleted(LoginManager context, Response response) {
                final Account userAccount = response.userAccount;
                if (userAccount == null) {
                    mListener.accountLoginError(null, FuseError.SERVER_ERROR);
                }
                else if (userAccount.errorCode == FuseError.NONE) {
                    // The alias from the request replaces whatever alias the response carried, so
                    // getOriginalAccountAlias returns what the caller passed.
                    userAccount.setAlias(alias);
                    // The account is stored before accountLoginComplete fires, so the listener can
                    // already read it through the getters.
                    context.setLoggedInAccount(userAccount);
                    mListener.accountLoginComplete(userAccount.accountType.value(), userAccount.accountId);
                }
                else {
                    // The server answered with an account but a non-NONE error code, which is
                    // forwarded along with that account's ID.
                    mListener.accountLoginError(userAccount.accountId, userAccount.errorCode);
                }
            }

            @Override
            public void onActionRequestFailed(LoginManager loginManager, @NonNull FuseError error) {
                mListener.accountLoginError(null, error);
            }
        });
    }

    /**
     * Replaces the current account directly, without any request or check.
     */
    public void setLoggedInAccount(@NonNull Account account) {
        mLoggedInAccount = account;
    }

    @Nullable
    public Account getAccount() {
        return mLoggedInAccount;
    }

}
