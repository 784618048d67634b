/*
 * Runs the app's main screen: a tabbed wallpaper browser with a search bar, a navigation drawer
 * and a first-run privacy dialog. onCreate first checks the installer, then builds the tab pager,
 * wires the search bar, drawer and event-bus listeners and starts ad setup. onResume re-applies
 * all state that can change while the screen is away: status bar style, drawer header and items,
 * the review prompt and the privacy dialog. Search results live in a second pager,
 * viewpager_main_2, which replaces the tabs while visible. Back presses and the search bar's back
 * button both swap the tabs back in. Sort choices and repeat searches reach the fragments as
 * RxType events on rxBusType rather than as direct calls.
 */
package com.pelnetix.blackwallpapers.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.viewpager.widget.ViewPager

import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.ui.fragments.FragmentCategory
import com.pelnetix.blackwallpapers.ui.fragments.FragmentHome
import com.pelnetix.blackwallpapers.ui.fragments.FragmentPremium
import com.pelnetix.blackwallpapers.ui.fragments.FragmentSearch
import com.pelnetix.blackwallpapers.ui.fragments.FragmentTrending
import com.pelnetix.blackwallpapers.utils.handlers.HandlerBilling
import com.pelnetix.blackwallpapers.utils.handlers.HandlerDialog
import com.pelnetix.blackwallpapers.utils.handlers.HandlerImage
import com.pelnetix.blackwallpapers.utils.handlers.HandlerToast
import com.pelnetix.blackwallpapers.utils.reusables.Colors
import com.pelnetix.blackwallpapers.utils.reusables.ADMOB_READY
import com.pelnetix.blackwallpapers.utils.reusables.HIDE_PRO_DRAWER
import com.pelnetix.blackwallpapers.utils.reusables.OPENED_WALLPAPER_SCREEN
import com.pelnetix.blackwallpapers.utils.reusables.SHOW_PRO
import com.pelnetix.blackwallpapers.utils.reusables.gone
import com.pelnetix.blackwallpapers.utils.reusables.show
import com.pelnetix.blackwallpapers.utils.reusables.openActivity
import com.pelnetix.blackwallpapers.utils.reusables.hideKeyboard
import com.pelnetix.blackwallpapers.utils.reusables.onMain
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.ViewPagerAdapter
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.mancj.materialsearchbar.MaterialSearchBar
import com.orhanobut.hawk.Hawk

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope

class ActivityMain : AppCompatActivity(R.layout.activity_main), MaterialSearchBar.OnSearchActionListener,
    PopupMenu.OnMenuItemClickListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * fragmentPremium is only assigned when the "premium_home_tab" remote flag is on, so it must
     * not be read otherwise.
     */
    private lateinit var fragmentHome: FragmentHome
    private lateinit var fragmentTrending: FragmentTrending
    private lateinit var fragmentCategories: FragmentCategory
    private lateinit var fragmentPremium: FragmentPremium
    /**
     * Stays null until the first non-empty search; later searches reuse this fragment through a
     * "reloadSearch" event instead of building a new one.
     */
    private var fragmentSearch: FragmentSearch? = null
    /**
     * Kept so onResume can tell whether the privacy dialog is already on screen before building
     * another.
     */
    private var privacyDialog: AlertDialog? = null

    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press always show the hint.
     */
    private var lastPress: Long = 0
    /**
     * Holds the rxBusType subscription so onDestroy can clear it and the bus stops calling into
     * this activity once it is destroyed.
     */
    private val disposable = CompositeDisposable()
    private lateinit var pagerAdapter: ViewPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        F.nightMode()


        // If the installer check fails, only ActivityNotPlay is started, and the new-task and
        // clear-task flags drop this task; none of the setup below runs in that case.
        if (!F.verifyInstallerId(this)) {
            val intent = Intent(this, ActivityNotPlay::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else {
            // ADMOB_READY becomes true only once the SDK reports that initialization has finished,
            // which happens asynchronously after this call returns.
            MobileAds.initialize(this) {
                ADMOB_READY = true
            }
            // The pager is built before the tabs, because setupTabView reads page titles from the
            // adapter that setupViewPager attaches.
            setupViewPager(viewpager_main)
            setupTabView()
            search_bar.placeHolderView.typeface = ResourcesCompat.getFont(this, R.font.creamcake)
            search_bar.placeHolderView.textSize = 24f
            search_bar.inflateMenu(R.menu.search_bar)
            search_bar.menuIcon = R.drawable.vd_sort_variant
            search_bar.setOnSearchActionListener(this)
            search_bar.menu.setOnMenuItemClickListener(this)
            nav_view.setNavigationItemSelectedListener(this)
            // Bus events are routed to rxType for as long as this activity lives.
            disposable.add(rxBusType.subscribe { rxType(it) })


            HandlerDialog.progress(this)

            HandlerImage.fetchAndSetImage(
                "https://source.unsplash.com/TCFhI8CtlrQ/900x480",
                nav_view.getHeaderView(0).findViewById(R.id.header_profile_image)
            )

            // The callback only ever hides the premium drawer item, never shows it; onResume is
            // what makes it visible again.
            HIDE_PRO_DRAWER.onChange {
                onMain {
                    if (it) {
                        nav_view.menu.findItem(R.id.drawer_premium).isVisible = false
                    }
                }
            }

            // The placeholder text is recomputed from the purchase state on each change, not taken
            // from the callback value.
            SHOW_PRO.onChange {
                search_bar.placeHolderView.text =
                    if (HandlerBilling.purchased()) "Nightframe Pro" else "Nightframe"
            }

        }
    }

    /**
     * A like or unlike starts a background sync of likes. A "userLogged" event calls onResume
     * again so the drawer swaps login for logout and favourites now that a token exists.
     */
    private fun rxType(type: RxType) {
        if (type.type == "imageLiked" || type.type == "imageDisliked") {
            F.bgLikeSync(GlobalScope)
        }

        if (type.type == "userLogged") {
            onResume()
        }
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }


    override fun onResume() {
        super.onResume()
        // Night mode keeps the default status bar. Otherwise API 23 and up gets dark status bar
        // icons, and older versions, which lack that flag, get a black status bar instead. The
        // last condition is the only case left once the first two fail.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.statusBarColor = Colors.BLACK
        }

        // Only the second value of the header pair is used here.
        val headerText = F.header()
        val headerView = nav_view.getHeaderView(0)
        headerView.findViewById<TextView>(R.id.header_title).text =
            if (HandlerBilling.purchased()) "Nightframe Pro" else "Nightframe"
        headerView.findViewById<TextView>(R.id.header_subtitle).text = headerText.second


        // A stored "token" counts as logged in; the three drawer items are toggled together so
        // login and logout are never shown at once.
        if (Hawk.contains("token")) {
            nav_view.menu.findItem(R.id.drawer_login).isVisible = false
            nav_view.menu.findItem(R.id.drawer_logout).isVisible = true
            nav_view.menu.findItem(R.id.drawer_favourites).isVisible = true
        } else {
            nav_view.menu.findItem(R.id.drawer_login).isVisible = true
            nav_view.menu.findItem(R.id.drawer_logout).isVisible = false
            nav_view.menu.findItem(R.id.drawer_favourites).isVisible = false
        }

        // The premium drawer item needs both the remote "premium" flag and no purchase; with the
        // flag off it stays hidden even for non-buyers.
        if (Firebase.remoteConfig.getBoolean("premium")) {
            nav_view.menu.findItem(R.id.drawer_premium).isVisible =
                !HandlerBilling.purchased()
        } else {
            nav_view.menu.findItem(R.id.drawer_premium).isVisible = false
        }

        if (OPENED_WALLPAPER_SCREEN) {
            // The automatic review prompt needs a wallpaper screen to have been opened, more than
            // 3 app opens (for example 4 passes, 3 does not) and no earlier prompt. playReview
            // sets "ratingShown", so this fires at most once per successful request.
            if (Hawk.get<Int>("appOpened") > 3 && !Hawk.get<Boolean>("ratingShown", false)) {
                playReview()
            }
        }

        search_bar.placeHolderView.text =
            if (HandlerBilling.purchased()) "Nightframe Pro" else "Nightframe"

        // The dialog cannot be cancelled, and only "Accept" stores the flag. Viewing the policy
        // therefore brings the dialog back when this activity resumes, and "Exit" finishes it. One
        // still showing is not shown again.
        if (!Hawk.get<Boolean>("privacyAccepted", false) && privacyDialog?.isShowing != true) {
            val builder = AlertDialog.Builder(this)
            builder.apply {
                setPositiveButton("View Complete Privacy Policy") { _, _ ->
                    openActivity(ActivityPrivacyPolicy::class.java)
                }
                setNeutralButton("Exit") { _, _ -> finish() }
                setNegativeButton("Accept") { _, _ ->
                    Hawk.put("privacyAccepted", true)
                }
                setCancelable(false)
                setMessage("On Logging into Nightframe, Your primary account information (name, email) is saved securely on our servers (https://backend.app.example), This information is NOT shared with anyone by Nightframe.")
                    .setTitle("Privacy Policy")
            }

            val dialog: AlertDialog? = builder.create()
            privacyDialog = dialog
            dialog?.show()
            dialog!!.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(resources.getColor(R.color.black))
        }


    }

    /**
     * The checks run in order: an open drawer is closed first; on the tabs, any tab but HOME goes
     * back to HOME; on HOME, a second press within 5000 ms exits. For example, a press at 10000 ms
     * with lastPress 0 shows the hint and records 10000; a press at 13000 ms (gap 3000) exits,
     * while one at 16000 ms (gap 6000) shows the hint again.
     */
    override fun onBackPressed() {

        val thisPress = System.currentTimeMillis()

        if (drawer_layout.isDrawerOpen(GravityCompat.START)) drawer_layout.closeDrawers()
        else
            if (viewpager_main.isVisible) {
                if (viewpager_main.currentItem != 0) {
                    viewpager_main.currentItem = 0
                } else {
                    if (thisPress - lastPress > 5000) {
                        HandlerToast.info("Press back again to exit")
                        lastPress = thisPress
                    } else {
                        super.onBackPressed()
                    }
                }
            } else {
                // When the search pager is showing, back returns to the tabs instead of exiting,
                // and restores the sort icon only if HOME is the current tab.
                viewpager_main_2.gone()
                viewpager_main.show()
                tabLayout.show()
                if (viewpager_main.currentItem == 0) search_bar.findViewById<ImageView>(R.id.mt_menu)
                    .show()

            }
    }


    /**
     * Each tab view takes its title from the pager adapter and an icon picked by position; a
     * position above 3 keeps the layout's default icon.
     */
    private fun setupTabView() {
        tabLayout.setCustomTabView { container, position, viewPagerAdapter ->
            val tabView: View = layoutInflater.inflate(R.layout.custom_tab_view, container, false)
            tabView.findViewById<TextView>(R.id.custom_tab_view_text)
                .text = viewPagerAdapter.getPageTitle(position)
            when (position) {
                0 -> {
                    tabView.findViewById<AppCompatImageView>(R.id.custom_tab_view_icon).setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.vd_image_multiple))
                }
                1 -> {
                    tabView.findViewById<AppCompatImageView>(R.id.custom_tab_view_icon).setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.vd_trending_up))
                }
                2 -> {
                    tabView.findViewById<AppCompatImageView>(R.id.custom_tab_view_icon).setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.vd_layers))
                }
                3 -> {
                    tabView.findViewById<AppCompatImageView>(R.id.custom_tab_view_icon).setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.vd_star_circle))
                }
            }


            tabView
        }
        // Attaching the pager comes after the custom view provider is set.
        tabLayout.setViewPager(viewpager_main)
    }

    /**
     * Page order fixes the positions the rest of the activity relies on: 0 HOME, 1 TRENDING, 2
     * CATEGORY, and 3 PREMIUM only when the remote flag is on.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        pagerAdapter = ViewPagerAdapter(supportFragmentManager)
        fragmentHome = FragmentHome()
        fragmentCategories = FragmentCategory()
        fragmentTrending = FragmentTrending()

        pagerAdapter.addFragment(fragmentHome, "HOME")
        pagerAdapter.addFragment(fragmentTrending, "TRENDING")
        pagerAdapter.addFragment(fragmentCategories, "CATEGORY")
        if (Firebase.remoteConfig.getBoolean("premium_home_tab")) {
            fragmentPremium = FragmentPremium()
            pagerAdapter.addFragment(fragmentPremium, "PREMIUM")
            // The limit equals the page count minus one (3 for four pages, 2 for three), so every
            // tab stays loaded while the user swipes.
            viewPager.offscreenPageLimit = 3
        } else {
            viewPager.offscreenPageLimit = 2
        }

        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {

                val searchIcon = search_bar.findViewById<ImageView>(R.id.mt_menu)

                // The sort icon is shown only on HOME, since every sort choice in onMenuItemClick
                // publishes a "reloadHome" event.
                if (position == 0) {
                    searchIcon.show()
                } else {
                    searchIcon.gone()
                }

                // Position 3 exists only when the premium tab was added; selecting it collapses
                // the app bar, and every other page expands it again.
                if (position == 3) {
                    main_app_bar.setExpanded(false, true)
                } else {
                    main_app_bar.setExpanded(true, true)
                }

            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    override fun onSearchStateChanged(enabled: Boolean) {
    }

    /**
     * Null or empty text is ignored. The first search builds FragmentSearch with the query in its
     * own adapter on the second pager; later searches send the new text on the bus and only swap
     * pagers if the tabs are showing.
     */
    override fun onSearchConfirmed(text: CharSequence?) {

        if (text != null && text.toString().isNotEmpty()) {
            hideKeyboard()
            search_bar.findViewById<ImageView>(R.id.mt_menu).gone()
            if (fragmentSearch == null) {
                viewpager_main.gone()
                viewpager_main_2.show()
                tabLayout.gone()
                val searchPagerAdapter = ViewPagerAdapter(supportFragmentManager)
                fragmentSearch = FragmentSearch(text.toString())
                searchPagerAdapter.addFragment(fragmentSearch!!, "SEARCH")
                viewpager_main_2.adapter = searchPagerAdapter
            } else {
                rxBusType.accept(RxType("reloadSearch", text.toString()))
                if (viewpager_main.isVisible) {
                    viewpager_main.gone()
                    viewpager_main_2.show()
                    tabLayout.gone()
                }
            }
        }
    }

    override fun onButtonClicked(buttonCode: Int) {
        when (buttonCode) {
            MaterialSearchBar.BUTTON_NAVIGATION -> {
                drawer_layout.openDrawer(GravityCompat.START)
            }

            // Does the same swap as the search branch of onBackPressed.
            MaterialSearchBar.BUTTON_BACK -> {
                // Leave search results and return to the main tabs
                if (!viewpager_main.isVisible) {
                    viewpager_main_2.gone()
                    viewpager_main.show()
                    tabLayout.show()
                    if (viewpager_main.currentItem == 0) search_bar.findViewById<ImageView>(R.id.mt_menu)
                        .show()

                }
            }
        }
    }

    /**
     * A null item matches no branch and does nothing. Each sort choice is marked checked and
     * published as a "reloadHome" event carrying "latest", "name" or "random". The call returns
     * false in every case.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {

        when (item?.itemId) {
            R.id.search_menu_latest -> {
                item.isChecked = true
                rxBusType.accept(RxType("reloadHome", "latest"))
            }
            R.id.search_menu_name -> {
                item.isChecked = true
                rxBusType.accept(RxType("reloadHome", "name"))
            }
            R.id.search_menu_random -> {
                item.isChecked = true
                rxBusType.accept(RxType("reloadHome", "random"))
            }
        }
        return false
    }


    /**
     * The drawer is closed before any action starts. Returning false leaves no drawer item marked
     * as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawer_layout.closeDrawers()
        when (item.itemId) {
            R.id.drawer_setting -> openActivity(ActivitySettings::class.java)
            R.id.drawer_favourites -> openActivity(ActivityLikes::class.java)
            R.id.drawer_premium -> HandlerDialog.pro(this)
            R.id.drawer_login -> F.authSheet(this)
            R.id.drawer_privacy -> openActivity(ActivityPrivacyPolicy::class.java)
            R.id.drawer_share -> F.shareApp(this)
            R.id.drawer_autowallpaper -> openActivity(ActivityAutoWallpaper::class.java)
            R.id.drawer_rate -> playReview()
            // After the logout dialog's callback runs, onResume is called again so the drawer
            // shows the logged-out items.
            R.id.drawer_logout -> HandlerDialog.logout(this) {
                onResume()
            }
        }
        return false
    }

    /**
     * The review request is asynchronous. "ratingShown" is stored as soon as the flow is launched,
     * so onResume will not prompt on its own again. A failed request only prints its stack trace
     * and leaves the flag unset, so a later resume can try again. The drawer's rate item calls
     * this whatever the flag holds.
     */
    private fun playReview() {
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = task.result
                manager.launchReviewFlow(this, reviewInfo)
                Hawk.put("ratingShown", true)
            } else {
                // The request failed; print the error
                task.exception?.printStackTrace()
            }
        }
    }


    private fun openPrivacyLink() {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse("https://app.example/privacy.html")
        startActivity(browserIntent)
    }

}
