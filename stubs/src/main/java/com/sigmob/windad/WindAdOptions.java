package com.sigmob.windad;

/** Stand-in for the Sigmob SDK's init options (the SDK is not rebuilt): app id, app key, privacy controller. */
public class WindAdOptions {
    final String appId;
    final String appKey;
    WindCustomController customController;

    public WindAdOptions(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void setCustomController(WindCustomController controller) {
        this.customController = controller;
    }
}
