/*
 * Holds top-level helpers for prefs, views, toasts, logging, navigation and units, reachable from
 * any file without a receiver object. The global prefs must be assigned through setPrefs before
 * any helper that reads it runs. Several helpers exist both as an extension and as a plain
 * function with the same parameters. Each such pair needs an explicit JvmName, because otherwise
 * both would compile to the same JVM signature.
 */
package com.pelnetix.blackwallpapers.utils.reusables

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.pelnetix.blackwallpapers.ui.App
import java.io.File

/**
 * The app's default shared preferences, set once by App.
 */
lateinit var prefs: SharedPreferences

/**
 * Without the rename, this function would clash with the setter the prefs property already
 * generates. Reading prefs before this call throws UninitializedPropertyAccessException.
 */
@JvmName("usePrefs")
fun setPrefs(preferences: SharedPreferences) {
    prefs = preferences
}

@JvmName("putAnyTo")
fun SharedPreferences.putAny(key: String, value: Any) = putAny(this, key, value)

/**
 * Any type not listed is stored as its string form. For example, a Double 1.5 is read back only as
 * the string "1.5".
 */
fun putAny(preferences: SharedPreferences, key: String, value: Any) {
    val editor = preferences.edit()
    when (value) {
        is Boolean -> editor.putBoolean(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        else -> editor.putString(key, value.toString())
    }
    // apply writes in the background. A getter called right after still sees the new value from
    // memory.
    editor.apply()
}

fun remove(preferences: SharedPreferences, key: String) = preferences.edit().remove(key).apply()

fun onMain(block: () -> Unit) {
    // The block is always posted, even from the main thread, so it runs later rather than inline.
    Handler(Looper.getMainLooper()).post(block)
}

@JvmName("goneView")
fun View.gone() {
    visibility = View.GONE
}

@JvmName("showView")
fun View.show() {
    visibility = View.VISIBLE
}

fun gone(view: View) = view.gone()

fun show(view: View) = view.show()

fun hide(view: View) {
    view.visibility = View.INVISIBLE
}

/**
 * App.context is used, so this works without a screen but takes no activity theme.
 */
fun toast(message: String) = toast(App.context, message)

fun toast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

fun toast(fragment: Fragment, message: String) = toast(fragment.requireContext(), message)

fun logd(message: Any?) {
    Log.d("Nightframe", message.toString())
}

@JvmName("logdOf")
fun Any?.logd() = logd(this)

fun loge(message: Any?) {
    Log.e("Nightframe", message.toString())
}

/**
 * Starts an activity, with extras filled by the optional block.
 */
fun Context.openActivity(activity: Class<*>, extras: Bundle.() -> Unit = {}) {
    startActivity(Intent(this, activity).putExtras(Bundle().apply(extras)))
}

@JvmName("openActivityFrom")
fun openActivity(context: Context, activity: Class<*>, extras: Bundle.() -> Unit = {}) = context.openActivity(activity, extras)

fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // With no focused view, the decor view's token is used so the call still has a window to act
    // on.
    imm.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
}

fun color(context: Context, id: Int) = ContextCompat.getColor(context, id)

fun drawable(context: Context, id: Int) = ContextCompat.getDrawable(context, id)

/**
 * The result is truncated, not rounded. For example, 10 dp at density 2.75 gives 27 px.
 */
fun dpToPx(dp: Int) = (dp * App.context.resources.displayMetrics.density).toInt()

fun String.toFileUri(): Uri = Uri.fromFile(File(this))
