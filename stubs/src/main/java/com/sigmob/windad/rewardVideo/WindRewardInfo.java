package com.sigmob.windad.rewardVideo;

/** Stand-in for the reward info that the Sigmob SDK passes when it rewards (the SDK is not rebuilt). */
public class WindRewardInfo {
    private final String transId;

    public WindRewardInfo(String transId) {
        this.transId = transId;
    }

    public String getTransId() {
        return transId;
    }
}
