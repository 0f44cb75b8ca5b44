// Stand-in for RevenueCat's product and transaction models (billing service not rebuilt).
package com.revenuecat.purchases.models

import org.json.JSONObject

/** [type] is "SUBS" or "INAPP"; [defaultOption] is set only when the product has an intro price. */
class StoreProduct(val sku: String, val type: String, val price: Price, val defaultOption: SubscriptionOption?) {
    val purchasingData get() = PurchasingData(sku, type)
}

data class Price(val formatted: String, val currencyCode: String, val amountMicros: Long)

class SubscriptionOption(val introPhase: PricingPhase?)

class PricingPhase(val price: Price)

data class PurchasingData(val productId: String, val type: String)

class StoreTransaction(val orderId: String, val productIds: List<String>, val purchaseTime: Long) {
    val originalJson: JSONObject = JSONObject().put("orderId", orderId).put("productId", productIds[0]).put("purchaseTime", purchaseTime)
    /** The stand-in store signs nothing. */
    val signature: String? = null
}
