/*
 * Keeps the trending images as LiveData for a UI to observe, and fetches the first page as soon as
 * the model is created. The list ends with a placeholder: a loading item while a request runs, or
 * an ObjectReload after a failure. fetchImages sets loaded after a successful page 0, so loadMore
 * only fetches further pages while loaded is still false. like and dislike rebuild the list to
 * flip one image's flag, and failures are reported through errors().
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

import kotlinx.coroutines.launch

class ModelTrending : ViewModel() {
    private var loaded = false
    private var page = 0
    private var trendingList: MutableList<Any> = mutableListOf()
    private val liveList = MutableLiveData<List<Any>>()
    private val errorHandler = MutableLiveData<ObjectIssue>()

    /**
     * Posts the loading placeholder before starting the fetch, so that placeholder is the entry
     * fetchImages removes.
     */
    init {
        trendingList.add(ObjectLoading())
        liveList.postValue(trendingList)
        fetchImages()
    }

    fun getLiveList(): LiveData<List<Any>> {
        return liveList
    }

    /**
     * Replaces the ObjectImage with this _id by a copy with like set true, keeps every other
     * entry, and posts the new list.
     */
    fun like(_id: String) {
        trendingList = trendingList.map {
            if(it is ObjectImage) {
                if(it._id == _id) {
                    it.copy().apply {
                        like = true
                    }
                } else {
                    it
                }
            } else {
                it
            }
        }.toMutableList()
        liveList.postValue(trendingList)
    }

    fun dislike(_id: String) {
        trendingList = trendingList.map {
            if(it is ObjectImage) {
                if(it._id == _id) {
                    it.copy().apply {
                        like = false
                    }
                } else {
                    it
                }
            } else {
                it
            }
        }.toMutableList()
        liveList.postValue(trendingList)
    }

    fun errors(): LiveData<ObjectIssue> {
        return errorHandler
    }

    /**
     * Does not reset loaded; a successful fetchImages sets it true again.
     */
    fun reload() {
        trendingList.clear()
        trendingList.add(ObjectLoading())
        liveList.postValue(trendingList)
        fetchImages()
    }

    /**
     * Passing increment as false fetches the current page again instead of moving to the next one.
     */
    fun loadMore(increment: Boolean) {
        if(!loaded) {
            if(increment) {
                page += 1
            }
            fetchMoreImages()
        }
    }

    private fun fetchImages() {
        viewModelScope.launch {
            // Resetting page here means a reload always requests page 0.
            page = 0
            try {
                val response = CtrlImage.trending(page)
                // Drops the trailing loading placeholder before the results are appended.
                trendingList.removeLast()
                trendingList.addAll(F.contentMapAds(F.contentMapLikes(response)))
                // Trending is served as a single page
                loaded = true
                liveList.postValue(trendingList)
            } catch (e : Exception) {
                // On failure the placeholder becomes an ObjectReload tagged "reloadTrending", and
                // the mapped error is sent to errors().
                trendingList.removeLast()
                trendingList.add(ObjectReload("", "reloadTrending", ""))
                liveList.postValue(trendingList)
                errorHandler.postValue(F.handleException(e, ERROR.LOAD.IMAGES, false))
            }
        }
    }

    private fun fetchMoreImages() {
        viewModelScope.launch {
            try {
                val response = CtrlImage.trending(page)
                trendingList.removeLast()
                trendingList.addAll(F.contentMapAds(F.contentMapLikes(response)))
                // A full page of 30 means more results may follow
                if(response.size == 30) {
                    trendingList.add(ObjectLoading())
                } else {
                    loaded = true
                }
                liveList.postValue(trendingList)
            } catch (e : Exception) {
                trendingList.removeLast()
                // This ObjectReload carries "loadMore" and "trending" instead of the
                // "reloadTrending" tag used for the first page.
                trendingList.add(ObjectReload("", "loadMore", "trending"))
                liveList.postValue(trendingList)
                errorHandler.postValue(F.handleException(e, ERROR.LOAD.IMAGES, false))
            }
            }
    }
}
