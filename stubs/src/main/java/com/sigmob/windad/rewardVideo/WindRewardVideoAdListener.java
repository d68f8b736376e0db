package com.sigmob.windad.rewardVideo;

import com.sigmob.windad.WindAdError;

/** Stand-in for the Sigmob SDK's reward-video callbacks (the SDK is not rebuilt). */
public interface WindRewardVideoAdListener {
    void onRewardAdLoadSuccess(String placementId);

    void onRewardAdLoadError(WindAdError error, String placementId);

    void onRewardAdPlayStart(String placementId);

    void onRewardAdRewarded(WindRewardInfo info, String placementId);

    void onRewardAdClosed(String placementId);
}
