/*
 * Keeps a paged list of premium images for one sort mode, mixing image entries with marker rows
 * (loading, reload, auto-wallpaper) and any ads that F.contentMapAds inserts, and publishes it
 * through LiveData. getLiveList first shows the sort's cached images from Hawk, then fetchImages
 * loads page 0 and compareCache decides whether the cache is replaced. loadMore fetches later
 * pages of 30 and appends them to the list and the cache, while the loaded flag stops paging after
 * a short page. All methods share premiumList and the page, loaded and sort fields, which are
 * changed both directly and inside viewModelScope coroutines.
 */
package com.pelnetix.blackwallpapers.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelnetix.blackwallpapers.network.controller.CtrlImage
import com.pelnetix.blackwallpapers.objects.ObjectAutoWallpaper
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectIssue
import com.pelnetix.blackwallpapers.objects.ObjectLoading
import com.pelnetix.blackwallpapers.objects.ObjectReload
import com.pelnetix.blackwallpapers.utils.reusables.ERROR
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.launch

class ModelPremiumA: ViewModel() {

    /**
     * While more pages may follow, the last entry is a marker row; loadMore and both fetches drop
     * it with removeLast before adding their own rows.
     */
    private var premiumList: MutableList<Any> = arrayListOf()
    private val liveList = MutableLiveData<List<Any>>()
    private val errorHandler = MutableLiveData<ObjectIssue>()

    private var page = 0
    /**
     * Set once a page shorter than 30 images arrives; while true, loadMore does nothing.
     */
    private var loaded = false
    private var sort = "latest"

    /**
     * Starts with a single loading marker so observers see a spinner before any data arrives.
     */
    init {
        premiumList.add(ObjectLoading())
        liveList.postValue(premiumList)
    }

    /**
     * Every call re-reads the cache and launches a new fetch, so repeated calls repeat the network
     * request.
     */
    fun getLiveList(): LiveData<List<Any>> {
        cacheAndFetch()
        return liveList
    }

    fun like(_id: String) {
        // Only the entry with the matching id is replaced by a copy with the flag set; the list
        // itself becomes a new instance before it is posted.
        premiumList = premiumList.map {
            if (it is ObjectImage) {
                if (it._id == _id) {
                    it.copy().apply { like = true }
                } else it
            } else it
        }.toMutableList()
        liveList.postValue(premiumList)
    }

    fun dislike(_id: String) {
        premiumList = premiumList.map {
            if (it is ObjectImage) {
                if (it._id == _id) {
                    it.copy().apply { like = false }
                } else it
            } else it
        }.toMutableList()
        liveList.postValue(premiumList)
    }

    fun errors(): LiveData<ObjectIssue> {
        return errorHandler
    }

    /**
     * Reloading the same sort skips the cache and goes straight to the network. A new sort shows
     * its cache first, except random, which uses the cache only when the request fails.
     */
    fun reload(sort: String) {
        loaded = false
        if (this.sort == sort) {
            premiumList.clear()
            premiumList.add(ObjectLoading())
            liveList.postValue(premiumList)
            fetchImages()
        } else {
            this.sort = sort
            premiumList.clear()
            premiumList.add(ObjectLoading())
            liveList.postValue(premiumList)
            if (sort != "random") cacheAndFetch()
            else fetchImages()
        }
    }

    /**
     * With increment true the next page is requested. With false the same page is retried, and the
     * trailing reload row is swapped for a loading marker.
     */
    fun loadMore(increment: Boolean) {
        if (!loaded) {
            if (increment) page += 1
            else {
                premiumList.removeLast()
                premiumList.add(ObjectLoading())
                liveList.postValue(premiumList)
            }
            fetchMoreImages()
        }
    }

    private fun fetchImages() {
        viewModelScope.launch {
            // The first page is always page 0, so paging restarts from here.
            page = 0
            try {
                val result = CtrlImage.premium(page, sort)
                compareCache(result)
            } catch (e: Exception){
                val key = when (sort) {
                    "latest" -> "cacheLatestPremiumWalls"
                    "random" -> "cacheRandomPremiumWalls"
                    else -> "cacheNamePremiumWalls"
                }
                // Random sort falls back to the cached walls; otherwise offer a reload
                if (sort == "random" && Hawk.contains(key)) {
                    // The trailing marker gives way to an auto-wallpaper row, the cached images as
                    // stored, and a new loading marker.
                    premiumList.removeLast()
                    premiumList.add(ObjectAutoWallpaper())
                    premiumList.addAll(Hawk.get<List<ObjectImage>>(key))
                    premiumList.add(ObjectLoading())
                    liveList.postValue(premiumList)
                } else {
                    // A cache with a short last page is shown without a marker to drop.
                    if (premiumList.last() is ObjectLoading) premiumList.removeLast()
                    premiumList.add(ObjectReload("", "reloadPremiumA", sort))
                    liveList.postValue(premiumList)
                }
                // The error is posted in both branches, so observers are notified even when cached
                // walls are shown.
                errorHandler.postValue(F.handleException(e, ERROR.LOAD.IMAGES, false))
            }
        }
    }

    private fun fetchMoreImages() {
        viewModelScope.launch {
            val key = when (sort) {
                "latest" -> "cacheLatestPremiumWalls"
                "random" -> "cacheRandomPremiumWalls"
                else -> "cacheNamePremiumWalls"
            }
            try {
                val result = CtrlImage.premium(page, sort)
                premiumList.removeLast()
                premiumList.addAll(F.contentMapLikes(result))
                // A full page of 30 may have a successor: 30 images add a marker, while 12 set
                // loaded.
                if (result.size == 30) premiumList.add(ObjectLoading())
                else loaded = true
                liveList.postValue(premiumList)
                // Append the new page to this sort's cache, in place of any cached copy of it, so
                // it grows with paging. The cached size then tells a later launch whether the last
                // page was full.
                val cacheList = Hawk.get<List<ObjectImage>>(key).take(page * 30).toMutableList()
                cacheList.addAll(result)
                Hawk.put(key, cacheList)
            } catch (e: Exception) {
                premiumList.removeLast()
                // page is not decremented on failure, so a retry through loadMore(false) requests
                // the same page again.
                premiumList.add(ObjectReload("", "loadMore", "premiumA"))
                liveList.postValue(premiumList)
                errorHandler.postValue(F.handleException(e, ERROR.LOAD.IMAGES, false))
            }
        }
    }

    /**
     * Overwrites the whole cache for the current sort, dropping any pages cached beyond what is
     * passed.
     */
    private fun cacheImages(images: List<Any>) {
        val key = when (sort) {
            "latest" -> "cacheLatestPremiumWalls"
            "random" -> "cacheRandomPremiumWalls"
            else -> "cacheNamePremiumWalls"
        }
        Hawk.put(key, images)
    }

    private fun cacheAndFetch() {
        val key = when (sort) {
            "latest" -> "cacheLatestPremiumWalls"
            "random" -> "cacheRandomPremiumWalls"
            else -> "cacheNamePremiumWalls"
        }
        // With no cache the list keeps its loading marker and only the network fetch runs.
        val cached = if (Hawk.contains(key)) Hawk.get<List<ObjectImage>>(key)
        else listOf()
        if (cached.isNotEmpty()) {
            premiumList.clear()
            premiumList.addAll(F.contentMapAds(F.contentMapLikes(cached)))
            // For example, 90 cached images (three full pages) get a marker, while 75 set loaded;
            // an empty cache never reaches this check.
            if (cached.size % 30 == 0) premiumList.add(ObjectLoading())
            else loaded = true
            liveList.postValue(premiumList)
        }
        fetchImages()
    }

    /**
     * Receives the page-0 result from fetchImages.
     */
    private fun compareCache(images: List<ObjectImage>){
        val key = when (sort) {
            "latest" -> "cacheLatestPremiumWalls"
            "random" -> "cacheRandomPremiumWalls"
            else -> "cacheNamePremiumWalls"
        }

        if (!Hawk.contains(key)) {
            premiumList.clear()
            premiumList.addAll(F.contentMapAds(F.contentMapLikes(images)))
            if (images.size == 30) premiumList.add(ObjectLoading())
            else loaded = true
            liveList.postValue(premiumList)
            cacheImages(images)
        } else {
            // A different first image, or none, means the cached page is outdated
            val cacheFirst = Hawk.get<List<ObjectImage>>(key).firstOrNull()
            // On a mismatch the cache is reset to just this first page.
            if (cacheFirst?._id != images.firstOrNull()?._id) {
                premiumList.clear()
                premiumList.addAll(F.contentMapAds(F.contentMapLikes(images)))
                if (images.size == 30) {
                    premiumList.add(ObjectLoading())
                    loaded = false
                } else loaded = true
                liveList.postValue(premiumList)
                cacheImages(images)
            } else {
                // With a matching first image, only the fresh first page is shown and the cache is
                // left unchanged. An empty result against an empty cache also lands here, and
                // because 0 % 30 == 0 it gets a loading marker.
                premiumList.clear()
                premiumList.addAll(F.contentMapAds(F.contentMapLikes(images)))
                if (images.size % 30 == 0) {
                    premiumList.add(ObjectLoading())
                    loaded = false
                } else loaded = true
                liveList.postValue(premiumList)
            }
        }
    }
}
