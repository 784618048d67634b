// Stand-in for Google Mobile Ads: listeners for ad loading and full-screen ad events.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(p0: AdError?) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}
