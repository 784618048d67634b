/*
 * Wraps the Play Billing client in one shared object that builds and connects the client, fetches
 * product details into the shared SKU_INAPP_RESULT and SKU_SUBS_RESULT lists, launches purchase
 * flows and processes their outcomes. The calls have to run in order: init creates billingClient,
 * startConnection connects it, querySkuDetails fills the lists, and only then can buyOneTime or
 * buySubscription launch a flow. Results from the client's listener and from restorePurchase both
 * pass through purchaseHandling, which shows toasts, sets DISMISS_PROGRESS_DIALOG, acknowledges
 * new purchases and restarts the app at ActivityMain.
 */
package com.pelnetix.blackwallpapers.utils.handlers

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.pelnetix.blackwallpapers.ui.App
import com.pelnetix.blackwallpapers.ui.activities.ActivityMain
import com.pelnetix.blackwallpapers.utils.reusables.BILLING_UNAVAILABLE
import com.pelnetix.blackwallpapers.utils.reusables.DISMISS_PROGRESS_DIALOG
import com.pelnetix.blackwallpapers.utils.reusables.HIDE_PRO_DRAWER
import com.pelnetix.blackwallpapers.utils.reusables.SKU_INAPP_RESULT
import com.pelnetix.blackwallpapers.utils.reusables.SKU_SUBS_RESULT
import com.pelnetix.blackwallpapers.utils.reusables.onMain
import com.pelnetix.blackwallpapers.utils.reusables.toast
import com.jakewharton.processphoenix.ProcessPhoenix
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object HandlerBilling {
    /**
     * Every method here uses this client, so init must run before any of them; reading a lateinit
     * property before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    fun init() {
        val appContext = App.context
        // The purchase listener passes each update to purchaseHandling with the default type
        // "PURCHASED", so flows started by buyOneTime or buySubscription get the user-facing
        // success and failure toasts.
        billingClient = BillingClient.newBuilder(appContext).setListener { billingResult, purchases ->
            purchaseHandling(billingResult, purchases)
        }.enablePendingPurchases().build()
    }


    /**
     * Reports the outcome through callback, null on success and a message string otherwise; every
     * failure path sets DISMISS_PROGRESS_DIALOG's value to true.
     */
    fun startConnection(callback: (String?) -> Unit) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) callback(null)
                else {
                    // Billing being unavailable on the device is also recorded in the shared
                    // BILLING_UNAVAILABLE flag.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        BILLING_UNAVAILABLE = true
                        callback("billing unavailable")
                    }
                    DISMISS_PROGRESS_DIALOG.value = true
                    callback("unable to process billing")
                }
            }

            // Runs when an established connection drops; nothing here tries to reconnect, and the
            // callback only receives a disconnect message.
            override fun onBillingServiceDisconnected() {
                DISMISS_PROGRESS_DIALOG.value = true
                callback("billing service disconnected")
            }
        })
    }

    /**
     * Fetches details for both product types in a GlobalScope coroutine and reports nothing back,
     * so a failure is only printed.
     */
    fun querySkuDetails() {
        GlobalScope.launch {
            try {
                val skuListInApp = ArrayList<String>().apply {
                    add("pelnetix_one_tp")
                }

                val skuListSubs = ArrayList<String>().apply { add("pelnetix_subscription") }

                val InAppQuery = SkuDetailsParams.newBuilder()
                val subsQuery = SkuDetailsParams.newBuilder()
                InAppQuery.apply {
                    setSkusList(skuListInApp).setType(BillingClient.SkuType.INAPP)
                }
                subsQuery.apply {
                    setSkusList(skuListSubs).setType(BillingClient.SkuType.SUBS)
                }

                // querySkuDetails here is the suspending billing extension, so the in-app query
                // finishes before the subscription query starts.
                val inAppResult =
                    billingClient.querySkuDetails(
                        InAppQuery.build()
                    )

                val subsResult =
                    billingClient.querySkuDetails(
                        subsQuery.build()
                    )

                // Response code 0 is BillingResponseCode.OK. addAll appends to the list rather
                // than replacing it, so each successful call adds its returned entries again.
                if (inAppResult.billingResult.responseCode == 0 && inAppResult.skuDetailsList != null) {
                    SKU_INAPP_RESULT.addAll(inAppResult.skuDetailsList!!)
                }

                if (subsResult.billingResult.responseCode == 0 && subsResult.skuDetailsList != null) {
                    SKU_SUBS_RESULT.addAll(subsResult.skuDetailsList!!)
                }


            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Runs the same queries as the overload above. The callback gets null once both queries
     * return, even if either one answered with a non-OK code, and gets the exception message if an
     * exception is thrown.
     */
    fun querySkuDetails(callback: (String?) -> Unit) {
        GlobalScope.launch {
            try {
                val skuListInApp = ArrayList<String>().apply {
                    add("pelnetix_one_tp")
                }

                val skuListSubs = ArrayList<String>().apply { add("pelnetix_subscription") }

                val InAppQuery = SkuDetailsParams.newBuilder()
                val subsQuery = SkuDetailsParams.newBuilder()
                InAppQuery.apply {
                    setSkusList(skuListInApp).setType(BillingClient.SkuType.INAPP)
                }
                subsQuery.apply { setSkusList(skuListSubs).setType(BillingClient.SkuType.SUBS) }

                val inAppResult =
                    billingClient.querySkuDetails(
                        InAppQuery.build()
                    )

                val subsResult =
                    billingClient.querySkuDetails(
                        subsQuery.build()
                    )

                if (inAppResult.billingResult.responseCode == 0 && inAppResult.skuDetailsList != null) {
                    SKU_INAPP_RESULT.addAll(inAppResult.skuDetailsList!!)
                }



                if (subsResult.billingResult.responseCode == 0 && subsResult.skuDetailsList != null) {
                    SKU_SUBS_RESULT.addAll(subsResult.skuDetailsList!!)
                }

                callback(null)


            } catch (e: Exception) {
                e.printStackTrace()
                callback(e.message)
            }
        }
    }


    /**
     * Uses the first entry of SKU_INAPP_RESULT, so a successful querySkuDetails must have filled
     * that list first. The result comes back through the listener set in init.
     */
    fun buyOneTime(activity: AppCompatActivity) {
        billingClient.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder()
                .setSkuDetails(SKU_INAPP_RESULT[0]).build()
        )
    }

    /**
     * Works like buyOneTime and has the same precondition, applied to SKU_SUBS_RESULT.
     */
    fun buySubscription(activity: AppCompatActivity) {
        billingClient.launchBillingFlow(
            activity, BillingFlowParams.newBuilder()
                .setSkuDetails(SKU_SUBS_RESULT[0]).build()
        )
    }

    /**
     * Returns true when either type has at least one purchase listed. Purchase state is not
     * checked here, so a listed purchase counts whatever its state.
     */
    fun purchased(): Boolean {

        val query = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        val querySubs = billingClient.queryPurchases(BillingClient.SkuType.SUBS)

        return (!query.purchasesList.isNullOrEmpty()) || (!querySubs.purchasesList.isNullOrEmpty())
    }

    /**
     * Passes the stored purchases through purchaseHandling as "RESTORED", which turns off the
     * success and failure toasts. The in-app pass uses dismiss false, which skips the final
     * dismissal. The subscription pass runs only if a fresh purchased() check still finds nothing.
     * Example: with one acknowledged in-app purchase, the in-app pass shows the restoring toast
     * and triggers a restart, and the subscription pass is skipped.
     */
    fun restorePurchase() {
        val inappQuery = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        val subsQuery = billingClient.queryPurchases(BillingClient.SkuType.SUBS)

        purchaseHandling(inappQuery.billingResult, inappQuery.purchasesList, "RESTORED",false)
        if (!purchased())purchaseHandling(subsQuery.billingResult,subsQuery.purchasesList,"RESTORED")

        // Sets HIDE_PRO_DRAWER's value to true once either type shows a purchase.
        if (purchased())HIDE_PRO_DRAWER.value = true
    }

    /**
     * type chooses the messages: only "PURCHASED" shows the failure toasts, and any type other
     * than "RESTORED" shows the success toast. dismiss controls only the final
     * DISMISS_PROGRESS_DIALOG update, not the one set for each completed purchase.
     */
    private fun purchaseHandling(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
        type: String = "PURCHASED", dismiss:Boolean = true
    ) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases == null) {
                    onMain {
                        HandlerToast.error("no purchase data found")
                    }

                } else {
                    for (purchase in purchases) {
                        // A completed purchase that is new gets acknowledged, and acknowledge then
                        // restarts the app; one already acknowledged restarts the app directly.
                        // Any other state, such as pending, only gets an informational toast.
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            if (type != "RESTORED") {
                                onMain {
                                    HandlerToast.success("Successfully Purchased", 1)
                                }
                            }
                            DISMISS_PROGRESS_DIALOG.value = true
                            if (!purchase.isAcknowledged) {
                                acknowledge(purchase)

                            } else {
                                onMain {
                                    HandlerToast.success("restoring purchase, please wait", 1)
                                }

                                ProcessPhoenix.triggerRebirth(
                                    App.context,
                                    Intent(App.context, ActivityMain::class.java)
                                )
                            }
                        } else {
                            onMain {
                                HandlerToast.info(
                                    "It is taking time for Google to confirm purchase." +
                                            " We will inform you when your purchase is processed", 1
                                )
                            }
                        }

                    }
                }

            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                if (type == "PURCHASED") onMain {
                    toast("cancelled purchased")
                }
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                if (type == "PURCHASED") onMain {
                    toast("already purchased")
                }

            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                if (type == "PURCHASED") onMain {
                    toast("service disconnected while purchasing.. please try again")
                }
            }
            else -> {
                if (type == "PURCHASED") onMain {
                    toast("billing failed.. please check you billing method & try again")
                }
            }
        }
        if (dismiss) DISMISS_PROGRESS_DIALOG.value = true
    }

    /**
     * Waits for the acknowledgement inside a GlobalScope coroutine, then restarts the app at
     * ActivityMain through ProcessPhoenix. The BillingResult of the acknowledgement is not
     * checked, so the restart happens whether or not it succeeded.
     */
    private fun acknowledge(purchase: Purchase) {
        GlobalScope.launch {
            val acknowledgePurchaseParams: AcknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    .build()
            (billingClient.acknowledgePurchase(acknowledgePurchaseParams))
            ProcessPhoenix.triggerRebirth(
                App.context,
                Intent(App.context, ActivityMain::class.java)
            )
        }
    }

}
