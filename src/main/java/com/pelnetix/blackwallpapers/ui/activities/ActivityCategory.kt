/*
 * Screen that shows one category's wallpapers in a two-column staggered grid, fed by
 * ModelCategoryWalls LiveData for a category id taken from either intent extras or a deep-link
 * URI. The chosen order is held in sort and reused by every reload, whether the reload comes from
 * the menu, from pull-to-refresh or from a bus event. Events on rxBusType drive paging, reloads
 * and like or dislike updates. That subscription lives in disposable and is cleared in onDestroy,
 * which also sets destroy for the adapter. The menu also toggles a per-category OneSignal tag and
 * keeps the subscribed ids in a Hawk list under categoryNotification.
 */
package com.pelnetix.blackwallpapers.ui.activities

import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.models.ModelCategoryWalls
import com.pelnetix.blackwallpapers.ui.adapters.AdapterImage
import com.pelnetix.blackwallpapers.utils.reusables.Colors
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.Live
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.drawable
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.onesignal.OneSignal
import com.orhanobut.hawk.Hawk
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_generic.*

class ActivityCategory : AppCompatActivity(R.layout.activity_generic), SwipeRefreshLayout.OnRefreshListener {

    private val modelCategoryWalls by viewModels<ModelCategoryWalls>()

    // Set in onCreate before any observer or menu reads it, and a missing extra or query parameter
    // throws at the !! instead.
    private lateinit var id: String
    private val disposable = CompositeDisposable()
    // Starts as latest and changes only when a sort menu item is chosen.
    private var sort = "latest"
    // Handed to the adapter and flipped to true in onDestroy.
    private val destroy = Live(false)
    private val listObserver = Observer<List<Any>> { bindRecycler(it) }
    // Fires when the adapter reports loading, and this path passes true to loadMore, while the bus
    // path passes false.
    private val loadMoreObserver = Observer<Void? > { modelCategoryWalls.loadMore(true) }
    private var adapter: AdapterImage? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        F.nightMode()

        activity_generic_toolbar.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // A title extra marks a launch that carries id and title extras, and otherwise the data
        // URI must carry both as query parameters, so ?id=5&title=Cars gives id 5.
        if (intent.hasExtra("title")) {
            id = intent.extras?.getString("id")!!
            supportActionBar?.title = intent.extras?.getString("title")
        } else {
            val uri = intent.data
            id = uri?.getQueryParameter("id")!!
            supportActionBar?.title = uri.getQueryParameter("title")!!
        }

        // The id is given to the model only here, and later reload and loadMore calls pass just
        // the sort or a flag.
        modelCategoryWalls.getLiveList(id).observe(this, listObserver)

        disposable.add(rxBusType.subscribe { rxType(it) })
    }

    override fun onResume() {
        super.onResume()
        // Night mode keeps the default status bar, while day mode on API 23 and up asks for dark
        // icons and older versions, which lack that flag, paint the bar black.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.statusBarColor = Colors.BLACK
        }
    }

    override fun onDestroy() {
        // The bus subscription is cleared before destroy is set, so no event reaches the model
        // during teardown.
        disposable.clear()
        destroy.value = true
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onSupportNavigateUp() = true.also { onBackPressed() }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            menuInflater.inflate(R.menu.category, it)
            // The bell shows a check at menu creation only when this id is already in the stored
            // list, and otherwise the icon from the menu XML stays.
            if (Hawk.contains("categoryNotification")) {
                val notificationList = Hawk.get<List<String>>("categoryNotification")
                if (notificationList.contains(id)) it.findItem(R.id.category_menu_notification).icon = drawable(this, R.drawable.vd_bell_check)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.category_menu_latest -> {
                sort = "latest"
                modelCategoryWalls.reload(sort)
                item.isChecked = true
            }
            R.id.category_menu_name -> {
                sort = "name"
                modelCategoryWalls.reload(sort)
                item.isChecked = true
            }
            // There are three cases: with no stored list, one is created that holds only this id,
            // and otherwise the id is removed or appended. The tag key is category_ plus the id,
            // so id 5 sends tag category_5 with value 5.
            R.id.category_menu_notification -> {
                if (Hawk.contains("categoryNotification")) {
                    val notificationList = Hawk.get<List<String>>("categoryNotification").toMutableList()
                    // Already subscribed: the OneSignal tag is deleted, the id leaves the stored
                    // list and the icon returns to bell-plus.
                    if (notificationList.contains(id)) {
                        OneSignal.deleteTag("category_$id")
                        notificationList.remove(id)
                        Hawk.put("categoryNotification", notificationList.toList())
                        item.icon = drawable(this, R.drawable.vd_bell_plus)
                    } else {
                        OneSignal.sendTag("category_$id", id)
                        notificationList.add(id)
                        Hawk.put("categoryNotification", notificationList.toList())
                        item.icon = drawable(this, R.drawable.vd_bell_check)
                    }
                } else {
                    OneSignal.sendTag("category_$id", id)
                    Hawk.put("categoryNotification", listOf(id))
                    item.icon = drawable(this, R.drawable.vd_bell_check)
                }
            }
            R.id.category_menu_random -> {
                sort = "random"
                modelCategoryWalls.reload(sort)
                item.isChecked = true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun rxType(type: RxType) {
        when {
            // Only loadMore events whose data is categoryWalls are handled here, so paging events
            // with other data are ignored.
            type.type == "loadMore" && type.data == "categoryWalls" -> {
                modelCategoryWalls.loadMore(false)
            }
            type.type == "reloadCategoryWalls" -> {
                modelCategoryWalls.reload(sort)
            }
            // The image id is passed on as a string through toString on the event data.
            type.type == "imageLiked" -> {
                modelCategoryWalls.like(type.data.toString())
            }
            type.type == "imageDisliked" -> {
                modelCategoryWalls.dislike(type.data.toString())
            }
        }
    }

    private fun bindRecycler(list: List<Any>) {
        // The first list builds the adapter and wires up the layout, the refresh listener and the
        // loading observer once, and later lists only replace the data and redraw the whole set.
        if (adapter == null) {
            adapter = AdapterImage(destroy, activity_generic_recycler)
            adapter!!.setData(list)
            // With the item animator removed, a full data-set change redraws without change
            // animations.
            activity_generic_recycler.itemAnimator = null
            activity_generic_recycler.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            activity_generic_recycler.adapter = adapter
            activity_generic_recycler.scrollToPosition(0)
            activity_generic_swipe.setOnRefreshListener(this)
            // This activity is the lifecycle owner, so the loading observer stops with the
            // activity.
            adapter!!.onLoading().observe(this, loadMoreObserver)
        } else {
            adapter!!.setData(list)
            adapter!!.notifyDataSetChanged()
        }
        // onLoaded runs after every list, the first one included, once the data has been set.
        adapter!!.onLoaded()
    }

    override fun onRefresh() {
        // The spinner is cleared right away instead of when data arrives, and the reloaded list
        // comes later through listObserver.
        modelCategoryWalls.reload(sort)
        activity_generic_swipe.isRefreshing = false
    }
}
