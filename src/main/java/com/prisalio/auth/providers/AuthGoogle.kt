package com.prisalio.auth.providers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.prisalio.auth.R
import com.prisalio.auth.utils.C
import com.prisalio.auth.utils.Config
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

/**
 * Auth Library - auth google users
 * */

/**
@param context context of the app must be AppCompatActivity
 * */
internal class AuthGoogle(private var context: Context) {
	/**
	 * Built once with email only. signOut and the no-argument signIn use it, while the webAuthId
	 * variant builds its own client and stores it only in Config.
	 */
	private var googleSignInClient: GoogleSignInClient
	private var callback: ((any: Any?, isSuccess: Any?) -> Unit)? = null

	init {
		// Configure Google Sign In
		val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build()
		googleSignInClient = GoogleSignIn.getClient(context, gso)
	}

	/**
	initiate the authentication process for google user using android side auth,
	use sign in only if you want to do sign in on android side.

	@param callback (any: Any?, isSuccess: Any?) -> Unit : any will specify the error message or GoogleSignInAccount object.
	 * */
	fun signIn(callback: (any: Any?, isSuccess: Any?) -> Unit) {
		// Inner is started by intent and has no reference to this object, so it reads both values
		// from Config. Each call overwrites them, so only the latest callback gets a result.
		Config.callback = callback
		Config.googleSignInClient = googleSignInClient

		// initiate the authentication for google
		context as AppCompatActivity
		// The cast above throws ClassCastException when context is not an AppCompatActivity.
		context.startActivity(Intent(context, Inner::class.java))
	}

	/**
	initiate web authentication process for google user using web client id,
	use this if you want to get the idToken of the signed in user.

	@param webAuthId the web client id or server client id to perform the authentication for the web as well.
	@param callback (any: Any?, isSuccess: Any?) -> Unit : any will specify the error message or GoogleSignInAccount object.
	* */
	fun signIn(webAuthId: String, callback: (any: Any?, isSuccess: Any?) -> Unit) {
		val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(webAuthId)
				.requestEmail()
				.build()
		Config.callback = callback
		Config.googleSignInClient = GoogleSignIn.getClient(context, gso)

		// initiate the authentication for google
		context as AppCompatActivity
		context.startActivity(Intent(context, Inner::class.java))
	}


	/**
	logout call this whenever logout button is clicked.

	@param callback (any: Any?, isSuccess: Any?) -> Unit : any will specify the error message.
	* */
	fun signOut(callback: (any: Any?, isSuccess: Any?) -> Unit) {
		// Success calls back (null, true). Failure calls back (exception or "Task Failed", null).
		googleSignInClient.signOut().addOnCompleteListener { task ->
			if (task.isSuccessful) {
				Log.d(C.MODULE, "Successfully Signed Out")
				callback(null, true)
			} else if (task.exception != null) {
				Log.d(C.MODULE, "${task.exception}")
				callback(task.exception, null)
			} else {
				Log.d(C.MODULE, "${task.exception}")
				callback("Task Failed", null)
			}
		}
	}

	/**
	check whether a user is logged in or not.

	@return Boolean : true / false
	* */
	fun isUserSignedIn(): Boolean {
		// True whenever a last signed-in account is stored on the device.
		return GoogleSignIn.getLastSignedInAccount(context) != null
	}

	/**
	get the signed in user.

	@return GoogleSignInAccount : login account details of the user.
	* */
	fun getSignedInUser(): GoogleSignInAccount? {
		return GoogleSignIn.getLastSignedInAccount(context)
	}

	/**
	inner class to handle the authentication process
	and pass back the result through the callback.
	* */
	class Inner : AppCompatActivity() {
		/**
		 * onActivityResult handles only results carrying this request code, 0.
		 */
		private var CODE_SIGN_IN: Int = 0

		override fun onCreate(savedInstanceState: Bundle?) {
			super.onCreate(savedInstanceState)
			setContentView(R.layout.transparent_layout)

			// launch google sign in, once: a recreated Inner still receives the pending result
			val signInIntent = Config.googleSignInClient.signInIntent
			// Reading the lateinit Config.googleSignInClient throws if Inner starts before either
			// signIn has run.
			if (savedInstanceState == null) startActivityForResult(signInIntent, CODE_SIGN_IN)
		}

		override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
			super.onActivityResult(requestCode, resultCode, data)
			if (requestCode == CODE_SIGN_IN) {
				val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
				handleSignInResult(task)
			}
		}

		/**
		helper function of onActivityResult.

		@param completedTask task of getting signed in account details
		* */
		private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
			try {
				// A failed sign-in is thrown as ApiException, and its statusCode is passed back as
				// text.
				val account = completedTask.getResult(ApiException::class.java)

				// signed in successfully
				Log.d(C.MODULE, "SIGNED IN - " + account.displayName)
				// On success the account is the second argument and the first is null.
				Config.callback(null, account)

				// Both branches finish so the transparent screen never stays open.
				finish() // finish the activity
			} catch (e: ApiException) {
				Log.d(C.MODULE, "signInResult:failed code=" + e.statusCode)
				Config.callback("signInResult:failed code=" + e.statusCode, null)

				finish() // finish the activity
			}
		}
	}
}
