/*
 * Covers signing in with Google from the drawer and signing out again, against the backend at
 * Backend.stub. The top-level helpers build an ID token for a Google id, sign that id in at the
 * server with a form POST, read the likes the server keeps for it and reach the drawer menu; the
 * like tests use them too. The login test seeds likes on the server first, then steps through the
 * consent check, the AuthGoogle.Inner activity and its result. It then checks the toasts, the Hawk
 * keys, the drawer items and the header. The logout test seeds Hawk and checks that confirming the
 * dialog clears it.
 */
package com.pelnetix.blackwallpapers

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.auth.AuthSheet
import com.pelnetix.blackwallpapers.ui.activities.ActivityMain
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.prisalio.auth.providers.AuthGoogle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/** An ID token as Google signs it for a Google id (header, claims, signature); only its claims are read here. */
fun idToken(gid: String): String =
    "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"$gid"}""".toByteArray()) + ".c2ln"

/** Signs a Google id in at the stand-in directly (as another device of the user would) and returns its reply. */
fun standInSignIn(gid: String): JsonObject = standInPost("/auth/google", "name=Ann&email=ann%40example.com&gid=$gid&idToken=${idToken(gid)}", "")

/** The likes the stand-in holds for a Google id. */
fun standInLikes(gid: String): List<String> = standInSignIn(gid)["user"].asJsonObject["likes"].asJsonArray.map { it.asString }

/**
 * POSTs form, already URL-encoded by the caller, and parses the reply as a JSON object; the token
 * goes into the Authorization header as it is, with no scheme, and an error status makes
 * inputStream throw, which fails the test.
 */
fun standInPost(path: String, form: String, token: String): JsonObject {
    val connection = URL(Backend.stub.url() + path).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    // doOutput has to be set before outputStream is requested, or the connection refuses to write
    // a body.
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    connection.setRequestProperty("Authorization", token)
    connection.outputStream.use { it.write(form.toByteArray()) }
    return JsonParser.parseString(connection.inputStream.bufferedReader().readText()).asJsonObject
}

fun drawer(main: ActivityMain): Menu = main.findViewById<NavigationView>(R.id.nav_view).menu

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() {
        acceptedStoreInstall()
    }

    @Test
    fun loginThroughGoogleStoresTokenUserAndLikes() {
        val known = standInSignIn("g-login")
        // The server holds w03 and w07 for g-login before the app signs in, so the login has to
        // fetch them.
        standInPost("/users/sync/likes", "likes=w03,w07&dislikes=", known["token"].asString)
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        main.onNavigationItemSelected(drawer(main).findItem(R.id.drawer_login))
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = main.supportFragmentManager.findFragmentByTag("auth") as AuthSheet
        val button = sheet.requireView().findViewById<View>(R.id.bottom_sheet_auth_button)

        // Before the privacy box is ticked, the button only shows a toast and starts no activity.
        button.performClick()
        assertEquals("To login you must accept our Privacy Policy and Terms of Service", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        sheet.requireView().findViewById<CheckBox>(R.id.agree_privacy).isChecked = true
        button.performClick()
        // Starts the sign-in helper activity from the intent the button launched; the helper in
        // turn asks Google's sign-in screen for a result.
        val inner = Robolectric.buildActivity(AuthGoogle.Inner::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Google's sign-in screen answers with the account it signed in and its ID token, which the server checks.
        val account = GoogleSignInAccount.zaa("g-login", idToken("g-login"), "ann@example.com", "Ann", null, null, null, Long.MAX_VALUE, "g-login", emptySet())
        val signIn = shadowOf(inner).nextStartedActivityForResult.intent
        // Answers that request with a successful result that carries the account, after which the
        // helper finishes.
        shadowOf(inner).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        assertTrue(inner.isFinishing)

        // The sheet closes once the server has answered the sign-in.
        waitFor { !sheet.isAdded }
        assertEquals("Welcome Ann", ShadowToast.getTextOfLatestToast())
        assertEquals(known["user"].asJsonObject["_id"].asString, Hawk.get("userId"))
        assertEquals("ann@example.com", Hawk.get("userEmail"))
        // allLikes takes the server's list in the server's order, and each of its ids gets its fav
        // flag.
        assertEquals("w03,w07", Hawk.get("allLikes"))
        assertTrue(Hawk.get(F.fav("w07"), false))
        val menu = drawer(main)
        // When signed in, the drawer hides login, shows logout and favourites, and puts the email
        // in the header.
        assertFalse(menu.findItem(R.id.drawer_login).isVisible)
        assertTrue(menu.findItem(R.id.drawer_logout).isVisible && menu.findItem(R.id.drawer_favourites).isVisible)
        assertEquals("ann@example.com", main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.header_subtitle).text)
    }

    @Test
    fun logoutDialogSignsOutAndDropsLikesAndIdentity() {
        Hawk.put("token", standInSignIn("g-logout")["token"].asString)
        Hawk.put("userEmail", "ann@example.com")
        Hawk.put("userId", "u1")
        Hawk.put("allLikes", "w03")
        Hawk.put(F.fav("w03"), true)
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()

        // Choosing logout opens a confirmation dialog, and its positive button signs out.
        main.onNavigationItemSelected(drawer(main).findItem(R.id.drawer_logout))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { ShadowToast.getTextOfLatestToast() == "Successfully signed out" }
        // Signing out removes the token, the identity, the like list and the fav key of each
        // wallpaper.
        assertFalse(Hawk.contains("token") || Hawk.contains("userEmail") || Hawk.contains("userId") || Hawk.contains("allLikes") || Hawk.contains(F.fav("w03")))
        assertTrue(drawer(main).findItem(R.id.drawer_login).isVisible)
        assertFalse(drawer(main).findItem(R.id.drawer_logout).isVisible)
    }
}
