/*
 * Holds a value and passes every newly assigned value to the single most recent onChange listener;
 * assignments made before a listener is registered notify nobody.
 */
package com.pelnetix.blackwallpapers.utils.reusables

import kotlin.properties.Delegates

class Live<T>(private val initialValue: T) {
    private var change: ((T) -> Unit)? = null
    var value: T by Delegates.observable(initialValue) { _, _, newValue ->
        change?.invoke(newValue)
    }

    fun onChange(change: (T) -> Unit) {
        this.change = change
    }
}
