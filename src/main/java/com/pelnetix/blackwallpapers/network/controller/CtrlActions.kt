/*
 * Fetches the download limit count for this device's OneSignal user id through the SourceActions
 * Retrofit interface and unwraps the reply with ctrlGeneric.
 */
package com.pelnetix.blackwallpapers.network.controller

import com.pelnetix.blackwallpapers.network.source.SourceActions
import com.pelnetix.blackwallpapers.objects.ObjectCount
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.RetroApiClient
import com.onesignal.OneSignal

@Suppress("UNUSED")
object CtrlActions {
    /**
     * Retrofit builds the SourceActions implementation once, on first use of the object.
     */
    private val client = RetroApiClient.client.create(SourceActions::class.java)

    // Without a OneSignal user id there is nothing to ask the server about.
    suspend fun checkDownloadLimit(): ObjectCount {
        if (OneSignal.getDeviceState() != null && OneSignal.getDeviceState()!!.userId != null)
            return ctrlGeneric(
                client.getDownloadLimit(
                    OneSignal.getDeviceState()?.userId!!,
                    F.token()
                )
            )
        // A missing device state or user id gives a count of zero instead of an error, so callers
        // see the same result as a real zero.
        return ObjectCount(0)
    }
}
