package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Stand-in for the Pangle SDK's ad manager (the SDK is not rebuilt); its bidding token is made from the app id and the slot. */
public class TTAdManager {
    private final String appId;

    TTAdManager(String appId) {
        this.appId = appId;
    }

    public String getBiddingToken(AdSlot slot) {
        String raw = "appId=" + appId + "&codeId=" + slot.getCodeId();
        return Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
