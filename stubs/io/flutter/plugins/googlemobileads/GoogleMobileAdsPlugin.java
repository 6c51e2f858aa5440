// Stand-in for the google_mobile_ads Flutter plugin (an ad service): it keeps the native ad factories
// registered per engine, and createNativeAd is what its Dart side does to show an ad with one of them.
package io.flutter.plugins.googlemobileads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.HashMap;
import java.util.Map;

public class GoogleMobileAdsPlugin {
  private static final Map<FlutterEngine, Map<String, NativeAdFactory>> factories = new HashMap<>();

  public static boolean registerNativeAdFactory(FlutterEngine engine, String factoryId, NativeAdFactory factory) {
    return factories.computeIfAbsent(engine, e -> new HashMap<>()).putIfAbsent(factoryId, factory) == null;
  }

  public static NativeAdFactory unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
    Map<String, NativeAdFactory> registered = factories.get(engine);
    return registered == null ? null : registered.remove(factoryId);
  }

  public static NativeAdView createNativeAd(FlutterEngine engine, String factoryId, NativeAd nativeAd) {
    NativeAdFactory factory = factories.getOrDefault(engine, new HashMap<>()).get(factoryId);
    // Custom options are always null here; the plugin passes those set on the Dart side.
    return factory == null ? null : factory.createNativeAd(nativeAd, null);
  }

  public interface NativeAdFactory {
    NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
  }
}
