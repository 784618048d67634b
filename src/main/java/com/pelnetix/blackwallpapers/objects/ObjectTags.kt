package com.pelnetix.blackwallpapers.objects

/**
 * A tag name as the wallpaper itself carries it, before the screen data arrives.
 */
data class ObjectTags(val name: String)
