/*
 * Event sent on rxBusType: a string tag paired with data typed as Any.
 */
package com.pelnetix.blackwallpapers.utils.reusables

data class RxType(val type: String, val data: Any)
