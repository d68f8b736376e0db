package com.qq.e.comm.util;

import android.util.Log;

/** The SDK's logger, on top of android.util.Log. */
public final class GDTLogger {
  private static final String TAG = "gdt_ad_mob";

  private GDTLogger() {
  }

  /**
   * Logs at error level under the one fixed tag, with the throwable's stack trace.
   */
  public static void e(String msg, Throwable t) {
    Log.e(TAG, msg, t);
  }
}
