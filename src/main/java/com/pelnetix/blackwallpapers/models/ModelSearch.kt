/*
 * Keeps a paged list of search results as LiveData for a UI to observe, and the list's last entry
 * is a placeholder showing what state it is in. getLiveList or reload stores the term and fetches
 * page 0, and loadMore then fetches later pages until a short page sets loaded. Each fetch runs in
 * viewModelScope, drops the trailing placeholder, appends the mapped results and a new
 * placeholder, and posts the list. Failures are reported through errors().
 */
package com.pelnetix.blackwallpapers.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelnetix.blackwallpapers.network.controller.CtrlImage
import com.pelnetix.blackwallpapers.objects.ObjectEmpty
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectIssue
import com.pelnetix.blackwallpapers.objects.ObjectLoading
import com.pelnetix.blackwallpapers.objects.ObjectReload
import com.pelnetix.blackwallpapers.utils.reusables.ERROR
import com.pelnetix.blackwallpapers.utils.reusables.F

import kotlinx.coroutines.launch

class ModelSearch : ViewModel() {
    /**
     * Must be set by reload before any fetch reads it.
     */
    private lateinit var search: String
    /**
     * Set once a page returns fewer than 30 items; loadMore does nothing while it is true.
     */
    private var loaded = false
    private var page = 0
    private var imageList: MutableList<Any> = mutableListOf()
    private val liveList = MutableLiveData<List<Any>>()
    private val errorHandler = MutableLiveData<ObjectIssue>()

    /**
     * Starts with only a loading placeholder; no request is made until a term is given.
     */
    init {
        imageList.add(ObjectLoading())
        liveList.postValue(imageList)
    }

    /**
     * Each call stores the term and starts a fresh first-page fetch over a cleared list, so calling
     * it again refetches.
     */
    fun getLiveList(search: String): LiveData<List<Any>> {
        reload(search)
        return liveList
    }

    /**
     * Builds a new list in which the ObjectImage with this _id is replaced by a copy with like set
     * true, keeps every other entry as it is, and posts the new list.
     */
    fun like(_id: String) {
        imageList = imageList.map {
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
        liveList.postValue(imageList)
    }

    fun dislike(_id: String) {
        imageList = imageList.map {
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
        liveList.postValue(imageList)
    }

    fun errors(): LiveData<ObjectIssue> {
        return errorHandler
    }

    /**
     * Clearing first leaves the loading placeholder as the only entry, which is the entry
     * fetchImages removes.
     */
    fun reload(search: String) {
        this.search = search
        imageList.clear()
        imageList.add(ObjectLoading())
        liveList.postValue(imageList)
        fetchImages()
    }

    /**
     * If increment is true, the next page is fetched; if false, the current page is fetched again.
     * Example: page 0 returned 30 items, so loadMore(true) fetches page 1; if that returns 12,
     * loaded becomes true and later calls are ignored.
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
            page = 0
            loaded = false
            try {
                val response = CtrlImage.search(search, page)
                // Drops the trailing loading placeholder before the new items are appended.
                imageList.removeLast()
                imageList.addAll(F.contentMapAds(F.contentMapLikes(response)))
                // A full page of 30 means more results may follow
                if(response.size == 30) {
                    imageList.add(ObjectLoading())
                } else if(response.isEmpty()) {
                    imageList.add(ObjectEmpty())
                    loaded = true
                } else {
                    loaded = true
                }
                liveList.postValue(imageList)
            } catch (e : Exception) {
                // On failure the placeholder is replaced by an ObjectReload tagged "reloadSearch"
                // with the current term.
                imageList.removeLast()
                imageList.add(ObjectReload("", "reloadSearch", search))
                liveList.postValue(imageList)
                errorHandler.postValue(F.handleException(e, ERROR.LOAD.IMAGES, false))
            }
        }
    }

    private fun fetchMoreImages() {
        viewModelScope.launch {
            try {
                val response = CtrlImage.search(search, page)
                imageList.removeLast()
                imageList.addAll(F.contentMapAds(F.contentMapLikes(response)))
                // Same rule as for the first page, except that an empty page adds no ObjectEmpty.
                if(response.size == 30) {
                    imageList.add(ObjectLoading())
                } else {
                    loaded = true
                }
                liveList.postValue(imageList)
            } catch (e : Exception) {
                imageList.removeLast()
                imageList.add(ObjectReload("", "loadMore", "search"))
                liveList.postValue(imageList)
                errorHandler.postValue(F.handleException(e, ERROR.LOAD.IMAGES, false))
            }
            }
    }
}
