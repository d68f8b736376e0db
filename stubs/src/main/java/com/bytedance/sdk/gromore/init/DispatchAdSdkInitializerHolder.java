package com.bytedance.sdk.gromore.init;

/**
 * Stand-in for a class of Pangle's GroMore mediation (the SDK is not rebuilt): its presence tells
 * CyPangleRuntimeLoader that the SDK needs no injection.
 */
public final class DispatchAdSdkInitializerHolder {
    private DispatchAdSdkInitializerHolder() {
    }
}
