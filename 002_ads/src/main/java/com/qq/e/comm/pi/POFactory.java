package com.qq.e.comm.pi;

import android.content.Context;

/**
 * The SDK's factory of ad delegates, handed out once the SDK is initialized. The delegate is the
 * object that does an ad's work behind its public class.
 */
public interface POFactory {
  /**
   * The delegate comes back as Object, so each caller casts it to its ad's delegate type.
   */
  Object getRewardVideoADDelegate(Context context, String appId, String posId, String token);
}
