package com.sigmob.windad;

/** Stand-in for the Sigmob SDK's start callback (the SDK is not rebuilt). */
public interface OnStartListener {
    void onStartSuccess();

    void onStartFail(String error);
}
