// Stand-in for the Google Mobile Ads SDK's NativeAd (an ad service): the texts an ad view shows.
package com.google.android.gms.ads.nativead;

/**
 * Only three texts here; the SDK's ad also gives images and an icon.
 */
public abstract class NativeAd {
  public abstract String getHeadline();

  public abstract String getBody();

  public abstract String getCallToAction();
}
