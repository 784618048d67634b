// Stand-in for Google Mobile Ads: native ad options (defaults only).
package com.google.android.gms.ads.nativead

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}
