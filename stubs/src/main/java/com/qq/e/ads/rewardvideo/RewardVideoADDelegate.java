package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the GDT SDK's reward-video delegate, which the SDK's POFactory makes for each
 * RewardVideoAD (the ad service is not rebuilt). A load fills and calls back on the main looper;
 * a show plays, rewards with a fresh transaction id and closes, each on the main looper.
 */
public class RewardVideoADDelegate {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private RewardVideoADListener listener;

    public RewardVideoADDelegate(Context context, String appId, String posId, String token) {
    }

    void setListener(RewardVideoADListener listener) {
        this.listener = listener;
    }

    void loadAD(boolean fill) {
        MAIN.post(() -> {
            if (fill) {
                listener.onADLoad();
            } else {
                listener.onError(new AdError(5004, "no fill"));
            }
        });
    }

    void showAD() {
        Map<String, Object> reward = new HashMap<>();
        reward.put("transId", UUID.randomUUID().toString());
        MAIN.post(() -> listener.onADShow());
        MAIN.post(() -> listener.onReward(reward));
        MAIN.post(() -> listener.onADClose());
    }
}
