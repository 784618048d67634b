/*
 * A variant of the likes screen that uses the scrolling layout, with a MaterialSearchBar as its
 * header in place of a toolbar. The data path is the same: liveList feeds bindRecycler, and the
 * adapter is built on the first emission. The adapter's loading signal and the bus events
 * loadMore, reloadLikes and imageDisliked drive the model. The bar's menu is hidden and its
 * navigation icon becomes a left arrow. Both its navigation and back buttons close the screen.
 * Search text is ignored, and later list updates go through setNewData alone.
 */
package com.pelnetix.blackwallpapers.ui.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.models.ModelLikes
import com.pelnetix.blackwallpapers.ui.adapters.AdapterImage
import com.pelnetix.blackwallpapers.utils.reusables.Colors
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.Live
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.gone
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.mancj.materialsearchbar.MaterialSearchBar
import io.reactivex.disposables.CompositeDisposable

/**
 * Simple view for user likes
 * */
class ActivityLikesCopy: AppCompatActivity(R.layout.activity_scrolling), MaterialSearchBar.OnSearchActionListener, SwipeRefreshLayout.OnRefreshListener{

	private var adapter: AdapterImage? = null
	private val modelLikes by viewModels<ModelLikes>()
	private val disposable = CompositeDisposable()
	/**
	 * Shared with the adapter and switched to true in onDestroy.
	 */
	private val destroy = Live(false)
	private val listObserver = object: Observer<List<Any>>{
		override fun onChanged(list: List<Any>) { bindRecycler(list) }
	}
	/**
	 * Calls loadMore with true whenever the adapter signals that it is loading.
	 */
	private val loadMoreObserver = object: Observer<Void?>{
		override fun onChanged(v: Void?) { modelLikes.loadMore(true) }
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		//Set night mode
		F.nightMode()

		//Initialize activity view
		findViewById<TextView>(R.id.activity_scrolling_title).text = "Favourites"
		// Hides the search bar's inner menu view, found by its mt_menu id.
		findViewById<MaterialSearchBar>(R.id.activity_scrolling_search).findViewById<View>(R.id.mt_menu).gone()
		// Swaps the bar's navigation icon for a left arrow, and a press on it reaches
		// onButtonClicked.
		findViewById<MaterialSearchBar>(R.id.activity_scrolling_search).findViewById<ImageView>(R.id.mt_nav).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vd_arrow_left))

		//Initialize data events
		modelLikes.liveList.observe(this, listObserver)

		//Register event handler
		disposable.add(rxBusType.subscribe { type -> rxType(type) })

		//Event search bar
		findViewById<MaterialSearchBar>(R.id.activity_scrolling_search).setOnSearchActionListener(this)
	}

	override fun onResume() {
		super.onResume()

		//Theme utils
		if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
			// In night mode the system UI flags are reset to visible.
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			// In day mode on API 23 and up, dark status bar icons are requested.
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			// Below API 23 that flag does not exist, so the status bar is painted black.
			window.statusBarColor = Colors.BLACK
	}

	override fun onDestroy() {
		// Stops bus events before the destroy flag is raised.
		disposable.clear()
		destroy.value = true
		super.onDestroy()
	}

	override fun onBackPressed() { finish() }

	/**
	 * Search state changes are ignored, and the bar serves only as a header with a back control.
	 */
	override fun onSearchStateChanged(enabled: Boolean) {}

	/**
	 * Confirmed search text is ignored.
	 */
	override fun onSearchConfirmed(text: CharSequence?) {}

	/**
	 * Button codes other than navigation and back do nothing.
	 */
	override fun onButtonClicked(buttonCode: Int) {
		when(buttonCode){
			MaterialSearchBar.BUTTON_NAVIGATION -> finish()
			MaterialSearchBar.BUTTON_BACK -> finish()
		}
	}

	private fun rxType(type: RxType){
		// Only loadMore events tagged likeWalls ask the model for more, and in that case with
		// false.
		if(type.type == "loadMore" && type.data == "likeWalls")
			modelLikes.loadMore(false)
		else if(type.type === "reloadLikes"){
			modelLikes.reload()
		} else if(type.type === "imageDisliked"){
			// The event data is turned into a string before it is handed to the model.
			modelLikes.dislike(type.data.toString())
		}
	}

	private fun bindRecycler(list: List<Any>){

		// Adapter creation, grid setup and listener registration happen once, on the first
		// emission.
		if(adapter == null){
			adapter = AdapterImage(destroy, findViewById(R.id.activity_scrolling_recycler))
			adapter!!.setData(list)

			findViewById<RecyclerView>(R.id.activity_scrolling_recycler).itemAnimator = null
			findViewById<RecyclerView>(R.id.activity_scrolling_recycler).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
			findViewById<RecyclerView>(R.id.activity_scrolling_recycler).adapter = adapter
			findViewById<RecyclerView>(R.id.activity_scrolling_recycler).scrollToPosition(0)

			findViewById<SwipeRefreshLayout>(R.id.activity_scrolling_swipe).setOnRefreshListener(this)
			adapter!!.onLoading().observe(this, loadMoreObserver)

		} else {
			// Later emissions go only through setNewData, and no notifyDataSetChanged is called
			// here.
			adapter!!.setNewData(list)
		}

		// Called after either path, once the list has been applied.
		adapter!!.onLoaded()
	}

	override fun onRefresh() {
		modelLikes.reload()
		// The spinner is cleared at once, and the reloaded items come through liveList.
		findViewById<SwipeRefreshLayout>(R.id.activity_scrolling_swipe).isRefreshing = false
	}
}
