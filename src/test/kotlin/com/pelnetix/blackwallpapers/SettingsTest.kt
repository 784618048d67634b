/*
 * Tests the settings screen and the drawer's share, rate and privacy entries. Small helpers drain
 * the main looper, select a drawer item on ActivityMain, tap a preference row by key and pick an
 * entry of an open list dialog. Each of them idles the looper, so click handlers and dialogs have
 * run before the next check. The night mode set through AppCompatDelegate holds for the whole
 * process, so it is set back to following the system after every test.
 */
package com.pelnetix.blackwallpapers

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.google.android.material.navigation.NavigationView
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.ui.activities.ActivityMain
import com.pelnetix.blackwallpapers.ui.activities.ActivityPrivacyPolicy
import com.pelnetix.blackwallpapers.ui.activities.ActivitySettings
import com.pelnetix.blackwallpapers.utils.reusables.prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * An extension on ActivityMain that selects the item; LoginTest's drawer(main) returns the menu
 * instead.
 */
fun ActivityMain.drawer(id: Int) = onNavigationItemSelected(findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))

/** Taps the preference's own row in the settings list. */
fun PreferenceFragmentCompat.tap(key: String) {
    // The preference list's adapter implements PreferencePositionCallback, which maps a key to its
    // row.
    val position = (listView.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(key)
    // Scrolls first because only rows that have been laid out have a view holder; otherwise the
    // lookup gives null.
    listView.scrollToPosition(position)
    idle()
    listView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    idle()
}

/** Picks an entry of the list dialog a ListPreference opened. */
fun pick(index: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
    idle()
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun setUp() {
        Backend.stub
        installedFromStore()
    }

    @After
    fun nightModeBack() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    @Test
    fun settingsShowCacheVersionAndSetQualityAndTheme() {
        // A file of 50,000 bytes in the cache dir is shown as "50 kB".
        val cached = File(RuntimeEnvironment.getApplication().cacheDir, "image.bin").apply { writeBytes(ByteArray(50_000)) }
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        main.drawer(R.id.drawer_setting)
        val settings = Robolectric.buildActivity(ActivitySettings::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.activity_settings_frame) as PreferenceFragmentCompat
        val cache = fragment.findPreference<Preference>("prefsCache")!!
        assertEquals("50 kB • Click to clear cache", cache.summary.toString())
        assertEquals("v1.6 (16)", fragment.findPreference<Preference>("prefsVersion")!!.summary)

        // Tapping the cache row deletes the file and switches the summary to its cleared text.
        fragment.tap("prefsCache")
        assertFalse(cached.exists())
        assertEquals("0MB • Cache Cleared", cache.summary)
        assertEquals("Cache Cleared", ShadowToast.getTextOfLatestToast())

        // ActivityWallpaper reads this pref to choose the image address.
        fragment.tap("prefsQuality")
        // Entry 1 of the quality list stores "high".
        pick(1)
        assertEquals("high", prefs.getString("prefsQuality", "low"))

        fragment.tap("prefsTheme")
        // Entry 2 of the theme list turns night mode on.
        pick(2)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun drawerSharesAppRunsReviewAndShowsPrivacyPolicy() {
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        main.drawer(R.id.drawer_share)
        val chooser = shadowOf(main).nextStartedActivity
        // The share chooser wraps a SEND intent whose text ends with this package's store page id.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.pelnetix.blackwallpapers"))

        // No store answers here: the review request fails quietly and nothing is recorded.
        main.drawer(R.id.drawer_rate)
        idle()
        assertFalse(Hawk.get("ratingShown", false))

        // The privacy entry opens ActivityPrivacyPolicy, whose WebView loads the policy page.
        main.drawer(R.id.drawer_privacy)
        val policy = Robolectric.buildActivity(ActivityPrivacyPolicy::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("https://wallpapers.example/privacy_policy.html", shadowOf(policy.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
