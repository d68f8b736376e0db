package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Pangle SDK's ad loader (the ad service is not rebuilt): a load fills and calls
 * back on the main looper. A test may ask for no fill on the next load.
 */
public class TTAdNative {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean noFillNext;

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    public static void noFillForNextLoad() {
        noFillNext = true;
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        boolean fill = !noFillNext;
        noFillNext = false;
        MAIN.post(() -> {
            if (fill) {
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot));
            } else {
                listener.onError(20001, "no fill");
            }
        });
    }
}
