/*
 * Keeps the home screen's rows for one sort key, loads them page by page through CtrlImage and
 * publishes each change through LiveData. The first page goes through fetchImages and
 * compareCache, which rebuild homeList and decide whether to rewrite the Hawk cache for that sort.
 * Later pages go through loadMore and fetchMoreImages, which swap the trailing loading row for new
 * items. The fields page, sort and loaded are shared by these paths, and loaded stops paging once
 * a page returns fewer than 30 items. A failed request ends the list with a reload row, or for the
 * random sort shows its cached images when present.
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

class ModelHome : ViewModel() {
    /**
     * The list starts with a single loading row, so the removeLast calls elsewhere find a
     * placeholder to replace.
     */
    private var homeList: MutableList<Any> = mutableListOf(ObjectLoading())
    /**
     * Set once a page shorter than 30 items arrives; loadMore does nothing while it is set, and
     * reload clears it.
     */
    private var loaded = false
    private val liveList = MutableLiveData<List<Any>>()
    private val errorHandler = MutableLiveData<ObjectIssue>()
    /**
     * Selects both the CtrlImage call and the Hawk key; any value other than "latest" or "random"
     * uses the name call and "cacheNameWalls".
     */
    private var sort = "random"
    /**
     * Zero-based index of the last requested page; fetchImages sets it back to 0 and loadMore
     * raises it by one per new page.
     */
    var page = 0
    var firstSet = true


    /**
     * Each call starts a new first-page fetch, so calling it again sends another request.
     */
    fun getHomescreen(): LiveData<List<Any>> {
        fetchImages()
        return liveList
    }

    init {
        liveList.postValue(homeList)
    }

    fun errors(): LiveData<ObjectIssue> {
        return errorHandler
    }

    /**
     * Matching images are replaced by liked copies inside a new list rather than changed in place,
     * so the list posted before keeps its old items. Every image with that _id is updated.
     */
    fun like(_id: String) {
        homeList =
            homeList.map { item ->
                if (item is ObjectImage) {
                    if (item._id == _id) item.copy().apply { like = true } else item
                } else item
            }.toMutableList()
        liveList.postValue(homeList)
    }

    fun dislike(_id: String) {
        homeList =
            homeList.map { item ->
                if (item is ObjectImage) {
                    if (item._id == _id) item.copy().apply { like = false } else item
                } else item
            }.toMutableList()
        liveList.postValue(homeList)
    }

    /**
     * Same sort means a plain refetch. A new sort other than random goes through cacheAndFetch,
     * which shows cached rows before the network answers; random always waits for the network.
     */
    fun reload(type: String) {
        firstSet = true
        loaded = false
        if (sort == type) {
            homeList.clear()
            homeList.add(ObjectLoading())
            liveList.postValue(homeList)
            fetchImages()
        } else {
            sort = type
            homeList.clear()
            homeList.add(ObjectLoading())
            liveList.postValue(homeList)
            if (sort != "random") {
                cacheAndFetch()
            } else {
                fetchImages()
            }
        }
    }

    /**
     * With increment false, the page number stays the same and the last row is swapped for a
     * loading row, so the page that failed in fetchMoreImages is requested again.
     */
    fun loadMore(type: String, increment: Boolean) {
        firstSet = false
        sort = type
        if (!loaded) {
            if (increment) {
                page += 1
            } else {
                homeList.removeLast()
                homeList.add(ObjectLoading())
                liveList.postValue(homeList)
            }
            fetchMoreImages()
        }
    }

    private fun fetchImages() {
        viewModelScope.launch {
            // The reset runs inside the coroutine, so page only returns to 0 once the launched
            // block starts.
            page = 0
            try {
                val list = when (sort) {
                    "latest" -> CtrlImage.latest(0)
                    "name" -> CtrlImage.name(0)
                    else -> CtrlImage.random()
                }
                compareCache(list)
            } catch (e: Exception) {
                // The loading row is dropped and the cached random images are shown with a new
                // loading row after them, so paging can still be tried.
                if (sort == "random" && Hawk.contains("cacheRandomWalls")) {
                    homeList.removeLast()
                    homeList.add(ObjectAutoWallpaper())
                    homeList.addAll(Hawk.get<List<ObjectImage>>("cacheRandomWalls"))
                    homeList.add(ObjectLoading())
                    liveList.postValue(homeList)
                } else {
                    // A cache with a short last page is shown without a loading row to drop.
                    if (homeList.last() is ObjectLoading) homeList.removeLast()
                    homeList.add(ObjectReload("", "reloadHome", sort))
                    liveList.postValue(homeList)
                }
                errorHandler.postValue(F.handleException(e, ERROR.LOAD.IMAGES, false))
            }
        }
    }

    private fun fetchMoreImages() {
        viewModelScope.launch {
            val cache = when (sort) {
                "latest" -> "cacheLatestWalls"
                "random" -> "cacheRandomWalls"
                else -> "cacheNameWalls"
            }
            try {
                val list = when (sort) {
                    "latest" -> CtrlImage.latest(page)
                    "name" -> CtrlImage.name(page)
                    else -> CtrlImage.random()
                }
                homeList.removeLast()
                homeList.addAll(F.contentMapLikes(list))
                // A full page of 30 means more may follow: 30 items adds a loading row, while 12
                // items sets loaded.
                if (list.size == 30) {
                    homeList.add(ObjectLoading())
                } else {
                    loaded = true
                }
                liveList.postValue(homeList)
                // Each fetched page is appended to the cache for the current sort, in place of any
                // cached copy of it, so the cache can grow to several pages.
                val cacheList = Hawk.get<List<ObjectImage>>(cache).take(page * 30).toMutableList()
                cacheList.addAll(list)
                Hawk.put(cache, cacheList)
            } catch (e: Exception) {
                // The loading row becomes a reload row; loadMore with increment false later turns
                // it back into a loading row.
                homeList.removeLast()
                homeList.add(ObjectReload("", "loadMore", "home", true))
                liveList.postValue(homeList)
                errorHandler.postValue(F.handleException(e, ERROR.LOAD.IMAGES, false))
            }
        }
    }

    /**
     * Overwrites the entire cache for the current sort with the given list.
     */
    private fun cacheImages(list: List<ObjectImage>) {
        Hawk.put(
            when (sort) {
                "latest" -> "cacheLatestWalls"
                "random" -> "cacheRandomWalls"
                else -> "cacheNameWalls"
            },
            list
        )
    }

    private fun cacheAndFetch() {
        val cache = when (sort) {
            "latest" -> "cacheLatestWalls"
            "random" -> "cacheRandomWalls"
            else -> "cacheNameWalls"
        }
        val list = if (Hawk.contains(cache)) Hawk.get<List<ObjectImage>>(cache) else emptyList()
        if (list.isNotEmpty()) {
            homeList.clear()
            homeList.add(ObjectAutoWallpaper())
            homeList.addAll(F.contentMapAds(F.contentMapLikes(list)))
            // The cache holds whole pages. With 60 items (two full pages) a loading row is kept;
            // with 45 items the last cached page was short, so loaded is set.
            if (list.size % 30 == 0) {
                homeList.add(ObjectLoading())
            } else {
                loaded = true
            }
            liveList.postValue(homeList)
        }
        // When the first page arrives, compareCache replaces these cached rows.
        fetchImages()
    }

    private fun compareCache(list: List<ObjectImage>) {
        val cache = when (sort) {
            "latest" -> "cacheLatestWalls"
            "random" -> "cacheRandomWalls"
            else -> "cacheNameWalls"
        }

        if (sort != "random" && Hawk.contains(cache)) {
            val existing = Hawk.get<List<ObjectImage>>(cache)
            // Only the first item's _id is compared. A different first item rebuilds the list and
            // cuts the cache back to this single page.
            if (existing.firstOrNull()?._id != list.firstOrNull()?._id) {
                homeList.clear()
                homeList.add(ObjectAutoWallpaper())
                homeList.addAll(F.contentMapAds(F.contentMapLikes(list)))
                if (list.size == 30) {
                    homeList.add(ObjectLoading())
                    loaded = false
                } else {
                    loaded = true
                }
                liveList.postValue(homeList)
                cacheImages(list)
            } else {
                // Same first item: the cache is left as it is, keeping any further cached pages,
                // but only the fresh first page is shown. Because the check uses % 30, an empty
                // page (0 % 30 == 0) still gets a loading row.
                homeList.clear()
                homeList.add(ObjectAutoWallpaper())
                homeList.addAll(F.contentMapAds(F.contentMapLikes(list)))
                if (list.size % 30 == 0) {
                    homeList.add(ObjectLoading())
                    loaded = false
                } else {
                    loaded = true
                }
                liveList.postValue(homeList)
            }
        } else {
            // For the random sort, or when no cache exists yet, the page is shown and stored as
            // the cache.
            homeList.clear()
            homeList.add(ObjectAutoWallpaper())
            homeList.addAll(F.contentMapAds(F.contentMapLikes(list)))
            if (list.size == 30) {
                homeList.add(ObjectLoading())
            } else {
                loaded = true
            }
            liveList.postValue(homeList)
            cacheImages(list)
        }
    }
}
