package com.qq.e.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.pi.POFactory;
import com.qq.e.comm.util.GDTLogger;

/**
 * Finds the SDK's POFactory off the main thread and posts the ad's initialization to the main
 * looper. The factory is the one the initialized GDTAdSdk holds; before init there is none.
 */
class AdInitTask implements Runnable {
  final AbstractAD host;
  final Context context;
  final String appId;
  final String posId;
  final String token;

  AdInitTask(AbstractAD host, Context context, String appId, String posId, String token) {
    this.host = host;
    this.context = context;
    this.appId = appId;
    this.posId = posId;
    this.token = token;
  }

  @Override
  public void run() {
    POFactory factory = null;
    try {
      factory = (POFactory) Class.forName("com.qq.e.comm.managers.GDTAdSdk")
          .getMethod("getPOFactory").invoke(null);
    } catch (Throwable e) {
      GDTLogger.e("POFactory unavailable", e);
    }
    new Handler(Looper.getMainLooper()).post(new AdInitRunnable(this, factory));
  }
}
