package com.sigmob.windad;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Sigmob SDK's entry point (the ad service is not rebuilt). Init and start
 * succeed for a non-empty app id and call back before they return. Init asks the options' custom
 * controller which device ids it may use and reads them from it; the SDK token is made from the
 * app id and those ids. It keeps the personalization and consent settings that the app hands on.
 */
public class WindAds {
    public static final String AUCTION_PRICE = "AUCTION_PRICE";
    public static final String HIGHEST_LOSS_PRICE = "HIGHEST_LOSS_PRICE";
    public static final String CURRENCY = "CURRENCY";
    public static final String CNY = "CNY";
    public static final String LOSS_REASON = "LOSS_REASON";
    public static final String ADN_ID = "ADN_ID";

    private static final WindAds SHARED = new WindAds();

    private volatile String appId = "";
    private volatile String androidId = "";
    private volatile String oaid = "";
    public volatile boolean personalizedAdvertisingOn;
    public volatile int userGDPRConsentStatus;

    public static WindAds sharedAds() {
        return SHARED;
    }

    public void init(Context context, WindAdOptions options, OnInitializationListener listener) {
        if (options == null || options.appId == null || options.appId.isEmpty()) {
            listener.onInitializationFail("empty appId");
            return;
        }
        appId = options.appId;
        WindCustomController controller = options.customController;
        androidId = controller != null && controller.isCanUseAndroidId() && controller.getAndroidId() != null
                ? controller.getAndroidId() : "";
        oaid = controller != null && controller.isCanUseOaid() && controller.getDevOaid() != null
                ? controller.getDevOaid() : "";
        listener.onInitializationSuccess();
    }

    public void start(Context context, OnStartListener listener) {
        if (appId.isEmpty()) {
            listener.onStartFail("not initialized");
        } else {
            listener.onStartSuccess();
        }
    }

    public void setPersonalizedAdvertisingOn(boolean on) {
        personalizedAdvertisingOn = on;
    }

    public void setUserGDPRConsentStatus(int status) {
        userGDPRConsentStatus = status;
    }

    public String getSDKToken() {
        String raw = "appId=" + appId + "&androidId=" + androidId + "&oaid=" + oaid;
        return Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
