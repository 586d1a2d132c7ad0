/*
 * Bridges a Flutter UI to native audio playback and subscription billing. One method channel
 * dispatches commands by name: playback, mixing, tempo, progression and recording calls go to a
 * lazily created PlaybackHandler, while price and purchase calls go to the billing client. Two
 * event channels push data back: one forwards the handler's stepping updates, and the other
 * reports completed purchases. The purchase and getPrices branches need loadPrices to have
 * finished first, because it builds billingClient and fills the cached yearly and monthly
 * SkuDetails. Checkout and trial events are logged under the most recent userId.
 */
package com.zenlebex.generator

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlin.math.ceil

/**
 * Serves as the billing listener for both purchase updates and acknowledgements, so results of
 * launchBillingFlow come back through onPurchasesUpdated.
 */
class MainActivity : FlutterActivity(), PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    private val CHANNEL = "com.example.zenlebex_flutter"
    private val EVENT_CHANNEL = "com.example.zenlebex_flutter/stream"
    private val PURCHASE_EVENT_CHANNEL = "com.example.zenlebex_flutter/purchase"

    /**
     * Assigned only in loadPrices, and rebuilt on every call, so it must have run before any
     * purchase branch touches it.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Set from the query response in loadPrices; when both details are non-null, loadPrices calls
     * are answered without querying again.
     */
    private var yearlySubscriptionDetails: SkuDetails? = null
    private var monthlySubscriptionDetails: SkuDetails? = null
    val fbEventLogger: AppEventsLogger by lazy { AppEventsLogger.newLogger(this) }
    var eventSink: EventSink? = null
    var purchaseEventSink: EventSink? = null
    /**
     * Written by the purchase branches before checkout is logged, then reused as the logger user
     * id and as the developer payload when a purchase is acknowledged.
     */
    var userId: String = ""

    /**
     * Lazy, so the handler is created on first use, whether that is a stream listen, a channel
     * command or a focus change.
     */
    val handler: PlaybackHandler by lazy {
        PlaybackHandler(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneratedPluginRegistrant.registerWith(this)

        EventChannel(flutterView, EVENT_CHANNEL).setStreamHandler(object : StreamHandler {
            override fun onListen(args: Any?, events: EventSink) {
                eventSink = events
                // Each new listener replaces the handler's callback, which pushes every stepping
                // update into the current sink.
                handler.steppingUpdatedListener = {
                    eventSink?.success(it)
                }
            }

            override fun onCancel(args: Any?) {
                eventSink?.endOfStream()
                eventSink = null
                // Reset to a no-op so updates sent after cancellation are dropped instead of
                // reaching a closed sink.
                handler.steppingUpdatedListener = { };
            }
        })

        EventChannel(flutterView, PURCHASE_EVENT_CHANNEL).setStreamHandler(object: StreamHandler {
            override fun onListen(args: Any?, events: EventSink) {
                purchaseEventSink = events
            }

            override fun onCancel(args: Any?) {
                purchaseEventSink?.endOfStream()
                purchaseEventSink = null;
            }
        })

        MethodChannel(flutterView, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "playMidi") {
                val number = call.argument<Int>("number")
                handler.playMidi(number!!, 1.0f)
                result.success(null)
            } else if (call.method == "setDrumsVolume") {
                val number = call.argument<Int>("number")
                handler.setDrumsVolume(number!!)
                result.success(null)
            } else if (call.method == "purchaseMonthlySubscription") {
                // Replies at once; the purchase outcome arrives later through onPurchasesUpdated
                // and the purchase event channel, not through this result.
                result.success(null)
                userId = call.argument<String>("userId")!!
                logInitiateCheckoutEvent(false)
                val billingFlowParams = BillingFlowParams.newBuilder()
                // Uses the monthly details cached by loadPrices.
                val flowResult = billingFlowParams.setSkuDetails(monthlySubscriptionDetails)
                billingClient.launchBillingFlow(this, flowResult.build())
            } else if (call.method == "purchaseYearlySubscription") {
                result.success(null)
                userId = call.argument<String>("userId")!!
                logInitiateCheckoutEvent(true)
                val billingFlowParams = BillingFlowParams.newBuilder()
                val flowResult = billingFlowParams.setSkuDetails(yearlySubscriptionDetails);
                billingClient.launchBillingFlow(this, flowResult.build())
            } else if (call.method == "loadPrices") {
                // With both details cached, the call is answered right away without opening a new
                // billing connection.
                if (yearlySubscriptionDetails !== null && monthlySubscriptionDetails !== null) {
                    result.success(null)
                } else {
                    // The reply is sent only when the product query returns OK.
                    loadPrices { result.success(null) }
                }
            } else if (call.method == "getPrices") {
                val pattern = """([\d,]+(?:\.\d+)?)""".toRegex()
                // Per-month cost of the yearly plan in currency units, e.g. 59_990_000 micros
                // gives 59.99 / 12 = 4.999.
                val monthDollars = yearlySubscriptionDetails!!.priceAmountMicros.toDouble() / 12 / 1_000_000
                // Swap the amount in the localized yearly price for the per-month amount with two decimals
                val priceYearlyPerMonth = pattern.replace(yearlySubscriptionDetails!!.price, String.format("%.2f", monthDollars.toFloat()))
                val priceYearFull = yearlySubscriptionDetails!!.price
                val priceMonthly = monthlySubscriptionDetails!!.priceAmountMicros / 1_000_000.0
                // Savings of the yearly plan against monthly, rounded up, e.g. monthly 9.99 and
                // 4.999 per month give 50.1 percent, which ceil makes 51.
                val percentageOff = ceil((priceMonthly - monthDollars) * 100.0 / priceMonthly)

                val prices = mapOf(
                    "yearlyPricePerMonth" to priceYearlyPerMonth,
                    "yearlyPriceFull" to priceYearFull,
                    "monthlyPrice" to monthlySubscriptionDetails!!.price,
                    "percentageOff" to percentageOff.toInt().toString()
                )
                result.success(prices)
            } else if (call.method == "setSynthVolume") {
                val number = call.argument<Int>("number")
                handler.setSynthVolume(number!!)
                result.success(null)
            } else if (call.method == "setTempo") {
                val number = call.argument<Int>("number")
                handler.setTempo(number!!)
                result.success(null)
            } else if (call.method == "setProgression") {
                val keys = call.argument<List<HashMap<Int, List<String>>>>("keys")
                handler.setProgression(keys!!);
                result.success(null)
            } else if (call.method == "resetSequencerPosition") {
                handler.rewind();
                result.success(null)
            } else if (call.method == "togglePlay") {
                val nowPlaying = handler.togglePlay();
                result.success(nowPlaying)
            } else if (call.method == "play") {
                handler.play();
                result.success(null)
            } else if (call.method == "pause") {
                handler.pause();
                result.success(null)
            } else if (call.method == "androidEnsureWritePermissions") {
                // Returns true only when the permission is already granted; when a request is made
                // the call answers false immediately.
                val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 115)
                    result.success(false);
                } else {
                    result.success(true);
                }
            } else if (call.method == "setRecording") {
                handler.setRecording(call.argument<Boolean>("isRecording")!!);
                result.success(call.argument<Boolean>("isRecording")!!)
            } else if (call.method == "shareRecording") {
                handler.shareRecording(call.argument<String>("recordingName")!!, call.argument<Boolean>("useProvidedName")!!, call.argument<String>("mimeType")!!, call.argument<String>("title")!!)
                result.success(null)
            } else if (call.method == "setSynthSet") {
                // Loading runs on a background thread, and the reply is posted back to the UI
                // thread because channel results must be sent on the platform thread.
                Thread {
                    handler.loadSynthSet(call.argument<String>("synthSet")!!)
                    runOnUiThread {
                        result.success(null)
                    }
                }.start()
            } else if (call.method == "setDrumSet") {
                Thread {
                    handler.loadDrumSet(call.argument<String>("drumSet")!!)
                    runOnUiThread {
                        result.success(null)
                    }
                }.start()
            } else if (call.method == "setDrums") {
                // The drum pattern is passed to the handler as received, keyed by string with a
                // list of strings per key.
                val pattern = call.argument<HashMap<String, List<String>>>("drumPattern")!!
                handler.setDrumPattern(pattern);
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Only an OK result with a purchase list is processed; every other response code,
        // ITEM_ALREADY_OWNED included, leaves state unchanged.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // Only PURCHASED is handled, so pending purchases send no event and are not
                // acknowledged here.
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        purchaseEventSink?.success("SUBSCRIPTION_PURCHASED")
                        // The plan is judged yearly by comparing the purchased product id with the
                        // cached yearly details.
                        logStartTrialEvent(purchase.sku == yearlySubscriptionDetails!!.sku)

                        // Play Billing refunds subscriptions that are never acknowledged, so each
                        // unacknowledged purchase is acknowledged, with the answer going to
                        // onAcknowledgePurchaseResponse.
                        if (!purchase.isAcknowledged) {
                            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .setDeveloperPayload(userId)
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this)
                        }
                    }
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
        }
    }

    fun loadPrices(callback: (Boolean) -> Unit) {
        // Builds a fresh client each time with this activity as purchase listener;
        // enablePendingPurchases must be set before build or the library rejects the client.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            // The product query is issued whatever code setupResult carries.
            override fun onBillingSetupFinished(setupResult: BillingResult) {
                val args = SkuDetailsParams.newBuilder()
                // Both subscription ids are requested in one query of subscription type.
                args.setSkusList(listOf("yearly_subscription", "monthly_subscription")).setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(args.build(), object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // Each returned detail is matched by product id, and callback(true)
                            // runs once after the loop, even if one id was not returned.
                            for (details in skuDetailsList!!) {
                                if (details.sku == "yearly_subscription") {
                                    yearlySubscriptionDetails = details
                                }
                                if (details.sku == "monthly_subscription") {
                                    monthlySubscriptionDetails = details
                                }
                            }
                            callback(true)
                        }
                    }

                });
            }

            // A lost connection is not retried here; the next loadPrices call builds a new client.
            override fun onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Sets the global logger user id, then logs a StartTrial event with a plan label as content
     * id.
     */
    fun logStartTrialEvent(yearly: Boolean) {
        val bundle = Bundle()
        AppEventsLogger.setUserID(userId);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, if (yearly) "Annual Premium" else "Monthly Premium")
        fbEventLogger.logEvent("StartTrial", bundle);
    }

    /**
     * Same labelling as logStartTrialEvent, but logs the standard initiated-checkout event before
     * the billing flow opens.
     */
    fun logInitiateCheckoutEvent(yearly: Boolean) {
        val bundle = Bundle()
        AppEventsLogger.setUserID(userId);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, if (yearly) "Annual Premium" else "Monthly Premium")
        fbEventLogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, bundle);
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the handler after the activity is torn down.
        handler.dispose();
    }

    /**
     * Losing window focus suspends playback through the handler, and regaining it resumes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) {
            handler.suspend()
        } else {
            handler.returnFromSuspend()
        }
    }
}
