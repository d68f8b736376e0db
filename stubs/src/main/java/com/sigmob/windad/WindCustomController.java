package com.sigmob.windad;

/**
 * Stand-in for the Sigmob SDK's privacy controller (the SDK is not rebuilt): the app subclasses it
 * to tell the SDK which device ids it may use, and the SDK reads them through it.
 */
public abstract class WindCustomController {

    public boolean isCanUseLocation() {
        return true;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public boolean isCanUseOaid() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUseAppList() {
        return true;
    }

    public String getDevOaid() {
        return null;
    }

    public String getAndroidId() {
        return null;
    }
}
