package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

import java.util.Map;

/** Stand-in for the GDT SDK's reward-video callbacks (the SDK is not rebuilt). */
public interface RewardVideoADListener {
    void onADLoad();

    void onADShow();

    void onReward(Map<String, Object> info);

    void onADClose();

    void onError(AdError error);
}
