package com.pelnetix.blackwallpapers.network.controller

import com.pelnetix.blackwallpapers.network.source.SourceAuth
import com.pelnetix.blackwallpapers.objects.ObjectAuth
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.RetroApiClient

@Suppress("UNUSED")
object CtrlAuth {
    private val client = RetroApiClient.client.create(SourceAuth::class.java)

    /**
     * Sends the Google account details and its ID token, which the server verifies, with the app
     * token. A non-2xx reply surfaces as an exception from ctrlGeneric.
     */
    suspend fun google(name: String, email: String, id: String, idToken: String): ObjectAuth {
        return ctrlGeneric(
            client.google(
                name,
                email,
                id,
                idToken,
                F.token()
            )
        )
    }
}
