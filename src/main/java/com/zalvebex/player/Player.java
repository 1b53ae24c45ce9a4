/*
 * Holds one player's identity, account type, level and pending flag in mutable public fields, with
 * value equality, a debug string and a JSON form. Equality and hashing compare the account type by
 * its numeric value instead of by reference, so the two stay consistent with each other.
 */
package com.zalvebex.player;

import android.support.annotation.NonNull;

import com.zalvebex.login.AccountType;

import org.json.JSONException;
import org.json.JSONStringer;

public class Player {
    @NonNull
    public String fuseId;
    @NonNull
    public String alias;
    @NonNull
    public AccountType type;
    @NonNull
    public String accountId;
    public int level;
    public boolean pending = false;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Player player = (Player) o;

        // Compares the same six fields that hashCode mixes, so equal players always produce equal
        // hashes.
        if (!fuseId.equals(player.fuseId)) return false;
        if (!alias.equals(player.alias)) return false;
        if(type.value() != player.type.value()) return false;
        if (!accountId.equals(player.accountId)) return false;

        if(level != player.level) return false;
        return pending == player.pending;

    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals checks with the usual 31 multiplier; pending adds 1
        // or 0.
        int result = fuseId.hashCode();
        result = 31 * result + alias.hashCode();
        result = 31 * result + type.value();
        result = 31 * result + accountId.hashCode();
        result = 31 * result + level;
        result = 31 * result + (pending ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Player{" +
                "fuseId='" + fuseId + '\'' +
                ", alias='" + alias + '\'' +
                ", type=" + type.value() +
                ", accountId='" + accountId + '\'' +
                ", level=" + level +
                ", pending=" + pending +
                '}';
    }

    public Player(String fuseId, String alias, AccountType type, String accountId, int level,
                  boolean pending) {
        this.fuseId = fuseId;
        this.alias = alias;
        this.type = type;
        this.accountId = accountId;
        this.level = level;
        this.pending = pending;
    }

    /**
     * Nests all fields under one Player key, for example
     * {"Player":{"fuseId":"a","alias":"b","type":1,"accountId":"c","level":3,"pending":false}}.
     */
    public String toJSONString() {
        String retVal = null;
        try {
            retVal = new JSONStringer()
                    .object()
                        .key("Player")
                        .object()
                            .key("fuseId").value(fuseId)
                            .key("alias").value(alias)
                            .key("type").value(type.value())
                            .key("accountId").value(accountId)
                            .key("level").value(level)
                            .key("pending").value(pending)
                        .endObject()
                    .endObject()
                .toString();
        } catch (JSONException e) {
            // If building the JSON fails, a fixed placeholder with an empty Player value is
            // returned, so callers never get null.
            retVal = "{ \"Player\" : \"\" }";
        }

        return retVal;
    }
}
