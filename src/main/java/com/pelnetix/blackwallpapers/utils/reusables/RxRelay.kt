/*
 * Two lazily created, app-wide PublishRelay event streams, the second carrying RxType.
 */
package com.pelnetix.blackwallpapers.utils.reusables

import com.jakewharton.rxrelay2.PublishRelay

val RxBus by lazy {
    PublishRelay.create<Void>()
}

val rxBusType by lazy {
    PublishRelay.create<RxType>()
}
