/*
 * Keeps the on-screen list for one wallpaper category and sort order and publishes it through
 * LiveData. getLiveList sets the category id, shows any list cached in Hawk at once, then fetches
 * page 0 from CtrlImage and rebuilds the list from the response. loadMore appends later pages of
 * up to 30 images while more remain, and reload restarts from page 0, possibly with a new sort.
 * Every path edits or replaces the shared contentList and posts it; a trailing ObjectLoading row
 * means another page can be requested, while an ObjectReload row marks a failed fetch. Failures
 * are also posted to a separate LiveData read through errors().
 */
package com.pelnetix.blackwallpapers.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelnetix.blackwallpapers.network.controller.CtrlImage
import com.pelnetix.blackwallpapers.objects.ObjectAutoWallpaper
import com.pelnetix.blackwallpapers.objects.ObjectEmpty
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectIssue
import com.pelnetix.blackwallpapers.objects.ObjectLoading
import com.pelnetix.blackwallpapers.objects.ObjectReload
import com.pelnetix.blackwallpapers.utils.reusables.ERROR
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.logd
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.launch

class ModelCategoryWalls : ViewModel() {

     /**
      * Set only by getLiveList, so that must run before reload or loadMore, which build cache keys
      * and requests from it.
      */
     private lateinit var id: String
     /**
      * Zero-based index of the page last requested; fetchImages resets it to 0.
      */
     private var page = 0
     /**
      * True once a page shorter than 30 shows the end was reached; loadMore then does nothing.
      */
     private var loaded = false
     /**
      * Mixes ObjectImage items with marker rows (loading, empty, reload, auto wallpaper) in
      * display order.
      */
     private var contentList: MutableList<Any> = ArrayList()
     private val liveList = MutableLiveData<List<Any>>()
     private val errorHandler = MutableLiveData<ObjectIssue>()
     /**
      * Also picks the cache key: "latest", "random", and every other value shares the name cache.
      */
     private var sort: String = "latest"

     /**
      * Appends a loading row without clearing, then shows the cache synchronously before the
      * network fetch starts.
      */
     fun getLiveList(id: String): LiveData<List<Any>> {
          this.id = id
          contentList.add(ObjectLoading())
          liveList.postValue(contentList)
          cacheAndFetch()
          return liveList
     }

     fun like(_id: String) {
          // Builds a new list in which only the ObjectImage with this _id is copied with like set;
          // every other row keeps its instance.
          contentList = contentList.map { item -> if (item is ObjectImage && item._id == _id) item.copy(like = true) else item }.toMutableList()
          logd(contentList)
          liveList.postValue(contentList)
     }

     fun dislike(_id: String) {
          contentList = contentList.map { item -> if (item is ObjectImage && item._id == _id) item.copy(like = false) else item }.toMutableList()
          liveList.postValue(contentList)
     }

     fun errors(): LiveData<ObjectIssue> {
          return errorHandler
     }

     fun reload(sort: String) {
          // Same sort: the cache is skipped and page 0 is fetched straight away.
          if (this.sort == sort)
          {
               contentList.clear()
               contentList.add(ObjectLoading())
               liveList.postValue(contentList)
               fetchImages()
          }
          else
          {
               // Stored before the cache is read, so keys use the new sort.
               this.sort = sort
               contentList.clear()
               contentList.add(ObjectLoading())
               liveList.postValue(contentList)

               // Random bypasses the cache on display; its cache is read only when the fetch
               // fails.
               if(sort != "random")
               {
                    cacheAndFetch()
               }
               else
               {
                    fetchImages()
               }
          }
     }

     // increment moves to the next page; otherwise the current page is retried
     fun loadMore(increment: Boolean) {
          if (!loaded)
          {
               // Only moves forward; a retry asks for the same page again.
               if (increment) page += 1
               else
               {
                    // Drops the reload row a failed fetchMoreImages left at the end, so the
                    // loading row takes its place.
                    contentList.removeLast()
                    contentList.add(ObjectLoading())
                    liveList.postValue(contentList)
               }
               fetchMoreImages()
          }
     }

     private fun fetchImages() {
          // Runs in viewModelScope, so the request is cancelled when the ViewModel is cleared.
          viewModelScope.launch {
               page = 0
               try {
                    val response: List<ObjectImage> = CtrlImage.category(id, sort, page)

                    // A non-empty page 0 goes to compareCache, which decides whether to replace
                    // the cache; an empty one shows a single empty row.
                    if (response.isNotEmpty())
                    {
                         compareCache(response)
                    }
                    else
                    {
                         contentList.clear()
                         contentList.add(ObjectEmpty())
                         liveList.postValue(contentList)
                    }
               } catch (exception: Exception) {
                    // For example, sort "latest" and id "abc" give the key
                    // "cacheLatestCatWalls_abc".
                    val cacheType = if (sort == "latest") "cacheLatestCatWalls" else if (sort == "random") "cacheRandomCatWalls" else "cacheNameCatWalls"
                    val cacheKey = "${cacheType}_${id}"

                    // Only random falls back to its cache here; removeLast drops the loading row
                    // placed by reload before the cached images are shown after an auto-wallpaper
                    // row.
                    if(sort == "random" && Hawk.contains(cacheKey))
                    {
                         contentList.removeLast()
                         contentList.add(ObjectAutoWallpaper())

                         val cachedData: List<ObjectImage> = Hawk.get<List<ObjectImage>>(cacheKey)

                         contentList.addAll(cachedData)
                         contentList.add(ObjectLoading())
                         liveList.postValue(contentList)
                    }
                    else
                    {
                         // A cache with a short last page is shown without a loading row to drop.
                         if (contentList.last() is ObjectLoading) contentList.removeLast()
                         // Added after whatever is already shown, so a cached list stays visible
                         // above the reload row.
                         contentList.add(ObjectReload("", "reloadCategoryWalls", id))
                         liveList.postValue(contentList)
                    }
                    // Posted on every failure, even when cached content was shown.
                    errorHandler.postValue(F.handleException(exception = exception, route = ERROR.LOAD.IMAGES, logs = false))
               }
          }
     }

     private fun fetchMoreImages() {
          viewModelScope.launch {
               try {
                    val cacheType = if (sort == "latest") "cacheLatestCatWalls" else if (sort == "random") "cacheRandomCatWalls" else "cacheNameCatWalls"
                    val cacheKey = "${cacheType}_${id}"
                    val response: List<ObjectImage> = CtrlImage.category(id, sort, page)
                    // Removes the trailing loading row, which loadMore ensures is present.
                    contentList.removeLast()
                    val likedResponse: List<ObjectImage> = F.contentMapLikes(response)
                    // Later pages go through contentMapLikes only, without contentMapAds.
                    contentList.addAll(likedResponse)
                    // Exactly 30 items suggests another page exists; any fewer sets loaded and
                    // leaves no loading row.
                    if (response.size == 30)
                    {
                         contentList.add(ObjectLoading())
                    }
                    else
                    {
                         loaded = true
                    }
                    liveList.postValue(contentList)

                    // append the new page to the cached list, in place of any cached copy of it
                    val cachedData: MutableList<ObjectImage> = Hawk.get<List<ObjectImage>>(cacheKey).take(page * 30).toMutableList()
                    cachedData.addAll(response)
                    Hawk.put(cacheKey, cachedData)
               } catch (exception: Exception) {
                    // The page number stays unchanged, so loadMore(false) retries the same page.
                    contentList.removeLast()
                    contentList.add(ObjectReload("", "loadMore", "categoryWalls"))
                    liveList.postValue(contentList)
                    errorHandler.postValue(F.handleException(exception = exception, route = ERROR.LOAD.IMAGES, logs = false))
               }
          }
     }

     private fun cacheImages(wallpapers: List<ObjectImage>) {
          val cacheType = if (sort == "latest") "cacheLatestCatWalls" else if (sort == "random") "cacheRandomCatWalls" else "cacheNameCatWalls"
          // Overwrites the whole cached list for the current sort and id.
          Hawk.put("${cacheType}_${id}", wallpapers)
     }

     private fun cacheAndFetch() {
          val cacheType = if (sort == "latest") "cacheLatestCatWalls" else if (sort == "random") "cacheRandomCatWalls" else "cacheNameCatWalls"
          val cacheKey = "${cacheType}_${id}"
          val cachedWallpapers: List<ObjectImage> = if (Hawk.contains(cacheKey)) Hawk.get<List<ObjectImage>>(cacheKey) else listOf()
          if (cachedWallpapers.isNotEmpty())
          {
               contentList.clear()
               val likedResponse: List<ObjectImage> = F.contentMapLikes(cachedWallpapers)
               val adsMappedResponse: List<Any> = F.contentMapAds(likedResponse)
               contentList.addAll(adsMappedResponse)
               // A cache of 60 items leaves a loading row and loaded false; 45 items sets loaded
               // true with no row.
               if (cachedWallpapers.size % 30 == 0)
               {
                    contentList.add(ObjectLoading())
                    loaded = false
               }
               else
               {
                    loaded = true
               }
               liveList.postValue(contentList)
          }
          // Runs whether or not the cache was shown, so a network response can replace it.
          fetchImages()
     }

     private fun compareCache(wallpapers: List<ObjectImage>) {
          val cacheType = if (sort == "latest") "cacheLatestCatWalls" else if (sort == "random") "cacheRandomCatWalls" else "cacheNameCatWalls"
          val cachedWallpapers: List<ObjectImage>
          val cacheKey = "${cacheType}_${id}"
          if (Hawk.contains(cacheKey))
          {
               cachedWallpapers = Hawk.get<List<ObjectImage>>(cacheKey)
               // Only the first items are compared; a different first id replaces both the list
               // and the cache with this single page.
               if (cachedWallpapers[0]._id != wallpapers[0]._id)
               {
                    contentList.clear()
                    val likedResponse: List<ObjectImage> = F.contentMapLikes(wallpapers)
                    val adsMappedResponse: List<Any> = F.contentMapAds(likedResponse)
                    contentList.addAll(adsMappedResponse)

                    if (wallpapers.size == 30)
                    {
                         contentList.add(ObjectLoading())
                         loaded = false
                    }
                    else
                    {
                         loaded = true
                    }

                    liveList.postValue(contentList)

                    cacheImages(wallpapers)
               }
               else
               {
                    // Same first id: the list is rebuilt from the response, but the cache is left
                    // untouched, keeping any later pages it holds.
                    contentList.clear()
                    val likedResponse: List<ObjectImage> = F.contentMapLikes(wallpapers)
                    val adsMappedResponse: List<Any> = F.contentMapAds(likedResponse)
                    contentList.addAll(adsMappedResponse)
                    if (wallpapers.size % 30 == 0)
                    {
                         contentList.add(ObjectLoading())
                         loaded = false
                    }
                    else
                    {
                         loaded = true
                    }
                    liveList.postValue(contentList)
               }
          }
          else
          {
               // No cache yet: the page is shown and then stored.
               contentList.clear()
               val likedResponse: List<ObjectImage> = F.contentMapLikes(wallpapers)
               val adsMappedResponse: List<Any> = F.contentMapAds(likedResponse)
               contentList.addAll(adsMappedResponse)
               if (wallpapers.size == 30)
               {
                    contentList.add(ObjectLoading())
                    loaded = false
               }
               else
               {
                    loaded = true
               }
               liveList.postValue(contentList)
               cacheImages(wallpapers)
          }
     }
}
