/*
 * Hosts the settings screen for automatic wallpaper changes: the activity wraps a preference
 * fragment and a floating apply button. The frequency, Wi-Fi and idle switches write into the
 * shared AUTO_FREQ, AUTO_WIFI and AUTO_IDLE values, whose onChange callbacks reveal the button.
 * Pressing the button calls HandlerWallpaper.autoWallpaper and records those values as applied. On
 * destroy, any value that differs from the last applied one is written back to prefs. The
 * category, favourites and on/off switches act at once, storing state in Hawk and either calling
 * autoWallpaper or cancelling the WorkManager work whose id Hawk holds.
 */
package com.pelnetix.blackwallpapers.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import androidx.work.WorkManager
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.network.controller.CtrlCategory
import com.pelnetix.blackwallpapers.utils.handlers.HandlerBilling
import com.pelnetix.blackwallpapers.utils.handlers.HandlerToast
import com.pelnetix.blackwallpapers.utils.handlers.HandlerWallpaper
import com.pelnetix.blackwallpapers.utils.reusables.AUTO_FREQ
import com.pelnetix.blackwallpapers.utils.reusables.AUTO_IDLE
import com.pelnetix.blackwallpapers.utils.reusables.AUTO_WALL_STATUS
import com.pelnetix.blackwallpapers.utils.reusables.AUTO_WIFI
import com.pelnetix.blackwallpapers.utils.reusables.CATEGORIES
import com.pelnetix.blackwallpapers.utils.reusables.Colors
import com.pelnetix.blackwallpapers.utils.reusables.gone
import com.pelnetix.blackwallpapers.utils.reusables.prefs
import com.pelnetix.blackwallpapers.utils.reusables.putAny
import com.pelnetix.blackwallpapers.utils.reusables.remove
import com.pelnetix.blackwallpapers.utils.reusables.show
import com.google.android.material.card.MaterialCardView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.orhanobut.hawk.Hawk
import dev.doubledot.doki.api.extensions.DONT_KILL_MY_APP_DEFAULT_MANUFACTURER
import dev.doubledot.doki.ui.DokiActivity
import kotlinx.coroutines.launch
import java.util.UUID

class ActivityAutoWallpaper : AppCompatActivity(R.layout.activity_settings) {

    /**
     * Snapshot of the values last applied through the button; onDestroy compares the live shared
     * values against these three fields.
     */
    private lateinit var freq: String
    private var wifi: Boolean = false
    private var idle: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar?>(R.id.activity_settings_toolbar))
        supportActionBar!!.title = "Auto Wallpaper"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Prefs are loaded into the shared values before the snapshot below, so both start equal
        // and the button stays hidden until something changes. Frequency defaults to "1440" and
        // both switches to false.
        AUTO_FREQ.value = prefs.getString("autoFreq", "1440")!!
        AUTO_IDLE.value = prefs.getBoolean("autoIdle", false)
        AUTO_WIFI.value = prefs.getBoolean("autoWifi", false)

        freq = AUTO_FREQ.value
        wifi = AUTO_WIFI.value
        idle = AUTO_IDLE.value

        // The callbacks passed to onChange only reveal the apply button; applying itself waits for
        // the click.
        AUTO_FREQ.onChange {
            show(findViewById(R.id.activity_settings_fab))
        }

        AUTO_WIFI.onChange {
            show(findViewById(R.id.activity_settings_fab))
        }

        AUTO_IDLE.onChange {
            show(findViewById(R.id.activity_settings_fab))
        }

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and replacing it would discard that instance.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.activity_settings_frame, AutoFragment())
                .commit()
        }

        // Applying refreshes the snapshot so onDestroy keeps these values, then hides the button
        // until the next change.
        findViewById<MaterialCardView>(R.id.activity_settings_fab).setOnClickListener {
            HandlerToast.info("Changing settings & applying new wallpaper")
            HandlerWallpaper.autoWallpaper(this, lifecycleScope)
            freq = AUTO_FREQ.value
            wifi = AUTO_WIFI.value
            idle = AUTO_IDLE.value
            gone(it)
        }

    }

    override fun onResume() {
        super.onResume()

        // In night mode the flags are reset to visible. In day mode, API 23 and up asks for dark
        // status bar icons, a flag that only exists from that level, and older versions get a
        // black status bar instead.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                window.statusBarColor = Colors.BLACK
            }
        }

    }

    /**
     * Builds the preference list from prefs_auto and wires each switch and list to the shared
     * values, Hawk keys and wallpaper scheduling.
     */
    class AutoFragment : PreferenceFragmentCompat() {

        /**
         * Set in onCreatePreferences before setTime, setCategory and the listeners use them.
         */
        private lateinit var categories: MultiSelectListPreference
        private lateinit var time: ListPreference
        private lateinit var fav: SwitchPreference
        private lateinit var idle: SwitchPreference

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.prefs_auto, rootKey)

            categories = findPreference("autoCat")!!
            time = findPreference("autoFreq")!!
            fav = findPreference("autoFav")!!
            idle = findPreference("autoIdle")!!

            // The favourites switch first requires a login token stored in Hawk.
            fav.isEnabled = Hawk.contains("token")

            // With the remote premium flag on, favourites also need a purchase. With a token but
            // no purchase the switch is disabled with the Pro summary; with a purchase but no
            // token it is disabled with the login summary.
            if (Firebase.remoteConfig.getBoolean("premium")) {
                if (fav.isEnabled) {
                    fav.isEnabled = HandlerBilling.purchased()
                }

                if (!fav.isEnabled) {
                    fav.summary = if (!HandlerBilling.purchased()) {
                        "Only in Pro: if on, wallpapers will be shuffled from the wallpapers you have favourited!"
                    } else {
                        "Login to enable: if on, wallpapers will be shuffled from the wallpapers you have favourited!"
                    }
                    // A disabled favourites switch is forced off and its pref removed, so
                    // categories are unlocked as the source again.
                    fav.isChecked = false
                    remove(prefs, "autoFav")
                    categories.isEnabled = true
                } else {
                    // Favourites and categories are mutually exclusive: while favourites are on,
                    // the category choice is locked.
                    if (fav.isChecked) categories.isEnabled = false
                }
            } else {
                if (!fav.isEnabled) {
                    fav.isChecked = false
                    remove(prefs, "autoFav")
                    categories.isEnabled = true
                } else {
                    if (fav.isChecked) categories.isEnabled = false
                }
            }

            // The idle switch is hidden below API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                idle.isVisible = false
            }

            // These run after the lateinit fields are bound, since both write into time and
            // categories.
            setTime()
            setCategory()

            findPreference<Preference>("autoDontKill")?.setOnPreferenceClickListener {
                DokiActivity.start(requireActivity(), DONT_KILL_MY_APP_DEFAULT_MANUFACTURER)
                true
            }

            // Turning the service on applies a wallpaper right away and then asks to be exempt
            // from battery optimisation.
            findPreference<SwitchPreference>("autoStatus")?.setOnPreferenceChangeListener { _, newValue ->
                AUTO_WALL_STATUS.value = newValue as Boolean
                if (newValue) {
                    HandlerWallpaper.autoWallpaper(requireContext(), requireActivity().lifecycleScope)
                    requestIgnoreBattery()
                } else {
                    // The work id is kept in Hawk as a UUID string; the work is cancelled and the
                    // key deleted, so nothing stale remains for a later enable.
                    if (Hawk.contains("autoWallpaper")) {
                        WorkManager.getInstance(requireContext()).cancelWorkById(
                            UUID.fromString(
                                Hawk.get<String>("autoWallpaper")
                            )
                        )
                        Hawk.delete("autoWallpaper")
                    }
                }
                true
            }

            // Wi-Fi, idle and frequency changes only update the shared values, which reveal the
            // apply button instead of applying at once.
            findPreference<SwitchPreference>("autoWifi")?.setOnPreferenceChangeListener { _, newValue ->
                AUTO_WIFI.value = newValue as Boolean
                true
            }

            findPreference<SwitchPreference>("autoIdle")?.setOnPreferenceChangeListener { _, newValue ->
                AUTO_IDLE.value = newValue as Boolean
                true
            }

            // The selected set holds category _id values, because entryValues are filled with ids
            // in setCategory.
            categories.setOnPreferenceChangeListener { _, newValue ->
                newValue as Set<String>
                if (newValue.isNotEmpty()) {
                    // For example, a selection of ids a and b is stored as "a,b", in the set's
                    // iteration order; an empty selection removes the key instead of storing an
                    // empty string.
                    Hawk.put("autoCats", newValue.toList().joinToString(","))
                    HandlerToast.info("Changing category & applying new wallpaper")
                    HandlerWallpaper.autoWallpaper(requireContext(), requireActivity().lifecycleScope)
                } else {
                    Hawk.delete("autoCats")
                }
                true
            }

            time.setOnPreferenceChangeListener { _, newValue ->
                AUTO_FREQ.value = newValue as String
                true
            }

            // Turning favourites on locks categories and reapplies; turning it off only unlocks
            // categories, without applying a new wallpaper.
            fav.setOnPreferenceChangeListener { _, newValue ->
                if (newValue as Boolean) {
                    categories.isEnabled = false
                    HandlerToast.info("Changing category & applying new wallpaper")
                    HandlerWallpaper.autoWallpaper(requireContext(), requireActivity().lifecycleScope)
                } else {
                    categories.isEnabled = true
                }
                true
            }

        }

        /**
         * Restricts the frequency list for users without premium, with values in minutes, so "1
         * day" maps to "1440".
         */
        private fun setTime() {
            val entry = mutableListOf(
                "1 hour", "3 hour", "6 hour", "12 hour", "1 day", "2 days"
            )
            val value = mutableListOf(
                "60", "180", "360", "720", "1440", "2880"
            )
            // Applies when the remote premium flag is off or nothing is purchased; otherwise the
            // entries from prefs_auto stay. A missing autoFreq is seeded with "1440" so the list
            // has a selection.
            if (!Firebase.remoteConfig.getBoolean("premium") || !HandlerBilling.purchased()) {
                if (!prefs.contains("autoFreq")) {
                    putAny(prefs, "autoFreq", "1440")
                }
                time.entries = entry.toTypedArray()
                time.entryValues = value.toTypedArray()
            }
        }

        /**
         * Fills the category list from the cached CATEGORIES, or fetches the list when the cache
         * is empty.
         */
        private fun setCategory() {
            if (CATEGORIES.isNotEmpty()) {
                val category = CATEGORIES.toMutableList()
                // The first category is dropped in both branches, so it never appears as a choice;
                // names become labels and _id values become stored values.
                category.removeFirst()
                categories.entries = category.map { it.name }.toTypedArray()
                categories.entryValues = category.map { it._id }.toTypedArray()
            } else {
                // Runs in the activity's lifecycleScope. Any failure, including removeFirst on an
                // empty result, is caught and printed, leaving the entries from the XML unchanged.
                requireActivity().lifecycleScope.launch {
                    try {
                        val category = CtrlCategory.withWallpaper().toMutableList()
                        category.removeFirst()
                        categories.entries = category.map { it.name }.toTypedArray()
                        categories.entryValues = category.map { it._id }.toTypedArray()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Opens the system prompt for this package only on API 23 and up, and only when the app is
         * not already exempt from battery optimisation.
         */
        private fun requestIgnoreBattery() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val packageName = requireContext().packageName
                val pm: PowerManager =
                    requireContext()
                        .getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    val intent =
                        Intent()
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.data = Uri.parse("package:$packageName")
                    requireContext().startActivity(intent)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Only the values last applied through the button are kept in prefs
        if (AUTO_IDLE.value != idle) {
            putAny(prefs, "autoIdle", idle)
        }

        if (AUTO_WIFI.value != wifi) {
            putAny(prefs, "autoWifi", wifi)
        }

        // Example: frequency applied at "1440", then changed to "60" without pressing the button.
        // AUTO_FREQ is "60", which differs from "1440", so "1440" is written back.
        if (AUTO_FREQ.value != freq) {
            putAny(prefs, "autoFreq", freq)
        }

    }

    /**
     * Up navigation behaves like Back; returning true marks the event handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
