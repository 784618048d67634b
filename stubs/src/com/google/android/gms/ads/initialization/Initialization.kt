// Stand-in for Google Mobile Ads: the start-up completion callback and its (empty) status.
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
