/*
 * Shares the sign-in callback and client, which must be set before the sign-in activity reads
 * them.
 */
package com.prisalio.auth.utils

import com.google.android.gms.auth.api.signin.GoogleSignInClient

object Config {
	lateinit var callback: (any: Any?, isSuccess: Any?) -> Unit
	lateinit var googleSignInClient: GoogleSignInClient
}
