package com.qq.e.comm.constants;

import java.util.Map;

/** Stand-in for the GDT SDK's load parameters (the SDK is not rebuilt): it keeps what it is given. */
public class LoadAdParams {
    private String passThroughInfo;
    private Map<String, Object> devExtra;

    public void setPassThroughInfo(String info) {
        this.passThroughInfo = info;
    }

    public String getPassThroughInfo() {
        return passThroughInfo;
    }

    public void setDevExtra(Map<String, Object> extra) {
        this.devExtra = extra;
    }

    public Map<String, Object> getDevExtra() {
        return devExtra;
    }
}
