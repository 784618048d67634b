/*
 * Groups reload text, type and data with an error flag and issue, all defaulted.
 */
package com.pelnetix.blackwallpapers.objects

data class ObjectReload(val text: String = "",val type: String = "",val data: String = "",val error: Boolean = false,val issue: ObjectIssue = ObjectIssue())
