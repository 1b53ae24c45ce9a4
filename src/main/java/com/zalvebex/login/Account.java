/*
 * Mutable record for a login, friend-action or friends-list result, with one constructor for each
 * use. Each constructor fills the fields it doesn't take with "", AccountType.NONE or an empty
 * list, so none of them start null. equals and hashCode cover every field, and the friends list is
 * treated as a set.
 */
package com.zalvebex.login;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.HashSet;

public class Account {

    @NonNull
    public String accountId;

    @NonNull
    public String alias;

    @NonNull
    public String fuseId;

    @NonNull
    public AccountType accountType;

    @NonNull
    public FuseError errorCode;

    @NonNull
    public ArrayList<Player> friends;

    @NonNull
    public String friendActionFuseId;

    /**
     * This is the login form, and it starts with an empty alias and no friends.
     */
    public Account(@NonNull final String accountId, @NonNull final String fuseId, @NonNull final AccountType accountType, @NonNull final FuseError errorCode){
        this.accountId=accountId;
        this.fuseId=fuseId;
        this.accountType=accountType;
        this.errorCode=errorCode;
        this.alias="";
        this.friends=new ArrayList<>();
        this.friendActionFuseId="";
    }
    /**
     * This is the friend-action form: only the target fuse id and the error are set.
     */
    public Account(@NonNull final String friendActionFuseId,@NonNull final FuseError errorCode){
        this.friendActionFuseId=friendActionFuseId;
        this.errorCode=errorCode;
        this.accountId="";
        this.alias="";
        this.fuseId="";
        this.accountType= AccountType.NONE;
        this.friends=new ArrayList<>();
    }
    /**
     * This is the friends-list form, and it keeps a reference to the caller's list rather than a
     * copy.
     */
    public Account(@NonNull final ArrayList<Player> friends, @NonNull final FuseError errorCode){
        this.friends=friends;
        this.errorCode=errorCode;
        this.accountId="";
        this.fuseId="";
        this.accountType= AccountType.NONE;
        this.alias="";
        this.friendActionFuseId="";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Account account = (Account) o;

        if (!accountId.equals(account.accountId)) {
            return false;
        }
        if (!alias.equals(account.alias)) {
            return false;
        }
        if (!fuseId.equals(account.fuseId)) {
            return false;
        }
        // Types are compared by their numeric code, and each enum constant shown has its own code.
        if (accountType.value() != account.accountType.value()) {
            return false;
        }
        // Checking containment both ways compares the lists as sets, so [a,a,b] equals [b,a]; this
        // relies on Player equality.
        if(!friends.containsAll(account.friends) || !account.friends.containsAll(friends)){
            return false;
        }
        if(!friendActionFuseId.equals(account.friendActionFuseId)){
            return false;
        }
        //noinspection RedundantIfStatement
        if (errorCode != account.errorCode) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = accountId.hashCode();
        result = 31 * result + alias.hashCode();
        result = 31 * result + fuseId.hashCode();
        // The codes are hashed, matching the code-based type comparison in equals.
        result = 31 * result + accountType.value();
        result = 31 * result + errorCode.value;
        // Hashed as a set, so order and repeats are ignored as in equals above.
        result = 31 * result + new HashSet<>(friends).hashCode();
        result = 31 * result + friendActionFuseId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Account{" +
                "accountId='" + accountId + '\'' +
                ", alias='" + alias + '\'' +
                ", fuseId='" + fuseId + '\'' +
                ", accountType=" + accountType.value() +
                ", errorCode=" + errorCode.value +
                ", friends=" + friends.toString()+
                ", friendActionFuseId="+friendActionFuseId+
                '}';
    }

    public void setAlias(@NonNull final String alias) {
        this.alias=alias;
    }
}
