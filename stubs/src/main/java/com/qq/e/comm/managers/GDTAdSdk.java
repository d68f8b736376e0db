package com.qq.e.comm.managers;

import android.content.Context;
import android.util.Base64;

import com.qq.e.ads.rewardvideo.RewardVideoADDelegate;
import com.qq.e.comm.pi.POFactory;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the GDT SDK's entry point (the ad service is not rebuilt). Init keeps the app id
 * and, for a non-empty one, the POFactory that ad classes make their delegates with; start calls
 * back before it returns. The bidding ids are made from the app id and the placement.
 */
public final class GDTAdSdk {
    private static volatile String sAppId = "";
    private static volatile POFactory sFactory;
    private static final AdManager MANAGER = new AdManager();

    private GDTAdSdk() {
    }

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String appId) {
        sAppId = appId == null ? "" : appId;
        sFactory = sAppId.isEmpty() ? null : RewardVideoADDelegate::new;
    }

    public static void start(OnStartListener listener) {
        if (sFactory == null) {
            listener.onStartFailed(new IllegalStateException("not initialized"));
        } else {
            listener.onStartSuccess();
        }
    }

    public static String getAppId() {
        return sAppId;
    }

    /** The factory of ad delegates; null until the SDK is initialized. */
    public static POFactory getPOFactory() {
        return sFactory;
    }

    public static AdManager getGDTAdManger() {
        return MANAGER;
    }

    public static final class AdManager {
        public String getBuyerId(Map<String, Object> extra) {
            return UUID.nameUUIDFromBytes(sAppId.getBytes(StandardCharsets.UTF_8)).toString();
        }

        public String getSDKInfo(String posId) {
            String raw = "appId=" + sAppId + "&posId=" + posId;
            return Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
    }
}
