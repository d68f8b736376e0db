package com.qq.e.ads;

import android.content.Context;

import com.qq.e.comm.pi.POFactory;

/**
 * The base of the SDK's ad classes. Creating an ad starts its {@link AdInitTask}, which makes the
 * ad's delegate ({@link #adView}) on the main thread. Until {@link #initialized} is true an ad class
 * keeps the work asked of it and hands it to the delegate in {@link #showAdView}.
 */
public abstract class AbstractAD<T> {
  protected T adView;
  protected volatile boolean initialized;

  protected AbstractAD(Context context, String appId, String posId, String token) {
    new Thread(new AdInitTask(this, context, appId, posId, token), "gdt-ad-init").start();
  }

  /** Makes the delegate through the factory; null reports 200103. */
  protected abstract T createAdView(Context context, POFactory factory, String appId, String posId,
      String token);

  /** Reports an initialization failure code to the ad's listener. */
  protected abstract void reportResult(int code);

  /** Hands the settings kept so far to the new delegate. */
  protected abstract void prepareAdView();

  /** Runs the work that waited for the delegate. */
  protected abstract void showAdView(T adView);
}
