/*
 * Holds the five reward values given to the constructor, as public final fields.
 */
package com.zalvebex;

/**
 * The reward of a rewarded zone, as the game is told of it.
 */
public class RewardedInfo {
    public final String preRollMessage;
    public final String rewardMessage;
    public final String rewardItem;
    public final int rewardItemId;
    public final int rewardAmount;

    public RewardedInfo(String preRollMessage, String rewardMessage, String rewardItem, int rewardItemId, int rewardAmount) {
        this.preRollMessage = preRollMessage;
        this.rewardMessage = rewardMessage;
        this.rewardItem = rewardItem;
        this.rewardItemId = rewardItemId;
        this.rewardAmount = rewardAmount;
    }

    @Override
    public String toString() {
        // Leaves out both messages and shows only the amount, item and item id, for example
        // "RewardedInfo{5 x Gems (3)}".
        return "RewardedInfo{" + rewardAmount + " x " + rewardItem + " (" + rewardItemId + ")}";
    }
}
