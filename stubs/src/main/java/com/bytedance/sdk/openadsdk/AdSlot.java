package com.bytedance.sdk.openadsdk;

/** Stand-in for the Pangle SDK's ad request slot (the SDK is not rebuilt): it keeps what it is given. */
public class AdSlot {
    private String codeId;
    private String userId;
    private String mediaExtra;
    private String bidAdm;

    public String getCodeId() {
        return codeId;
    }

    public String getUserID() {
        return userId;
    }

    public String getMediaExtra() {
        return mediaExtra;
    }

    public String getBidAdm() {
        return bidAdm;
    }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setUserID(String userId) {
            slot.userId = userId;
            return this;
        }

        public Builder setMediaExtra(String mediaExtra) {
            slot.mediaExtra = mediaExtra;
            return this;
        }

        public Builder withBid(String adm) {
            slot.bidAdm = adm;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
