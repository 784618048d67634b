// Stand-in for billing-ktx: suspend forms of the billing client's callback calls.
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult = suspendCoroutine { cont ->
    querySkuDetailsAsync(params) { billingResult, skuDetailsList -> cont.resume(SkuDetailsResult(billingResult, skuDetailsList)) }
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult = suspendCoroutine { cont ->
    acknowledgePurchase(params) { billingResult -> cont.resume(billingResult) }
}
