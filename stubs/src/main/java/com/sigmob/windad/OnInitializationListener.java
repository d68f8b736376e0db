package com.sigmob.windad;

/** Stand-in for the Sigmob SDK's init callback (the SDK is not rebuilt). */
public interface OnInitializationListener {
    void onInitializationSuccess();

    void onInitializationFail(String error);
}
