/*
 * Holds the premium wallpaper feed as a mixed list of images and one trailing placeholder, and
 * publishes it through LiveData. The first fetch shuffles page 0 and keeps at most 19 images,
 * while later pages are appended with a loading placeholder left at the tail when more may follow.
 * Successful fetches write the images to Hawk under "cachePremiumWalls", and the first fetch falls
 * back to that cache when it fails. Several paths call removeLast and so expect the last element
 * to be a placeholder. Failures are also posted separately through errorHandler.
 */
package com.pelnetix.blackwallpapers.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelnetix.blackwallpapers.network.controller.CtrlImage
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectIssue
import com.pelnetix.blackwallpapers.objects.ObjectLoading
import com.pelnetix.blackwallpapers.objects.ObjectReload
import com.pelnetix.blackwallpapers.utils.reusables.ERROR
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.orhanobut.hawk.Hawk
import java.util.ArrayList
import kotlinx.coroutines.launch

class ModelPremium : ViewModel() {


    /**
     * Once true, loadMore returns without fetching.
     */
    private var loaded:Boolean = false
    private var page:Int = 0
    /**
     * Holds images plus a trailing ObjectLoading or ObjectReload item, and is posted to liveList
     * as this same instance.
     */
    private var premiumList:MutableList<Any> = mutableListOf()
    private val liveList = MutableLiveData<List<Any>>()
    private val errorHandler = MutableLiveData<ObjectIssue>()

    /**
     * The view shows a single loading item before any fetch finishes.
     */
    init {
        premiumList.add(ObjectLoading())
        liveList.postValue(premiumList)
    }

    /**
     * Every call starts a fresh fetch from page 0, so calling it again reloads the feed.
     */
    fun getLiveList(): LiveData<List<Any>> {
        fetchImages()
        return liveList
    }

    fun like(_id:String) {
        premiumList = premiumList.map { item ->
            when (item) {
                is ObjectImage -> {
                    // Only the matching image is replaced, by a copy with like set. For example,
                    // liking "a" in [A, B, Loading] gives [A', B, Loading].
                    if (item._id == _id) item.copy().apply { like = true } else item
                }
                else -> {
                    item
                }
            }
        }.toMutableList()
        liveList.postValue(premiumList)
    }

    fun dislike(_id:String) {
        premiumList = premiumList.map { item ->
            when (item) {
                is ObjectImage -> {
                    if (item._id == _id) item.copy().apply { like = false } else item
                }
                else -> {
                    item
                }
            }
        }.toMutableList()
        liveList.postValue(premiumList)
    }

    fun errors(): LiveData<ObjectIssue> {
        return errorHandler
    }

    /**
     * The list is reset to a single loading item, which fetchImages then removes on failure or
     * clears on success.
     */
    fun reload() {
        premiumList.clear()
        premiumList.add(ObjectLoading())
        liveList.postValue(premiumList)
        fetchImages()
    }

    /**
     * When increment is true, the next page is requested. When it is false, the same page is
     * retried, and the trailing ObjectReload is swapped for a loading item first.
     */
    fun loadMore(increment:Boolean) {
        if (!loaded) {
            if (increment) {
                page += 1
            } else {
                premiumList.removeLast()
                premiumList.add(ObjectLoading())
                liveList.postValue(premiumList)
            }
            fetchMoreImages()
        }
    }

    private fun fetchImages() {
        viewModelScope.launch {
            try {
                page = 0
                var list = CtrlImage.premium(page)
                list = list.toMutableList().apply { shuffle() }
                // For example, a 30-item response is cut to the first 19 shuffled images.
                if (list.size > 19) list = list.subList(0,19).toMutableList()
                premiumList.clear()
                premiumList.addAll(F.contentMapLikes(list))
                // Setting this here makes later loadMore calls do nothing.
                loaded = true
                liveList.postValue(premiumList)
                // The cache holds the trimmed, shuffled list and not the full response.
                Hawk.put("cachePremiumWalls",list)
            } catch (e:Exception) {
                // Fall back to the cached walls when the request fails
                if (Hawk.contains("cachePremiumWalls")) {
                    // The loading item is dropped, the cached images are shown, and a loading item
                    // is put back at the end.
                    premiumList.removeLast()
                    premiumList.addAll(Hawk.get<List<ObjectImage>>("cachePremiumWalls"))
                    premiumList.add(ObjectLoading())
                    liveList.postValue(premiumList)
                } else {
                    premiumList.removeLast()
                    premiumList.add(ObjectReload("", "reloadPremium", ""))
                    liveList.postValue(premiumList)
                }
                errorHandler.postValue(F.handleException(e,ERROR.LOAD.IMAGES,false))
            }
        }
    }

    private fun fetchMoreImages() {
        viewModelScope.launch {
            try {
                val list = CtrlImage.premium(page)
                premiumList.removeLast()
                premiumList.addAll(F.contentMapLikes(list))
                // Only a full page of 30 suggests more exist. For example, 12 items marks the feed
                // loaded and leaves no placeholder.
                if (list.size == 30) premiumList.add(ObjectLoading()) else loaded = true
                liveList.postValue(premiumList)
                // The new page is appended to the cached walls, so the cache key is expected to
                // exist already.
                val merged = Hawk.get<List<ObjectImage>>("cachePremiumWalls").toMutableList()
                merged.addAll(list)
                Hawk.put("cachePremiumWalls",merged)
            } catch (e:Exception) {
                premiumList.removeLast()
                // This reload item replaces the loading tail, and loadMore(false) swaps it back
                // when retrying.
                premiumList.add(ObjectReload("", "loadMore", "premium"))
                liveList.postValue(premiumList)
                errorHandler.postValue(F.handleException(e,ERROR.LOAD.IMAGES,false))
            }
        }
    }

    private fun compareCache(list:List<ObjectImage>) {
        if (Hawk.contains("cachePremiumWalls")) {
            val cached = Hawk.get<List<ObjectImage>>("cachePremiumWalls")
            // A new first id means the feed changed. The cache is then replaced and paging
            // restarts from this list.
            if (cached[0]._id != list[0]._id) {
                premiumList.clear()
                premiumList.addAll(F.contentMapLikes(list))
                if (list.size == 30) {
                    premiumList.add(ObjectLoading())
                    loaded = false
                } else {
                    loaded = true
                }
                liveList.postValue(premiumList)
                Hawk.put("cachePremiumWalls",list)
            } else {
                premiumList.clear()
                premiumList.addAll(F.contentMapLikes(list))
                // The list size is checked as a multiple of 30, since the cached list can span
                // several pages. For example, 60 keeps the loading item and 45 marks the feed
                // loaded.
                if ((list.size % 30) == 0) premiumList.add(ObjectLoading()) else loaded = true
                liveList.postValue(premiumList)
            }
        } else {
            premiumList.clear()
            premiumList.addAll(F.contentMapLikes(list))
            if (list.size == 30) {
                premiumList.add(ObjectLoading())
            } else {
                loaded = true
            }
            liveList.postValue(premiumList)
            Hawk.put("cachePremiumWalls",list)
        }
    }

}
