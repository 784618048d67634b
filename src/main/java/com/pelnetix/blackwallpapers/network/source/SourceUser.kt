/*
 * Declares a form-encoded POST that sends the likes and dislikes strings as form fields with the
 * Authorization token and returns ObjectSuccess.
 */
package com.pelnetix.blackwallpapers.network.source

import com.pelnetix.blackwallpapers.objects.ObjectSuccess
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface SourceUser {
    @FormUrlEncoded
    @POST("/users/sync/likes")
    fun syncLikes(
        @Field("likes") likes: String,
        @Field("dislikes") dislikes: String,
        @Header("Authorization") token: String
    ): Call<ObjectSuccess>
}
