/*
 * Turns the error body of a failed Retrofit response into an ObjectError, using the shared
 * RetroApiClient converter.
 */
package com.pelnetix.blackwallpapers.utils.handlers

import com.pelnetix.blackwallpapers.objects.ObjectError
import com.pelnetix.blackwallpapers.utils.reusables.RetroApiClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Response

object HandlerError {

    fun parseError(response: Response<*>): ObjectError {
        val converter: Converter<ResponseBody, ObjectError> =
            RetroApiClient.client.responseBodyConverter(
                ObjectError::class.java,
                arrayOfNulls(0)
            )
        return try {
            // A missing body, a null conversion result or a parse error all yield a default
            // ObjectError.
            converter.convert(response.errorBody()!!)!!
        } catch (e: Exception) {
            ObjectError()
        }
    }



}
