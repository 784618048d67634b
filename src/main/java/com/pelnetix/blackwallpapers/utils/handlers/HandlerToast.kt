package com.pelnetix.blackwallpapers.utils.handlers

import android.widget.Toast
import com.pelnetix.blackwallpapers.ui.App

object HandlerToast {
    fun success(message: String, length: Int = Toast.LENGTH_SHORT) = show(message, length)

    fun error(message: String, length: Int = Toast.LENGTH_SHORT) = show(message, length)

    fun info(message: String, length: Int = Toast.LENGTH_SHORT) = show(message, length)

    private fun show(message: String, length: Int) = Toast.makeText(App.context, message, length).show()
}
