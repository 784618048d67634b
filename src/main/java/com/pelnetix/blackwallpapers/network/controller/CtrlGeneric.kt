/*
 * Turns a Retrofit Call into a suspend function: the call is enqueued, and the coroutine resumes
 * from its callback with either the body or an exception. Every controller in this package sends
 * its requests through it.
 */
package com.pelnetix.blackwallpapers.network.controller

import com.pelnetix.blackwallpapers.utils.handlers.HandlerError
import com.google.gson.Gson
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("UNUSED")
suspend fun <T : Any> ctrlGeneric(call: Call<T>): T {
    return suspendCoroutine { cont ->
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                when {
                    // The !! assumes that every 2xx reply carries a body.
                    response.isSuccessful -> cont.resume(response.body()!!)
                    else -> {
                        // The parsed error body travels as JSON in the exception message.
                        cont.resumeWithException(
                            Exception(
                                Gson().toJson(
                                    HandlerError.parseError(
                                        response
                                    )
                                )
                            )
                        )
                    }
                }
            }

            // Network and conversion failures reach the caller unchanged, unlike HTTP error
            // replies, which become JSON messages.
            override fun onFailure(call: Call<T>, t: Throwable) {
                cont.resumeWithException(t)
            }
        })
    }
}
