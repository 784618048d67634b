/*
 * Resolves the white and black colour resources once, the first time Colors is used, so
 * App.context must already be usable at that point.
 */
package com.pelnetix.blackwallpapers.utils.reusables

import androidx.core.content.ContextCompat

import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.ui.App

object Colors {
    val WHITE: Int = ContextCompat.getColor(App.context, R.color.white)
    val BLACK: Int = ContextCompat.getColor(App.context, R.color.black)
}
