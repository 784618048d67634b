// Stand-in for Google Mobile Ads: native ad loader; no ad network is reachable, so every load fails through the listener on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(private val listener: AdListener?) {

    fun loadAd(request: AdRequest) = fail()

    fun loadAds(request: AdRequest, maxNumberOfAds: Int) = fail()

    private fun fail() {
        Handler(Looper.getMainLooper()).post { listener?.onAdFailedToLoad(noAdError()) }
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null
        // Would receive loaded ads; never called since none load.
        private var onLoaded: NativeAd.OnNativeAdLoadedListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { onLoaded = listener }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(listener)
    }
}
