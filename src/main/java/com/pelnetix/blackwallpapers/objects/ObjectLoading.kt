/*
 * Holds one loading flag, which is true unless set otherwise.
 */
package com.pelnetix.blackwallpapers.objects

data class ObjectLoading(val loading: Boolean = true)
