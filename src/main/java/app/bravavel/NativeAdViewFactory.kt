/*
 * Turns a loaded native ad into the view that the Google Mobile Ads Flutter plugin places in the
 * widget tree. A layout is inflated, its three text views are filled from the ad, and they are
 * registered with the NativeAdView. The layout is a constructor argument so that a subclass can
 * reuse the binding with another resource.
 */
package app.bravavel

import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import pdf.Reader.pdf.viewer.pdf.editor.pdf.go.R

// Builds the ad view that Dart asks for as "nativeAdView": the ad's headline, body and call to action.
open class NativeAdViewFactory(
    private val layoutInflater: LayoutInflater,
    private val layout: Int = R.layout.native_ad
) : GoogleMobileAdsPlugin.NativeAdFactory {

    override fun createNativeAd(nativeAd: NativeAd, customOptions: MutableMap<String, Any>?): NativeAdView {
        // The layout's root must be a NativeAdView, or the cast throws.
        val adView = layoutInflater.inflate(layout, null) as NativeAdView
        val headline = adView.findViewById<TextView>(R.id.adHeadline)
        val body = adView.findViewById<TextView>(R.id.adBody)
        val callToAction = adView.findViewById<TextView>(R.id.adCallToAction)
        headline.text = nativeAd.headline
        body.text = nativeAd.body
        callToAction.text = nativeAd.callToAction
        // The asset views are registered before setNativeAd, so the ad is bound to views the SDK
        // already knows.
        adView.setHeadlineView(headline)
        adView.setBodyView(body)
        adView.setCallToActionView(callToAction)
        adView.setNativeAd(nativeAd)
        return adView
    }
}
