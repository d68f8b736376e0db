package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the Pangle SDK's ad request slot (the SDK is not rebuilt): it keeps the code id and
 * the media extra; the user id and the bid are for the ad service, which is not rebuilt.
 */
public class AdSlot {
    private String codeId;
    private String mediaExtra;

    public String getCodeId() {
        return codeId;
    }

    public String getMediaExtra() {
        return mediaExtra;
    }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setUserID(String userId) {
            return this;
        }

        public Builder setMediaExtra(String mediaExtra) {
            slot.mediaExtra = mediaExtra;
            return this;
        }

        public Builder withBid(String adm) {
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
