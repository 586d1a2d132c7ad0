/*
 * Checks MainActivity's subscription store. Prices load from the catalogue, and each purchase logs
 * a checkout event and starts a billing flow. Only a flow paid through
 * BillingClient.payNextFlowForTest sends SUBSCRIPTION_PURCHASED on the purchase stream, logs
 * StartTrial and acknowledges with the user id.
 */
package com.zenlebex.generator

import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreTest : DartSide() {
    @Test
    fun loadPricesAnswersOnceLoadedAndAtOnceAfter() {
        assertEquals(listOf(null), call("loadPrices"))
        // Asked again, loadPrices must still answer, now with the prices already there.
        assertEquals(listOf(null), call("loadPrices"))
    }

    @Test
    fun getPricesAnswersFromTheCatalogue() {
        call("loadPrices")
        val prices = mapOf("yearlyPricePerMonth" to "$3.33", "yearlyPriceFull" to "$39.99", "monthlyPrice" to "$4.99", "percentageOff" to "34")
        assertEquals(listOf(prices), call("getPrices"))
    }

    @Test
    fun purchasesLogTheCheckoutAndStayUnpaid() {
        call("loadPrices")
        listen(PURCHASES)
        assertEquals(listOf(null), call("purchaseMonthlySubscription", mapOf("userId" to "ann")))
        assertEquals(listOf(null), call("purchaseYearlySubscription", mapOf("userId" to "bob")))
        assertEquals(listOf("InitiatedCheckout {content_id=Monthly Premium} for user ann", "InitiatedCheckout {content_id=Annual Premium} for user bob"),
            logs("AppEventsLogger"))
        assertEquals(listOf("billing flow for monthly_subscription, unpaid", "billing flow for yearly_subscription, unpaid"), logs("BillingClient"))
        // Unpaid flows report USER_CANCELED with no purchases, so nothing reaches the stream.
        assertEquals(emptyList<Any>(), streams[PURCHASES])
    }

    @Test
    fun aPaidPurchaseIsSentLoggedAndAcknowledged() {
        call("loadPrices")
        listen(PURCHASES)
        // Pays only the next billing flow, which uses up the flag.
        BillingClient.payNextFlowForTest()
        call("purchaseYearlySubscription", mapOf("userId" to "cy"))
        assertEquals(listOf(listOf("SUBSCRIPTION_PURCHASED")), streams[PURCHASES])
        assertEquals("StartTrial {content_id=Annual Premium} for user cy", logs("AppEventsLogger").last())
        // The purchase token is a random UUID, so only its shape is matched.
        assertTrue(logs("BillingClient").last().matches(Regex("acknowledged \\S+ with payload cy")))
    }
}
