package com.qq.e.ads.rewardvideo;

/** Stand-in for the GDT SDK's server-side reward verification options (the SDK is not rebuilt). */
public class ServerSideVerificationOptions {
    private final String customData;

    private ServerSideVerificationOptions(Builder builder) {
        this.customData = builder.customData;
    }

    public String getCustomData() {
        return customData;
    }

    public static class Builder {
        private String customData;

        /** The user id is for the ad service's reward check, which is not rebuilt. */
        public Builder setUserId(String userId) {
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(this);
        }
    }
}
