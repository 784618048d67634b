/*
 * Wraps an observable holder for a native ad that may be null.
 */
package com.pelnetix.blackwallpapers.objects

import com.pelnetix.blackwallpapers.utils.reusables.Live
import com.google.android.gms.ads.nativead.NativeAd

data class ObjectAd(
    val ad: Live<NativeAd?>)
