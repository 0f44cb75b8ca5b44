// Stand-in for RevenueCat billing (service not rebuilt). Offerings come from catalogue.json on the class
// path; purchases go to Purchases.store, which by default pays for nothing: every purchase fails and a
// restore finds no entitlement. Only test code supplies a paying store. Callbacks arrive on the main thread.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.revenuecat.purchases.models.PricingPhase
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.models.SubscriptionOption
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.UUID

/** The store that takes the money. [pay] answers whether the product was paid for. */
interface BillingStore {
    val available: Boolean get() = true
    fun pay(product: StoreProduct): Boolean
}

class PurchasesConfiguration(val context: Context, val apiKey: String) {
    class Builder(private val context: Context, private val apiKey: String) {
        fun build() = PurchasesConfiguration(context, apiKey)
    }
}

class Purchases private constructor(val configuration: PurchasesConfiguration) {
    var appUserID = "\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")
        private set
    val attributes = HashMap<String, String?>()
    private val owned = HashMap<String, HashMap<String, EntitlementInfo>>()   // user -> entitlements

    /**
     * The attributes are kept only in this local map, whereas RevenueCat sends subscriber
     * attributes to its backend.
     */
    fun setEmail(email: String?) { attributes["\$email"] = email }
    fun setDisplayName(displayName: String?) { attributes["\$displayName"] = displayName }
    /**
     * This only swaps the id, whereas RevenueCat's logIn also fetches that user's customer info
     * from its backend.
     */
    fun logIn(newAppUserID: String) { appUserID = newAppUserID }
    /** Nothing is cached: every answer is built from the current state. */
    fun invalidateCustomerInfoCache() {}

    internal fun customerInfo() = CustomerInfo(appUserID, owned[appUserID].orEmpty().toMap())

    internal fun deliver(onError: (PurchasesError) -> Unit, block: () -> Unit) = Handler(Looper.getMainLooper()).post {
        if (store.available) block() else onError(PurchasesError(PurchasesErrorCode.StoreProblemError, "store unavailable"))
    }

    internal fun buy(pkg: Package): StoreTransaction? {
        if (!store.pay(pkg.product)) return null
        // An entitlement granted here is active with no expiry and lives only in this in-memory
        // map, keyed by app user id.
        owned.getOrPut(appUserID) { HashMap() }[pkg.entitlement] = EntitlementInfo(pkg.entitlement, true, pkg.product.sku)
        return StoreTransaction("GPA." + UUID.randomUUID(), listOf(pkg.product.sku), System.currentTimeMillis())
    }

    companion object {
        lateinit var sharedInstance: Purchases
            private set
        /** Test hook: the store behind every purchase. Unpaid by default; [configure] sets it back to unpaid. */
        var store: BillingStore = Unpaid

        fun configure(configuration: PurchasesConfiguration): Purchases {
            store = Unpaid
            return Purchases(configuration).also { sharedInstance = it }
        }

        internal val catalogue: Offerings by lazy {
            val json = JSONObject(Purchases::class.java.getResourceAsStream("catalogue.json")!!.bufferedReader().use { it.readText() })
            val code = json.getString("currency")
            val format = NumberFormat.getCurrencyInstance(Locale.US).apply { currency = Currency.getInstance(code) }
            // Prices are formatted with US conventions whatever the device locale, while
            // RevenueCat takes the formatted price from the store.
            fun price(micros: Long) = Price(format.format(micros / 1_000_000.0), code, micros)
            val all = LinkedHashMap<String, Offering>()
            val offerings = json.getJSONArray("offerings")
            for (i in 0 until offerings.length()) {
                val o = offerings.getJSONObject(i)
                val packs = o.getJSONArray("packages")
                all[o.getString("id")] = Offering(o.getString("id"), (0 until packs.length()).map { j ->
                    val p = packs.getJSONObject(j)
                    val intro = if (p.has("intro_micros")) SubscriptionOption(PricingPhase(price(p.getLong("intro_micros")))) else null
                    Package(p.getString("id"), StoreProduct(p.getString("product"), p.getString("type"), price(p.getLong("micros")), intro),
                        o.getString("entitlement"))
                })
            }
            Offerings(all[json.getString("current")], all)
        }
    }

    private object Unpaid : BillingStore {
        override fun pay(product: StoreProduct) = false
    }
}

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) {
    deliver(onError) { onSuccess(Purchases.catalogue) }
}

fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (StoreTransaction?, CustomerInfo) -> Unit
) {
    // The user-cancelled flag is always false here, whereas RevenueCat passes true when the user
    // backs out of the purchase.
    deliver({ onError(it, false) }) {
        val transaction = buy(purchaseParams.pkg)
        if (transaction != null) onSuccess(transaction, customerInfo())
        else onError(PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError, "purchase not paid"), false)
    }
}

fun Purchases.restorePurchasesWith(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) {
    // A restore only reports what this instance bought for the current user, while RevenueCat
    // queries the store's purchase history.
    deliver(onError) { onSuccess(customerInfo()) }
}

class Offerings(val current: Offering?, val all: Map<String, Offering>) {
    operator fun get(identifier: String) = all[identifier]
}

class Offering(val identifier: String, val availablePackages: List<Package>)

/** A product as offered; buying it makes [entitlement] active. */
class Package(val identifier: String, val product: StoreProduct, val entitlement: String)

class PurchaseParams(val activity: Activity, val pkg: Package) {
    class Builder(private val activity: Activity, private val pkg: Package) {
        fun build() = PurchaseParams(activity, pkg)
    }
}

data class CustomerInfo(val appUserID: String, val entitlements: Map<String, EntitlementInfo>)

data class EntitlementInfo(val identifier: String, val isActive: Boolean, val productIdentifier: String)

enum class PurchasesErrorCode { PurchaseNotAllowedError, StoreProblemError }

data class PurchasesError(val code: PurchasesErrorCode, val message: String)
