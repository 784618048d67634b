/*
 * Uploads the like and dislike strings kept in Hawk storage to the server through SourceUser and
 * returns the server's success reply.
 */
package com.pelnetix.blackwallpapers.network.controller

import com.pelnetix.blackwallpapers.network.source.SourceUser
import com.pelnetix.blackwallpapers.objects.ObjectSuccess
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.RetroApiClient
import com.orhanobut.hawk.Hawk

@Suppress("UNUSED")
object CtrlUser {
    private val client = RetroApiClient.client.create(SourceUser::class.java)

    suspend fun syncLikes(): ObjectSuccess {
        // When a key is absent, Hawk returns the given default, so the request is still sent with
        // that value in the field.
        val syncLike = Hawk.get("syncLike", "")
        val syncDislike = Hawk.get("syncDislike", "")

        return ctrlGeneric(
            client.syncLikes(
                syncLike,
                syncDislike,
                F.token()
            )
        )
    }
}
