/*
 * Signs in with Google through a provider object, then exchanges the account for the app's own
 * session. The provider's callback either reports an exception as text or returns an account. The
 * account is cast to GoogleSignInAccount, and its fields go to CtrlAuth.google inside the caller's
 * coroutine scope. The caller's callback then receives either an error message or the ObjectAuth
 * response. signOut passes its callback straight to a new provider instance.
 */
package com.pelnetix.blackwallpapers.auth

import android.content.Context
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.network.controller.CtrlAuth
import com.pelnetix.blackwallpapers.objects.ObjectAuth
import com.pelnetix.blackwallpapers.utils.reusables.ERROR
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.logd
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object AuthGoogle {

    fun signIn(context: Context, scope: CoroutineScope, callback: (String?, ObjectAuth?) -> Unit) {

        val instance = com.prisalio.auth.providers.AuthGoogle(context)

        // The web client id comes from string resources. The provider may need it to issue the ID
        // token that is sent on to the backend below.
        instance.signIn(context.getString(R.string.default_web_client_id)) { exception, success ->

            exception?.let {
                callback(exception.toString(), null)
            }

            success?.let {

                // CtrlAuth.google runs inside the caller's scope, so the callback is invoked from
                // that coroutine. Callers that update views must switch threads themselves.
                scope.launch {

                    try {

                        // A failed cast throws here. The catch below turns that into an error
                        // message, just like a network failure.
                        val authData = it as GoogleSignInAccount

                        // orEmpty sends an empty string for any null account field, so a missing
                        // display name or token does not stop the request locally.
                        val response = CtrlAuth.google(
                            authData.displayName.orEmpty(),
                            authData.email.orEmpty(),
                            authData.id.orEmpty(),
                            authData.idToken.orEmpty()
                        )

                        logd(response)

                        callback(null, response)

                    } catch (e: Exception) {
                        // The exception is handed to F.handleException with ERROR.GOOGLE, and only
                        // its message reaches the callback. The ObjectAuth argument is null here.
                        callback(F.handleException(e, ERROR.GOOGLE, false).message, null)
                    }

                }

            }

        }
    }

    fun signOut(context: Context, callback: (Any?, Any?) -> Unit) {
        val instance = com.prisalio.auth.providers.AuthGoogle(context)
        instance.signOut(callback)
    }

}
