/*
 * Shows a short or given-length toast from any thread. Off the main thread, show reposts itself
 * through onMain, where the looper check then passes. success, error and info currently display
 * the same plain toast.
 */
package com.pelnetix.blackwallpapers.utils.handlers

import android.os.Looper
import android.widget.Toast
import com.pelnetix.blackwallpapers.ui.App
import com.pelnetix.blackwallpapers.utils.reusables.onMain

object HandlerToast {
    fun success(message: String, length: Int = Toast.LENGTH_SHORT) = show(message, length)

    fun error(message: String, length: Int = Toast.LENGTH_SHORT) = show(message, length)

    fun info(message: String, length: Int = Toast.LENGTH_SHORT) = show(message, length)

    private fun show(message: String, length: Int) {
        // The toast is built with App.context, so it needs no activity and can outlive the screen
        // that asked for it.
        if (Looper.myLooper() == Looper.getMainLooper()) Toast.makeText(App.context, message, length).show()
        else onMain { show(message, length) }
    }
}
