package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;

import com.qq.e.ads.AbstractAD;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.pi.POFactory;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GDT SDK's reward-video ad (the ad service is not rebuilt), built on 002_ads'
 * AbstractAD: creating one starts its AdInitTask, and loads and shows asked for before its
 * delegate exists wait for it. A failure code from the initialization reaches onError. It keeps
 * what the app handed on: server-side options, win and loss notices. A test may
 * ask for no fill on the next load.
 */
public class RewardVideoAD extends AbstractAD<RewardVideoADDelegate> {
    private static volatile boolean noFillNext;
    /** The ad created last, so a test can see what the app handed on. */
    public static volatile RewardVideoAD latest;

    private final RewardVideoADListener listener;
    private final List<Runnable> pending = new ArrayList<>();
    public volatile ServerSideVerificationOptions serverSideVerificationOptions;
    public volatile Map<String, Object> winInfo;
    public volatile Map<String, Object> lossInfo;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this(context, posId, listener, volumeOn, null);
    }

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn,
                         String token) {
        super(context, GDTAdSdk.getAppId(), posId, token);
        this.listener = listener;
        latest = this;
    }

    public static void noFillForNextLoad() {
        noFillNext = true;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        serverSideVerificationOptions = options;
    }

    /** The parameters are for the ad service, which is not rebuilt. */
    public void setLoadAdParams(LoadAdParams params) {
    }

    public void loadAD() {
        boolean fill = !noFillNext;
        noFillNext = false;
        whenInitialized(() -> adView.loadAD(fill));
    }

    public void showAD(Activity activity) {
        whenInitialized(() -> adView.showAD());
    }

    public void sendWinNotification(Map<String, Object> info) {
        winInfo = info;
    }

    public void sendLossNotification(Map<String, Object> info) {
        lossInfo = info;
    }

    /** Runs on the main thread, as AdInitRunnable does; after a failed init the job is dropped. */
    private void whenInitialized(Runnable job) {
        if (!initialized) {
            pending.add(job);
        } else if (adView != null) {
            job.run();
        }
    }

    @Override
    protected RewardVideoADDelegate createAdView(Context context, POFactory factory, String appId, String posId,
                                                 String token) {
        return (RewardVideoADDelegate) factory.getRewardVideoADDelegate(context, appId, posId, token);
    }

    @Override
    protected void reportResult(int code) {
        pending.clear();
        listener.onError(new AdError(code, "ad init failed"));
    }

    @Override
    protected void prepareAdView() {
        adView.setListener(listener);
    }

    @Override
    protected void showAdView(RewardVideoADDelegate adView) {
        for (Runnable job : pending) {
            job.run();
        }
        pending.clear();
    }
}
