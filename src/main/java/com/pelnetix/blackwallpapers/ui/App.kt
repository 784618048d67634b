/*
 * Application subclass that publishes itself as App.context and, on creation, starts Firebase, ad
 * loading, shared preferences, OneSignal push, remote config and billing, and then opens Hawk
 * storage. Hawk is built after purchases() runs, and only then are the launch counter and the
 * stored token read. The billing result sets the shared SHOW_PRO and HIDE_PRO_DRAWER flags, and
 * F.bgLikeSync is given GlobalScope, so that work is not tied to any activity.
 */
package com.pelnetix.blackwallpapers.ui

import android.app.Application
import androidx.preference.PreferenceManager
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.utils.handlers.HandlerAd
import com.pelnetix.blackwallpapers.utils.handlers.HandlerBilling
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.HIDE_PRO_DRAWER
import com.pelnetix.blackwallpapers.utils.reusables.SHOW_PRO
import com.pelnetix.blackwallpapers.utils.reusables.loge
import com.pelnetix.blackwallpapers.utils.reusables.logd
import com.pelnetix.blackwallpapers.utils.reusables.setPrefs
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.onesignal.OneSignal
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.GlobalScope

class App : Application() {

    companion object {
        lateinit var context: Application
    }

    /**
     * The companion field is set in init, before onCreate runs, so anything onCreate calls can
     * already read App.context.
     */
    init {
        context = this
    }

    override fun onCreate() {
        super.onCreate()
        // Firebase is initialised first because the remote config fetch below uses its default
        // app.
        FirebaseApp.initializeApp(context)

        HandlerAd.startLoadingAds()
        setPrefs(PreferenceManager.getDefaultSharedPreferences(this))

        onesignal()
        remoteConfig()
        purchases()

        Hawk.init(this).build()

        // On first launch Hawk.get returns the default 0, so the stored count becomes 1, and each
        // later launch adds one.
        val count: Int = Hawk.get("appOpened", 0)
        Hawk.put("appOpened", count + 1)
        F.bgLikeSync(GlobalScope)

        if (Hawk.contains("token")) logd("TOKEN : present")
    }

    private fun analytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
    }

    private fun onesignal() {
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
    }

    private fun remoteConfig() {
        val configSettings = remoteConfigSettings { minimumFetchIntervalInSeconds = 10800L /*3 hours*/ }

        Firebase.remoteConfig.setConfigSettingsAsync(configSettings)
        Firebase.remoteConfig.setDefaultsAsync(R.xml.remote_config)

        // fetchAndActivate is asynchronous, so until it completes successfully, lookups return the
        // XML defaults set above.
        Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) logd("remote config params updated: ${task.result}")
            else loge("remote config fetch fail")
        }
    }

    private fun purchases() {
        HandlerBilling.init()
        // A null code is the only case in which SKU details are queried, while the purchased check
        // below runs for every code.
        HandlerBilling.startConnection { code ->

            if (code == null) HandlerBilling.querySkuDetails()

            // An existing purchase sets both pro flags to true, and otherwise a restore is
            // requested.
            if (HandlerBilling.purchased()) {
                HIDE_PRO_DRAWER.value = true
                SHOW_PRO.value = true
            } else {
                HandlerBilling.restorePurchase()
            }
        }
    }

}
