/*
 * Holds the reward of an ad zone: the item, its id and amount, plus an optional preroll and
 * postroll, each of which can have a message and a rich media script. The four has-checks report
 * whether each piece of content is present, and getInfo packs the messages and the item data into
 * a RewardedInfo. Instances cannot change after construction, and equals and hashCode use all
 * seven fields, so two rewards parsed from identical XML are equal.
 */
package com.zalvebex.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.RewardedInfo;
import com.zalvebex.util.StringUtil;

import java.util.Objects;

/**
 * The reward of a zone with its preroll and postroll, each a plain message or a rich media script.
 */
public class Reward {
    @Nullable public final String preRollMessage;
    @Nullable public final String postRollMessage;
    @Nullable public final String richMediaPrerollScript;
    @Nullable public final String richMediaPostrollScript;
    @Nullable public final String rewardItem;
    public final int rewardItemId;
    public final int rewardAmount;

    public Reward(@Nullable String preRollMessage, @Nullable String postRollMessage,
                  @Nullable String richMediaPrerollScript, @Nullable String richMediaPostrollScript,
                  @Nullable String rewardItem, int rewardItemId, int rewardAmount) {
        this.preRollMessage = preRollMessage;
        this.postRollMessage = postRollMessage;
        this.richMediaPrerollScript = richMediaPrerollScript;
        this.richMediaPostrollScript = richMediaPostrollScript;
        this.rewardItem = rewardItem;
        this.rewardItemId = rewardItemId;
        this.rewardAmount = rewardAmount;
    }

    /**
     * Looks only at its own field, so a zone can report both a preroll message and a rich media
     * preroll at once; the result comes from StringUtil.isNullOrEmpty.
     */
    public boolean hasPreRollMessage() {
        return !StringUtil.isNullOrEmpty(preRollMessage);
    }

    public boolean hasRichMediaPreroll() {
        return !StringUtil.isNullOrEmpty(richMediaPrerollScript);
    }

    public boolean hasPostRollMessage() {
        return !StringUtil.isNullOrEmpty(postRollMessage);
    }

    public boolean hasRichMediaPostroll() {
        return !StringUtil.isNullOrEmpty(richMediaPostrollScript);
    }

    /**
     * RewardedInfo gets the messages and the item data but not the scripts, so code that needs the
     * rich media content must read the script fields directly.
     */
    @NonNull
    public RewardedInfo getInfo() {
        return new RewardedInfo(preRollMessage, postRollMessage, rewardItem, rewardItemId, rewardAmount);
    }

    /**
     * Compares field by field, with Objects.equals so that two null messages or scripts count as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Reward reward = (Reward) o;
        return rewardItemId == reward.rewardItemId
                && rewardAmount == reward.rewardAmount
                && Objects.equals(preRollMessage, reward.preRollMessage)
                && Objects.equals(postRollMessage, reward.postRollMessage)
                && Objects.equals(richMediaPrerollScript, reward.richMediaPrerollScript)
                && Objects.equals(richMediaPostrollScript, reward.richMediaPostrollScript)
                && Objects.equals(rewardItem, reward.rewardItem);
    }

    /**
     * Hashes the same seven fields that equals compares, which keeps the two consistent when a
     * Reward is used as a map key or in a set.
     */
    @Override
    public int hashCode() {
        return Objects.hash(preRollMessage, postRollMessage, richMediaPrerollScript,
                richMediaPostrollScript, rewardItem, rewardItemId, rewardAmount);
    }
}
