/*
 * A ViewModel that creates one RewardedAdManager when it is built and returns that same instance
 * on every call, so it outlives configuration changes.
 */
package com.privolor.keyboard.theme.supercolor.reward;

import androidx.lifecycle.ViewModel;

import ads.RewardedAdManager;

/**
 * Holds one rewarded-ad manager for the screens of an activity.
 */
public class RewardsViewModel extends ViewModel {

    private final RewardedAdManager rewardedAdManager = new RewardedAdManager();

    public RewardedAdManager getRewardedAdManager() {
        return rewardedAdManager;
    }
}
