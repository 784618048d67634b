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
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.launch

/**
 * Holds the liked wallpapers, shown in pages of 30 ids, with a trailing placeholder item (loading,
 * empty or reload) that each fetch replaces.
 */
class ModelLikes : ViewModel() {

    private var contentList = mutableListOf<Any>()
    private val _liveList = MutableLiveData<List<Any>>()
    val liveList: LiveData<List<Any>> get() = _liveList

    private val errorHandler = MutableLiveData<ObjectIssue>()
    fun errors(): LiveData<ObjectIssue> = errorHandler

    /**
     * Once true, loadMore does nothing, so no further pages are requested.
     */
    private var loaded = false
    /**
     * One-based: page N is read from chunked[N - 1].
     */
    private var page = 1
    /**
     * Filled by fetchImages and read by fetchMoreImages, so paging needs a finished first load.
     */
    private var chunked = listOf<List<String>>()

    init {
        contentList.add(ObjectLoading())
        _liveList.postValue(contentList)
        fetchImages()
    }

    fun dislike(_id: String){
        // Removes only the matching image, leaving placeholder items. If nothing is left, the
        // empty state is shown instead.
        contentList = contentList.filterNot { it is ObjectImage && it._id == _id }.toMutableList()
        if(contentList.isEmpty()){
            contentList.add(ObjectEmpty())
        }
        _liveList.postValue(contentList)
    }

    fun reload() {
        loaded = false
        contentList.clear()
        contentList.add(ObjectLoading())
        _liveList.postValue(contentList)
        fetchImages()
    }

    /**
     * Passing false fetches the current page again, as a retry after a failed load.
     */
    fun loadMore(increment: Boolean) {
        if (!loaded) {
            if (increment) page += 1
            fetchMoreImages()
        }
    }

    private fun fetchImages() = viewModelScope.launch {
        val pageImages : ArrayList<ObjectImage>
        // A fresh load always starts from the first chunk.
        page = 1

        try {
            if (!Hawk.contains("allLikes")){
                // Removes the ObjectLoading added by init or reload, so the list must end with
                // that item here.
                contentList.removeLast()
                contentList.add(ObjectEmpty())
                _liveList.postValue(contentList)
                return@launch
            }

            // Obtain all likes
            val likeIds = Hawk.get("allLikes", "").split(",").reversed()

            // Divide the ids in several groups (Max size per page)
            chunked = likeIds.chunked(30)

            // Filter images that are already stored in cache
            pageImages = ArrayList()
            val nonStored = ArrayList<String>()

            // Cached images are used directly. Only the missing ids are requested from the server.
            chunked[0].forEach {
                if (Hawk.contains(F.data(it))){
                    val image: ObjectImage = Hawk.get(F.data(it))
                    // Every id in this list is a like, so the flag is forced on cached copies.
                    image.like = true
                    pageImages.add(image)
                }else{
                    nonStored.add(it)
                }
            }

            // Get images NON STORED
            if (nonStored.isNotEmpty()) {
                val downloaded = CtrlImage.byIds(nonStored)
                // Rebuilt in chunk order so cached and downloaded images keep the stored like
                // order. Ids the server did not return are left out.
                pageImages.clear()

                // Store all images and detect their current status
                chunked[0].forEach {
                    if (Hawk.contains(F.data(it))){
                        val image: ObjectImage = Hawk.get(F.data(it))
                        image.like = true
                        pageImages.add(image)
                    }else{
                        val newImage = downloaded.filter { image -> image._id == it }
                        if(newImage.isNotEmpty()) {
                            newImage[0].like = true
                            pageImages.add(newImage[0])
                        }
                    }
                }

                // Save downloaded images in cache
                downloaded.forEach {
                    // Caching these lets later pages and reloads skip the request.
                    Hawk.put(F.data(it._id), it)
                }
            }

            // Remove uploading status
            contentList.removeLast()

            // Add images
            contentList.addAll(pageImages)

            // If it returned a full page we will assume that it has content left to load, if not, we will indicate that the page is loaded. This will be validated when the page attempts to load more
            if (pageImages.size == 30) {
                contentList.add(ObjectLoading())
            } else {
                loaded = true
            }

            // Post images
            _liveList.postValue(contentList)
        } catch (e: Exception) {
            // Post reload attempt
            contentList.removeLast()
            // Replaces the loading item with a retry entry tagged "reloadLikes".
            contentList.add(ObjectReload("", "reloadLikes"))
            _liveList.postValue(contentList)

            // Posting error
            errorHandler.postValue(F.handleException(e, ERROR.LOAD.IMAGES, false))
        }
    }

    private fun fetchMoreImages() = viewModelScope.launch {
        val pageImages : ArrayList<ObjectImage>

        try {
            // With 65 ids the chunks hold 30, 30 and 5, so asking for page 4 ends paging here and
            // drops the loading item.
            if (chunked.size < page) {
                loaded = true
                contentList.removeLast()
                _liveList.postValue(contentList)
                return@launch
            }

            // Filter images that are already stored in cache
            pageImages = ArrayList()
            val nonStored = ArrayList<String>()

            // Same cache-then-download steps as the first page, applied to chunked[page - 1].
            chunked[page-1].forEach {
                if (Hawk.contains(F.data(it))){
                    val image: ObjectImage = Hawk.get(F.data(it))
                    image.like = true
                    pageImages.add(image)
                }else{
                    nonStored.add(it)
                }
            }

            // Get images NON STORED
            if (nonStored.isNotEmpty()) {
                val downloaded = CtrlImage.byIds(nonStored)
                pageImages.clear()

                // Store all images and detect their current status
                chunked[page-1].forEach {
                    if (Hawk.contains(F.data(it))){
                        val image: ObjectImage = Hawk.get(F.data(it))
                        image.like = true
                        pageImages.add(image)
                    }else{
                        val newImage = downloaded.filter { image -> image._id == it }
                        if(newImage.isNotEmpty()) {
                            newImage[0].like = true
                            pageImages.add(newImage[0])
                        }
                    }
                }

                // Save downloaded images in cache
                downloaded.forEach {
                    Hawk.put(F.data(it._id), it)
                }
            }

            // Remove uploading status
            contentList.removeLast()

            // Add images
            contentList.addAll(pageImages)

            // If it returned a full page we will assume that it has content left to load, if not, we will indicate that the page is loaded. This will be validated when the page attempts to load more
            if (pageImages.size == 30) {
                contentList.add(ObjectLoading())
            } else {
                loaded = true
            }

            // Post images
            _liveList.postValue(contentList)
        } catch (e: Exception) {
            // Replace loading status with a reload option
            contentList.removeLast()
            contentList.add(
                ObjectReload(
                    "",
                    "loadMore",
                    "likeWalls"
                )
            )

            // Post reload attempt
            _liveList.postValue(contentList)

            // Posting error
            errorHandler.postValue(F.handleException(e, ERROR.LOAD.IMAGES, false))
        }
    }
}
