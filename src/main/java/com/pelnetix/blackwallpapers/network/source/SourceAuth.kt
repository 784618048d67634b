package com.pelnetix.blackwallpapers.network.source

import com.pelnetix.blackwallpapers.objects.ObjectAuth
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface SourceAuth {
    /**
     * id is the Google account id; the server checks it against the signed Google ID token, then
     * finds or creates the user by it.
     */
    @FormUrlEncoded
    @POST("/auth/google")
    fun google(
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("gid") id: String,
        @Field("idToken") idToken: String,
        @Header("Authorization") token: String
    ): Call<ObjectAuth>
}
