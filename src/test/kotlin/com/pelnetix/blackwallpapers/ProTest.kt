/*
 * Tests the Pro purchase flow: the price dialog in the drawer, buying either product, restoring an
 * owned purchase and the lock on premium wallpapers. FakeStore takes the place of the billing
 * client in HandlerBilling.billingClient. It answers prices by product type, records each billing
 * flow launched and reports an owned in-app purchase once owned is true. The price lists
 * SKU_INAPP_RESULT and SKU_SUBS_RESULT outlive a single test, so they are cleared before and after
 * each one. Remote Config turns the premium feature on for both tests.
 */
package com.pelnetix.blackwallpapers

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.material.navigation.NavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.JsonParser
import com.jakewharton.processphoenix.ProcessPhoenix
import com.pelnetix.blackwallpapers.ui.activities.ActivityMain
import com.pelnetix.blackwallpapers.ui.activities.ActivityWallpaper
import com.pelnetix.blackwallpapers.utils.handlers.HandlerBilling
import com.pelnetix.blackwallpapers.utils.reusables.SKU_INAPP_RESULT
import com.pelnetix.blackwallpapers.utils.reusables.SKU_SUBS_RESULT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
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

/** A store that answers: prices from JSON, purchases recorded, an owned purchase once [owned] is set. */
class FakeStore(var owned: Boolean = false) : BillingClient() {
    /**
     * The SKU of each launched billing flow, in launch order.
     */
    val launched = mutableListOf<String>()
    /**
     * A single OK result that each answering method returns or passes to its listener.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    override fun isReady() = true
    override fun getConnectionState() = BillingClient.ConnectionState.CONNECTED
    /**
     * Connects at once by reporting setup as finished to the listener on the caller's thread.
     */
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // In-app products cost €2.99 and subscriptions €1.49, with one JSON SkuDetails for each
        // requested SKU.
        val price = if (params.skuType == BillingClient.SkuType.INAPP) "€2.99" else "€1.49"
        listener.onSkuDetailsResponse(ok, params.skusList.map { SkuDetails("""{"productId":"$it","type":"${params.skuType}","price":"$price"}""") })
    }
    // zzj() is the 4.0.0 library's own name for the flow's SkuDetails list.
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = ok.also { launched += params.zzj()[0].sku }
    /**
     * When owned, the in-app query returns one purchased and acknowledged pelnetix_one_tp;
     * subscriptions, and the store before owned is set, return none.
     */
    override fun queryPurchases(skuType: String) = Purchase.PurchasesResult(ok,
        if (owned && skuType == BillingClient.SkuType.INAPP)
            listOf(Purchase("""{"productId":"pelnetix_one_tp","purchaseState":0,"purchaseToken":"tok","acknowledged":true}""", "sig"))
        else emptyList())
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = listener.onAcknowledgePurchaseResponse(ok)
    override fun isFeatureSupported(feature: String) = ok
    override fun endConnection() {}
    /**
     * The remaining operations do nothing and never call their listeners.
     */
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {}
    override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) {}
    override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {}
    override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {}
}

@RunWith(RobolectricTestRunner::class)
class ProTest {
    @Before
    fun setUp() {
        // Evaluating Backend.stub here only forces its initialization; the value itself is unused.
        Backend.stub
        installedFromStore()
        Firebase.remoteConfig.setDefaultsAsync(mapOf("premium" to true))
        // Cleared here as well as after each test, so the first test in the process also starts
        // with empty lists.
        clearPrices()
    }

    // The price lists live as long as the process.
    @After
    fun clearPrices() {
        SKU_INAPP_RESULT.clear()
        SKU_SUBS_RESULT.clear()
    }

    @Test
    fun drawerProDialogShowsPricesBuysAndRestores() {
        val store = FakeStore()
        HandlerBilling.billingClient = store
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        val premium = main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.drawer_premium)
        assertTrue(premium.isVisible)

        main.onNavigationItemSelected(premium)
        val dialog = ShadowDialog.getLatestDialog()
        // Prices come back through the asynchronous query, so the test waits for the one-time
        // price; the subscription price is shown with "/ 6 months" added.
        waitFor { dialog.findViewById<TextView>(R.id.dialog_pro_price_onetime).text.toString() == "€2.99" }
        assertEquals("€1.49/ 6 months", dialog.findViewById<TextView>(R.id.dialog_pro_price_subs).text.toString())
        // Tapping a product closes the dialog and launches its flow; reopening the dialog and
        // tapping the subscription adds the second SKU.
        dialog.findViewById<View>(R.id.dialog_pro_onetime).performClick()
        assertFalse(dialog.isShowing)
        main.onNavigationItemSelected(premium)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_pro_subs).performClick()
        assertEquals(listOf("pelnetix_one_tp", "pelnetix_subscription"), store.launched)

        // Once the store reports the purchase, restore hides the drawer's premium item, shows a
        // toast and restarts the app through ProcessPhoenix.
        store.owned = true
        main.onNavigationItemSelected(premium)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_pro_restore).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(premium.isVisible)
        assertEquals("restoring purchase, please wait", ShadowToast.getTextOfLatestToast())
        val rebirth = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ProcessPhoenix::class.java.name, rebirth.component!!.className)
        // The restart intent has to resolve to an activity declared in the manifest.
        assertNotNull(RuntimeEnvironment.getApplication().packageManager.resolveActivity(rebirth, 0))
    }

    @Test
    fun premiumWallpaperGatedBehindProUntilPaid() {
        // w40 is read straight from the backend data file, with a path relative to the working
        // directory.
        val json = JsonParser.parseString(File("stubs/backend/data.json").readText()).asJsonObject["wallpapers"]
            .asJsonArray.first { it.asJsonObject["_id"].asString == "w40" }.toString()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityWallpaper::class.java).putExtra("wallpaper", json)
        val screen = Robolectric.buildActivity(ActivityWallpaper::class.java, intent).setup().get()
        val apply = screen.findViewById<View>(R.id.bottom_sheet_wallpaper_apply)

        // The real client finds no store here: the user stays unpaid.
        apply.performClick()
        val pro = ShadowDialog.getLatestDialog()
        assertEquals("This is a Premium Wallpaper available only to Pro users", pro.findViewById<TextView>(R.id.dialog_pro_info).text.toString())
        // With no price loaded, the one-time price stays at its placeholder.
        assertEquals("…", pro.findViewById<TextView>(R.id.dialog_pro_price_onetime).text.toString())

        // With an owned purchase, the same tap opens the apply dialog with its home-screen option
        // instead.
        HandlerBilling.billingClient = FakeStore(owned = true)
        apply.performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_wallpaper_homescreen))
    }
}
