package com.sigmob.windad;

/** Stand-in for the Sigmob SDK's bidding loss reasons (the SDK is not rebuilt). */
public enum WindAdBiddingLossReason {
    LOW_PRICE(2);

    private final int code;

    WindAdBiddingLossReason(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
