/*
 * Carries a single empty flag, which is true unless the caller passes false.
 */
package com.pelnetix.blackwallpapers.objects

data class ObjectEmpty(
    val empty: Boolean = true
)
