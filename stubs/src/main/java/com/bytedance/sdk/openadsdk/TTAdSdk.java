package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in for the Pangle SDK's entry point (the ad service is not rebuilt). Init keeps the app
 * id; start succeeds for a non-empty one and calls back before it returns.
 */
public final class TTAdSdk {
    private static volatile String sAppId = "";

    private TTAdSdk() {
    }

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config) {
        sAppId = config.appId == null ? "" : config.appId;
    }

    public static void start(Callback callback) {
        if (sAppId.isEmpty()) {
            callback.fail(4000, "not initialized");
        } else {
            callback.success();
        }
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager(sAppId);
    }
}
