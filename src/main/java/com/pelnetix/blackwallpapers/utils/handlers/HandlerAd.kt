/*
 * Keeps a growing list of Live slots that native ads fill once they load. startLoadingAds requests
 * five ads at once and writes each one into the next slot counted by start. getAd hands out slots
 * counted by position and, at the last slot, appends a new one and starts a single load. Both
 * counters and the list live in this object and are shared by every caller.
 */
package com.pelnetix.blackwallpapers.utils.handlers

import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.ui.App
import com.pelnetix.blackwallpapers.utils.reusables.Live
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

object HandlerAd {

    /**
     * Starts with five empty slots, matching the five ads requested by startLoadingAds.
     */
    internal val ads: MutableList<Live<NativeAd?>> = mutableListOf(Live(null), Live(null), Live(null), Live(null), Live(null))

    internal var start = 0
    private var position = 0

    /**
     * Writes into the given index once one ad arrives; on failure that slot keeps its null value.
     */
    private fun nativeLoader(position: Int) {
        AdLoader.Builder(App.context, App.context.getString(R.string.admob_native_0))
            .forNativeAd {
                ads[position].value = it
            }
            .withAdListener(object : AdListener() {
                // Load failures are ignored
                override fun onAdFailedToLoad(adError: LoadAdError) {
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    fun getAd(): Live<NativeAd?>{

        // On reaching the last slot, add a new one and load an ad into the current slot
        return if (ads.size-1==position){
            // Example: with five slots and position 4, a sixth slot is added, the ad loads into
            // slot 4, position becomes 5 and slot 5 is returned still empty. The next call loads
            // into slot 5.
            ads.add(Live(null))
            nativeLoader(position++)
            ads[position]
        } else {
            ads[position++]
        }
    }

    fun startLoadingAds(){
        val adLoader = AdLoader.Builder(App.context, App.context.getString(R.string.admob_native_0))
            .forNativeAd {
                // Slots are filled in the order ads arrive, and start is only ever incremented
                // here.
                ads[start++].value = it
            }
            .withAdListener(object : AdListener() {
                // Load failures are ignored
                override fun onAdFailedToLoad(adError: LoadAdError) {
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()

        adLoader.loadAds(AdRequest.Builder().build(), 5)
    }

}
