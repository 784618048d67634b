/*
 * Lazily builds one Retrofit instance for BACKEND_URL with Gson conversion and caches it in
 * retrofit, so every read of client after the first returns that same object.
 */
package com.pelnetix.blackwallpapers.utils.reusables

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetroApiClient {
    /**
     * Counted in seconds and applied only to connecting; reads and writes keep OkHttp's default
     * timeouts.
     */
    private const val TIMEOUT: Long = 10
    private var retrofit: Retrofit? = null
    val client: Retrofit get() {
        if (retrofit == null) {
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(
                    RetroApiClient.TIMEOUT,
                    TimeUnit.SECONDS
                ).build()
            val retrofitBuilder = Retrofit.Builder()
                .baseUrl(BACKEND_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
            retrofit = retrofitBuilder.build()
        }
        return retrofit!!
    }
}
