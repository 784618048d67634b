/*
 * Keeps the row list for a category screen and publishes it through liveList, starting with a
 * loading row. On creation it swaps that row for categories cached in Hawk, if there are any, then
 * loads fresh categories in viewModelScope. A successful load fills CATEGORIES, merges the result
 * with the cache, saves it back and republishes. A failure appends a reload row and posts an issue
 * to errors(). Every step changes the single categoryList and posts that same list.
 */
package com.pelnetix.blackwallpapers.models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelnetix.blackwallpapers.network.controller.CtrlCategory
import com.pelnetix.blackwallpapers.objects.ObjectCategoryWallpaper
import com.pelnetix.blackwallpapers.objects.ObjectIssue
import com.pelnetix.blackwallpapers.objects.ObjectLoading
import com.pelnetix.blackwallpapers.objects.ObjectReload
import com.pelnetix.blackwallpapers.utils.reusables.CATEGORIES
import com.pelnetix.blackwallpapers.utils.reusables.ERROR
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.launch

class ModelCategory : ViewModel() {

    /**
     * Holds loading, category and reload rows together, hence the Any element type.
     */
    private val categoryList: MutableList<Any> = mutableListOf()
    private val mutableLiveList = MutableLiveData<List<Any>>()
    val liveList: LiveData<List<Any>> get() = mutableLiveList
    private val errorHandler = MutableLiveData<ObjectIssue>()


    /**
     * Runs before the cache read, so cacheAndFetch can rely on the loading row being the first
     * element.
     */
    init {
        categoryList.add(ObjectLoading())
        mutableLiveList.postValue(categoryList)
        cacheAndFetch()
    }

    fun errors(): LiveData<ObjectIssue> = errorHandler



    /**
     * Unlike init, skips the cache and shows only the loading row until the fetch succeeds or
     * fails.
     */
    fun reload() {
        categoryList.clear()
        categoryList.add(ObjectLoading())
        mutableLiveList.postValue(categoryList)
        fetchCategory()
    }



    private fun fetchCategory() {

        viewModelScope.launch {

            try {

                val newCategoryList = CtrlCategory.withWallpaper()

                // An empty result changes nothing, so whatever rows are shown stay as they are.
                if (newCategoryList.isNotEmpty()){

                    CATEGORIES.clear()
                    CATEGORIES.addAll(newCategoryList)
                    // Passes a separate ArrayList, so the removal in smartCombine leaves
                    // newCategoryList unchanged.
                    smartCombine(java.util.ArrayList(newCategoryList))

                }


            } catch (ex : Exception){


                // Replaces the loading row, if cached categories did not already take its place,
                // with a reload row.
                if (categoryList.last() is ObjectLoading) categoryList.removeLast()
                categoryList.add(ObjectReload("", "reloadCategory", ""))
                mutableLiveList.postValue(categoryList)
                errorHandler.postValue(F.handleException(ex, ERROR.LOAD.IMAGES, false))

            }

        }


    }



    private fun cacheAndFetch() {


        val cachedCategories: List<ObjectCategoryWallpaper>

        // A missing key gives an empty list, which skips the swap below.
        if (Hawk.contains("cacheCategories")){

            cachedCategories = Hawk.get("cacheCategories")

        } else {

            cachedCategories = emptyList()

        }


        if (cachedCategories.isNotEmpty()){

            // Drops the loading row added in init. With no cache, that row stays until
            // fetchCategory replaces it.
            categoryList.removeFirst()
            categoryList.addAll(cachedCategories)
            mutableLiveList.postValue(categoryList)

        }


        fetchCategory()


    }




    /**
     * Merges fresh and cached categories by alternating between them, then keeps the first entry
     * per _id. Fresh [A,B,C] and cached [B,D] give A,B,B,D,C, which becomes A,B,D,C.
     */
    private fun smartCombine(originalCategories: ArrayList<ObjectCategoryWallpaper>) {

        if (Hawk.contains("cacheCategories")) {

            val cachedCategories = Hawk.get<Collection<ObjectCategoryWallpaper>>("cacheCategories")

            val firstList = ArrayList<ObjectCategoryWallpaper>(originalCategories)
            val secondList = ArrayList<ObjectCategoryWallpaper>(cachedCategories)

            val combined = mutableListOf<ObjectCategoryWallpaper>()

            val it1 = firstList.iterator()
            val it2 = secondList.iterator()

            // Interleave fresh and cached categories
            while (combined.size < firstList.size + secondList.size) {

                if (it1.hasNext()) {
                    combined.add(it1.next())
                }

                if (it2.hasNext()) {
                    combined.add(it2.next())
                }
            }

            val seenIds = mutableSetOf<Any?>()
            val uniqueCombined = mutableListOf<ObjectCategoryWallpaper>()

            // Set.add returns false for an _id already seen, so later duplicates are skipped.
            combined.forEach { item ->

                if (seenIds.add(item._id)) {
                    uniqueCombined.add(item)
                }
            }


            // Without the premium flag, the first merged entry (the first fresh category) is
            // dropped from the shown list and from the saved cache.
            if (!Firebase.remoteConfig.getBoolean("premium")){
                uniqueCombined.removeFirst()
            }

            categoryList.clear()
            categoryList.addAll(uniqueCombined)

            // Overwrites the cache with the merged list, so the next creation starts from it.
            Hawk.put("cacheCategories", uniqueCombined)


        } else {

            categoryList.clear()

            if (!Firebase.remoteConfig.getBoolean("premium")){
                originalCategories.removeFirst()
            }

            categoryList.addAll(originalCategories)

            Hawk.put("cacheCategories", originalCategories)
        }


        mutableLiveList.postValue(categoryList)

    }



}
