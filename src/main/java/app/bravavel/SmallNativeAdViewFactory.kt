package app.bravavel

import android.view.LayoutInflater
import pdf.Reader.pdf.viewer.pdf.editor.pdf.go.R

// The "smallNativeAdView": the same ad in a one-line layout.
class SmallNativeAdViewFactory(layoutInflater: LayoutInflater) :
    NativeAdViewFactory(layoutInflater, R.layout.small_native_ad)
