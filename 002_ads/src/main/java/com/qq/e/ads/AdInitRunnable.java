/*
 * Runnable that builds the host's ad view from the owner task's context, ids and token, marks the
 * host initialized, then either reports a result code or prepares and shows the view.
 */
package com.qq.e.ads;

import com.qq.e.comm.pi.POFactory;
import com.qq.e.comm.util.GDTLogger;

class AdInitRunnable implements Runnable {
  final AdInitTask owner;
  final POFactory factory;
  
  AdInitRunnable(AdInitTask owner, POFactory factory) {
    this.owner = owner;
    this.factory = factory;
  }


  @Override
  public void run() {
    try {
      if (factory != null) {
        owner.host.adView = owner.host.createAdView(owner.context, factory, owner.appId, owner.posId,
            owner.token);
        // Initialized is set on every path, including failure, before any result code is reported.
        owner.host.initialized = true;
        if (owner.host.adView == null) {
          owner.host.reportResult(200103);
        } else {
          owner.host.prepareAdView();
          owner.host.showAdView(owner.host.adView);
        }
      } else {
        owner.host.initialized = true;
        owner.host.reportResult(200102);
      }
    } catch (Throwable e) {
      GDTLogger
          .e("\u521d\u59cb\u5316\u9519\u8bef\uff1a\u521d\u59cb\u5316\u5e7f\u544a\u5b9e\u4f8b\u65f6\u53d1\u751f\u5f02\u5e38",
              e);
      owner.host.initialized = true;
      owner.host.reportResult(2001);
    }
  }
}
