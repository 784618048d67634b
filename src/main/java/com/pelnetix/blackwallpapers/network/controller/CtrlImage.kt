/*
 * Wraps each SourceImage endpoint as a suspend function that turns a zero-based page number into
 * skip and limit values and unwraps the reply through ctrlGeneric. Every call adds F.token() as
 * the Authorization header.
 */
package com.pelnetix.blackwallpapers.network.controller

import com.pelnetix.blackwallpapers.network.source.SourceImage
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectScreen
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.RetroApiClient

@Suppress("UNUSED")
object CtrlImage {
    private val client = RetroApiClient.client.create(SourceImage::class.java)

    /**
     * Pages are 30 items wide: page 2 sends skip 60 and limit 30, which returns items 61 to 90.
     */
    suspend fun latest(page: Int): List<ObjectImage> {
        return ctrlGeneric(
            client.latest(
                page * 30,
                30,
                F.token()
            )
        )
    }

    /**
     * No skip is sent, so this list cannot page; each call asks for 30 items.
     */
    suspend fun random(): List<ObjectImage> {
        return ctrlGeneric(
            client.random(
                30,
                F.token()
            )
        )
    }

    suspend fun name(page: Int): List<ObjectImage> {
        return ctrlGeneric(
            client.name(
                page * 30,
                30,
                F.token()
            )
        )
    }

    suspend fun trending(page: Int): List<ObjectImage> {
        return ctrlGeneric(
            client.trending(
                page * 30,
                30,
                F.token()
            )
        )
    }

    /**
     * Sort defaults to "random" and is sent as the sort query value along with skip and limit.
     */
    suspend fun premium(page: Int, sort: String = "random"): List<ObjectImage> {
        return ctrlGeneric(
            client.premium(
                sort,
                page * 30,
                30,
                F.token()
            )
        )
    }

    suspend fun category(id: String, sort: String, page: Int): List<ObjectImage> {
        return ctrlGeneric(
            client.category(
                id,
                sort,
                page * 30,
                30,
                F.token()
            )
        )
    }

    /**
     * The ids go as one comma-joined query value, so ["a", "b"] becomes ids=a,b; an empty list
     * sends an empty value.
     */
    suspend fun byIds(ids: List<String>): List<ObjectImage> {
        return ctrlGeneric(
            client.byIds(
                ids.joinToString(","),
                F.token()
            )
        )
    }

    /**
     * Requests the ObjectScreen for one wallpaper id with a limit of 10, the same as the interface
     * default.
     */
    suspend fun screen(id: String): ObjectScreen {
        return ctrlGeneric(
            client.screen(
                id,
                10,
                F.token()
            )
        )
    }

    /**
     * Sends limit 30 although the interface default is 10, which keeps the page size in step with
     * the skip: page 1 means skip 30.
     */
    suspend fun search(term: String, page: Int): List<ObjectImage> {
        return ctrlGeneric(
            client.search(
                term,
                page * 30,
                30,
                F.token()
            )
        )
    }

    /**
     * As with search, the explicit limit of 30 replaces the interface default of 10.
     */
    suspend fun tag(tag: String, page: Int): List<ObjectImage> {
        return ctrlGeneric(
            client.tag(
                tag,
                page * 30,
                30,
                F.token()
            )
        )
    }
}
