package com.sigmob.windad.rewardVideo;

import android.os.Handler;
import android.os.Looper;

import com.sigmob.windad.WindAdError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Sigmob SDK's reward-video ad (the ad service is not rebuilt). A load fills and
 * calls back on the main looper; a show plays, rewards with a fresh transaction id and closes,
 * each on the main looper. It keeps what the app handed on: the bid token, the show options and
 * the win and loss notices. A test may ask for no fill on the next load.
 */
public class WindRewardVideoAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean noFillNext;
    /** The ad created last, so a test can see what the app handed on. */
    public static volatile WindRewardVideoAd latest;

    private final WindRewardAdRequest request;
    private WindRewardVideoAdListener listener;
    public volatile String bidToken;
    public volatile Map<String, Object> showOptions;
    public volatile Map<String, Object> winInfo;
    public volatile Map<String, Object> lossInfo;

    public WindRewardVideoAd(WindRewardAdRequest request) {
        this.request = request;
        latest = this;
    }

    public static void noFillForNextLoad() {
        noFillNext = true;
    }

    public void setWindRewardVideoAdListener(WindRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(String bidToken) {
        this.bidToken = bidToken;
        boolean fill = !noFillNext;
        noFillNext = false;
        MAIN.post(() -> {
            if (fill) {
                listener.onRewardAdLoadSuccess(request.placementId);
            } else {
                listener.onRewardAdLoadError(new WindAdError(600100, "no fill"), request.placementId);
            }
        });
    }

    public void show(HashMap<String, Object> options) {
        showOptions = options;
        MAIN.post(() -> listener.onRewardAdPlayStart(request.placementId));
        MAIN.post(() -> listener.onRewardAdRewarded(new WindRewardInfo(UUID.randomUUID().toString()),
                request.placementId));
        MAIN.post(() -> listener.onRewardAdClosed(request.placementId));
    }

    public void sendWinNotificationWithInfo(Map<String, Object> info) {
        winInfo = info;
    }

    public void sendLossNotificationWithInfo(Map<String, Object> info) {
        lossInfo = info;
    }

    /** Nothing is held here that needs releasing. */
    public void destroy() {
    }
}
