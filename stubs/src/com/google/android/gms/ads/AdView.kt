// Stand-in for Google Mobile Ads: banner view for layouts; no ad network is reachable, so it stays empty.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {
        // No ad can be fetched: nothing is shown.
    }
}
