package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the Pangle SDK's reward-video ad (the ad service is not rebuilt): a show plays,
 * rewards with a fresh transaction id and closes, each on the main looper. It keeps its slot and
 * the win and loss notices it is given.
 */
public class TTRewardVideoAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The ad loaded last, so a test can see what the app handed on. */
    public static volatile TTRewardVideoAd latest;

    public final AdSlot slot;
    private RewardAdInteractionListener listener;
    public volatile Double winPrice;
    public volatile Double lossPrice;
    public volatile String lossReason;
    public volatile String winBidder;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onAdClose();
    }

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
        latest = this;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        Bundle extra = new Bundle();
        extra.putString("transId", UUID.randomUUID().toString());
        MAIN.post(() -> listener.onAdShow());
        MAIN.post(() -> listener.onRewardArrived(true, 0, extra));
        MAIN.post(() -> listener.onAdClose());
    }

    public void win(Double auctionPrice) {
        winPrice = auctionPrice;
    }

    public void loss(Double auctionPrice, String reason, String bidder) {
        lossPrice = auctionPrice;
        lossReason = reason;
        winBidder = bidder;
    }
}
