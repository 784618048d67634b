/*
 * Bundles a message, an integer type and a more flag, which default to empty, zero and false.
 */
package com.pelnetix.blackwallpapers.objects

data class ObjectIssue(
    val more              : Boolean = false,
    val type              : Int     = 0,
    val message           : String  = ""
)
