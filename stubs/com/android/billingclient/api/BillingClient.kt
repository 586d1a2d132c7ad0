// Plain stand-in for Play Billing, which is not served here. The store answers from its catalogue, a JSON file
// (stubs/billing-catalogue.json, or the file that the system property billing.catalogue names), and every billing
// flow answers unpaid unless a test's own call has paid the next one. Builders are the params that they build.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(setupResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class SkuDetails(json: JSONObject) {
    val sku: String = json.getString("productId")
    val type: String = json.getString("type")
    val price: String = json.getString("price")
    val priceAmountMicros = json.getLong("price_amount_micros")
}

class Purchase(val sku: String?, val purchaseState: Int, val purchaseToken: String, val isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class SkuDetailsParams {
    var skus = listOf<String>()
    var type = ""

    fun setSkusList(skus: List<String>) = apply { this.skus = skus }
    fun setType(type: String) = apply { this.type = type }
    fun build() = this

    companion object {
        fun newBuilder() = SkuDetailsParams()
    }
}

class BillingFlowParams {
    var skuDetails: SkuDetails? = null

    fun setSkuDetails(skuDetails: SkuDetails?) = apply { this.skuDetails = skuDetails }
    fun build() = this

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}

class AcknowledgePurchaseParams {
    var purchaseToken = ""
    var developerPayload = ""

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun setDeveloperPayload(developerPayload: String) = apply { this.developerPayload = developerPayload }
    fun build() = this

    companion object {
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}

class BillingClient private constructor() {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        /**
         * Here ITEM_ALREADY_OWNED is 2; in Play Billing it is 7, and 2 is SERVICE_UNAVAILABLE.
         */
        const val ITEM_ALREADY_OWNED = 2
    }

    object SkuType {
        const val SUBS = "subs"
    }

    private lateinit var listener: PurchasesUpdatedListener

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun enablePendingPurchases() = this
    fun build() = this

    /**
     * Answers OK at once on the caller's thread, whereas Play Billing connects to the Play Store
     * service and answers later.
     */
    fun startConnection(listener: BillingClientStateListener) =
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))

    /**
     * Reads the catalogue file on every call and answers at once, whereas Play Billing queries
     * Google Play asynchronously.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val catalogue = JSONArray(File(System.getProperty("billing.catalogue", "stubs/billing-catalogue.json")).readText())
        val found = (0 until catalogue.length()).map { SkuDetails(catalogue.getJSONObject(it)) }
            .filter { it.sku in params.skus && it.type == params.type }
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found.toMutableList())
    }

    /**
     * Shows no purchase screen and returns Unit, where Play Billing returns a BillingResult. The
     * listener hears at once: USER_CANCELED with null, unless the next flow was paid.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) {
        val sku = params.skuDetails?.sku
        Log.d(TAG, "billing flow for $sku, " + if (nextFlowPaid) "paid" else "unpaid")
        if (nextFlowPaid) {
            nextFlowPaid = false
            val purchase = Purchase(sku, Purchase.PurchaseState.PURCHASED, UUID.randomUUID().toString(), false)
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        } else {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        Log.d(TAG, "acknowledged ${params.purchaseToken} with payload ${params.developerPayload}")
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    companion object {
        const val TAG = "BillingClient"
        private var nextFlowPaid = false

        fun newBuilder(context: Context) = BillingClient()

        /** A test's own call: the next billing flow is paid. Nothing else pays one. */
        fun payNextFlowForTest() {
            nextFlowPaid = true
        }
    }
}
