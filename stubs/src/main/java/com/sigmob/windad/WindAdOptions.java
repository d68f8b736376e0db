package com.sigmob.windad;

/** Stand-in for the Sigmob SDK's init options (the SDK is not rebuilt): app id and privacy controller. */
public class WindAdOptions {
    final String appId;
    WindCustomController customController;

    /** The app key is checked by the ad service, which is not rebuilt. */
    public WindAdOptions(String appId, String appKey) {
        this.appId = appId;
    }

    public void setCustomController(WindCustomController controller) {
        this.customController = controller;
    }
}
