package com.qq.e.comm.constants;

import java.util.Map;

/**
 * Stand-in for the GDT SDK's load parameters (the SDK is not rebuilt): what they carry is for the
 * ad service, which is not rebuilt, so they keep nothing.
 */
public class LoadAdParams {
    public void setPassThroughInfo(String info) {
    }

    public void setDevExtra(Map<String, Object> extra) {
    }
}
