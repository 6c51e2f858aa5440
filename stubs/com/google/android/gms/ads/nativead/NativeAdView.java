// Stand-in for the Google Mobile Ads SDK's NativeAdView (an ad service): a FrameLayout that is told which
// views show the ad's assets, and the ad.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
  public NativeAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * These keep nothing; the SDK registers the views and binds the ad.
   */
  public void setHeadlineView(View view) {}

  public void setBodyView(View view) {}

  public void setCallToActionView(View view) {}

  public void setNativeAd(NativeAd ad) {}
}
