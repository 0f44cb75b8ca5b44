/*
 * Runs a paywall screen that loads RevenueCat offerings, lists subscription packages in a
 * two-column grid sorted by price, and shows a separate lifetime package row. The user picks
 * either a grid item or the lifetime row; curPos and isLifetimeClick keep the two choices mutually
 * exclusive, and the buy button stays disabled until one is made. A purchase goes through
 * Purchases.sharedInstance, and on success the active entitlement decides whether VIP is stored in
 * prefs, a "sub_yes" event is posted on EventBus and coins are granted through updateCoinsServer.
 * Restore reads entitlements the same way, and failures write pref_is_vip false and post "sub_no".
 * Firebase analytics events record each outcome.
 */
package com.prirara.ai.android.func.inapp

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.prirara.ai.android.app.App
import com.prirara.ai.android.app.BaseActivity
import com.prirara.ai.android.cons.commonInfo
import com.prirara.ai.android.cons.giveBackCoinsBatch
import com.prirara.ai.android.cons.logd
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.models.CoinsModel
import com.prirara.ai.android.func.privacy.PrivacyActivity
import com.prirara.ai.android.utils.ActivityUtils
import com.prirara.ai.android.utils.BtnUtils
import com.prirara.ai.android.utils.DialogUtils
import com.prirara.ai.android.utils.HexUtils
import com.prirara.ai.android.views.CornerTransform
import com.prirara.ai.android.views.DefaultView
import com.prirara.ai.video.android.R
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import com.revenuecat.purchases.models.StoreTransaction

import java.util.Locale

import org.greenrobot.eventbus.EventBus

class GoogleInAppVipActivity:BaseActivity(), UpdatedCustomerInfoListener {
    private var ll_lifetime: LinearLayoutCompat? = null
    private var tv_lifetime_price: TextView? = null
    private var tv_lifetime_price_offer: TextView? = null
    private var btn_buy: AppCompatButton? = null
    /**
     * Loading animation made visible while offerings, purchases and restores run, and hidden again
     * by their result handlers.
     */
    var vip_animation_view: LottieAnimationView? = null
    private var vip_list: RecyclerView? = null
    private var emptyView: DefaultView? = null
    /**
     * Subscription packages from the current offering, sorted by price. curPos indexes into this
     * list, so the adapter must be given the same list in the same order.
     */
    private var productList = mutableListOf<Package>()
    private var proAdapter: ProAdapter? = null
    /**
     * True while the lifetime row is the selected choice. The buy handler checks it before curPos.
     */
    private var isLifetimeClick = false
    /**
     * Index of the selected grid item in productList, or -1 when no grid item is selected.
     */
    private var curPos: Int = -1
    /**
     * First package of the "vip_lifetime" offering. It stays null until offerings load, and also
     * if that offering is missing or has no packages.
     */
    private var vipLifetime:Package? = null
    /**
     * Binds views and click listeners, configures the grid, and starts the offerings request
     * through initInApp.
     */
    override fun initView() {
        vip_animation_view = findViewById(R.id.vip_animation_view)
        vip_list = findViewById(R.id.vip_list)
        tv_lifetime_price = findViewById(R.id.tv_lifetime_price)
        tv_lifetime_price_offer = findViewById(R.id.tv_lifetime_price_offer)
        ll_lifetime = findViewById(R.id.ll_lifetime)
        btn_buy = findViewById(R.id.btn_buy)

        val ivClose = findViewById<AppCompatImageView>(R.id.pro_iv_close)
        val iv_banner = findViewById<ImageView>(R.id.iv_banner)
        val tv_restore = findViewById<AppCompatTextView>(R.id.tv_restore)
        val tv_term_of_use = findViewById<AppCompatTextView>(R.id.tv_term_of_use)
        val tv_privacy_policy = findViewById<AppCompatTextView>(R.id.tv_privacy_policy)

        // The adapter starts with no data. initInApp fills it with setList once offerings arrive,
        // or gives it an empty view when the request fails.
        proAdapter = ProAdapter(null)
        emptyView = DefaultView(this@GoogleInAppVipActivity)
        proAdapter!!.setVipItemClickCallBack(object : ProAdapter.VipItemClickCallBack {
            override fun onItemClick(position: Int, sku: String, pk:Package) {
                // Choosing a grid item clears the lifetime selection, so the buy handler reads
                // productList[curPos] instead of vipLifetime.
                curPos = position
                if(curPos > -1){
                    btn_buy?.isEnabled = true
                    isLifetimeClick = false
                    ll_lifetime?.isSelected = false
                    btn_buy?.text =  getString(R.string.str_buy)
                }
                when (pk.product.sku) {
                    "com.prirara.ai.video.android.sub03" -> {
                    }

                    "com.prirara.ai.video.android.sub04" -> {
                    }

                    else -> {
                    }
                }

            }
        })

        ll_lifetime?.setOnClickListener {
            // Taps are handled only when BtnUtils.isValidClick returns true.
            if(BtnUtils.isValidClick()){
                ll_lifetime?.isSelected = true
                // Clears the adapter's highlight and resets curPos to -1, so a grid choice and the
                // lifetime choice never apply at the same time.
                proAdapter?.clearClick()
                curPos = -1
                isLifetimeClick = true
                btn_buy?.isEnabled = true
                btn_buy?.text =  getString(R.string.str_purchase)
            }
        }

        // The offerings request starts before the grid is configured below. Its callback writes
        // into proAdapter, which already exists at this point.
        initInApp()

        ivClose.setOnClickListener { onBackPressed() }
        Glide.with(this@GoogleInAppVipActivity).load(R.drawable.ic_vip_banner)
            .transform(CornerTransform(this@GoogleInAppVipActivity, 12)).into(iv_banner)

        vip_list?.apply {
            this.setHasFixedSize(true)
            // Shows the subscription packages in two columns.
            layoutManager = GridLayoutManager(this@GoogleInAppVipActivity, 2)
            adapter = proAdapter
            (this.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        }

        btn_buy?.apply {
            // Disabled until a grid item or the lifetime row is selected.
            isEnabled = false
            setOnClickListener {
                // && binds tighter than ||, so this reads (curPos > -1 && list not empty) ||
                // isLifetimeClick. For example, curPos 0 with three packages picks productList[0],
                // while isLifetimeClick true picks vipLifetime whatever curPos holds.
                if(curPos > -1 && productList.size > 0 || isLifetimeClick){
                    val pk = if(isLifetimeClick){
                        vipLifetime
                    }else{
                        productList[curPos]
                    }
                    // pk can be null only on the lifetime path, when vipLifetime never loaded. In
                    // that case the tap does nothing.
                    if(pk != null){
                        vip_animation_view?.visibility = View.VISIBLE
                        Purchases.sharedInstance.invalidateCustomerInfoCache()
                        // purchaseWith reports either onError, with an error and a userCancelled
                        // flag, or onSuccess, with the StoreTransaction and the CustomerInfo. Both
                        // handlers switch to the UI thread with runOnUiThread before they touch
                        // views.
                        Purchases.sharedInstance.purchaseWith(
                            PurchaseParams.Builder(
                                this@GoogleInAppVipActivity,
                                pk
                            ).build(),
                            onError = { error, userCancelled ->
                                runOnUiThread {
                                    val toast =
                                        Toast.makeText(
                                            this@GoogleInAppVipActivity,
                                            error.message,
                                            Toast.LENGTH_SHORT
                                        )
                                    toast.show()
                                    vip_animation_view?.visibility = View.GONE
                                    // Every error, user cancellation included because
                                    // userCancelled is not checked, writes pref_is_vip false and
                                    // posts "sub_no".
                                    App.prefs.push("pref_is_vip", false)
                                    EventBus.getDefault()
                                        .post(MyEvent("sub_no"))

                                    // The error event records product id, formatted price,
                                    // currency code, purchasing data and the error message, plus
                                    // whatever commonInfo adds to the bundle.
                                    Firebase.analytics.logEvent(
                                        "buy_vip_err",
                                        Bundle().apply {
                                            putString(
                                                "product_id",
                                                pk.product.sku
                                            )
                                            putString(
                                                "product_price",
                                                pk.product.price.formatted
                                            )
                                            putString(
                                                "product_price_unit",
                                                pk.product.price.currencyCode
                                            )

                                            putString(
                                                "product_data_json",
                                                pk.product.purchasingData.toString()
                                            )
                                            putString(
                                                "err_msg",
                                                error.message
                                            )
                                            commonInfo(this@apply, this@GoogleInAppVipActivity)
                                        })
                                }
                            },
                            onSuccess = { product, customerInfo ->
                                logd("mmy customerInfo: " + customerInfo)
                                logd("mmy product: " + product)
                                runOnUiThread {
                                        // Entitlements are checked in order: "vip_lifetime" first,
                                        // then "vip". If neither is active, none of the branches
                                        // below runs.
                                        if (customerInfo.entitlements["vip_lifetime"]?.isActive == true) {
                                            //保存到本地
                                            App.prefs.push("pref_is_vip", true)
                                            EventBus.getDefault()
                                                .post(MyEvent("sub_yes"))
                                            // A lifetime purchase adds 2000 coins.
                                            // updateCoinsServer hides the animation and shows the
                                            // success toast and dialog when the coin call returns,
                                            // so this branch does neither itself.
                                            updateCoinsServer(pk, product, 2000)
                                            // Any exception thrown while building or logging the
                                            // analytics event is caught and ignored, so it cannot
                                            // interrupt handling of the purchase.
                                            try {
                                                Firebase.analytics.logEvent("buy_vip_lifetime_yes",
                                                    Bundle().apply {
                                                        putString(
                                                            "product_id",
                                                            pk.product.sku
                                                        )
                                                        putString(
                                                            "product_price",
                                                            pk.product.price.formatted
                                                        )
                                                        putString(
                                                            "product_price_unit",
                                                            pk.product.price.currencyCode
                                                        )
                                                        // product is nullable. When it is null, signature is
                                                        // null and originalJson.toString() yields the string
                                                        // "null" through Kotlin's Any?.toString.
                                                        putString("product_signature", product?.signature)
                                                        putString("product_data_json", product?.originalJson.toString()
                                                        )
                                                        commonInfo(this@apply, this@GoogleInAppVipActivity)
                                                    })
                                            } catch (e: Exception) {

                                            }
                                        } else {
                                            if (customerInfo.entitlements["vip"]?.isActive == true) {
                                                // With only "vip" active, the SKU decides the coin
                                                // grant: sub03 adds 100, sub04 adds 500, and any
                                                // other package gets VIP with no coins and its
                                                // success UI handled inline.
                                                when (pk.product.sku) {
                                                    "com.prirara.ai.video.android.sub03" -> {
                                                        //保存到本地
                                                        App.prefs.push("pref_is_vip", true)
                                                        EventBus.getDefault()
                                                            .post(MyEvent("sub_yes"))
                                                        updateCoinsServer(pk, product, 100)
                                                    }

                                                    "com.prirara.ai.video.android.sub04" -> {
                                                        //保存到本地
                                                        App.prefs.push("pref_is_vip", true)
                                                        EventBus.getDefault()
                                                            .post(MyEvent("sub_yes"))
                                                        updateCoinsServer(pk, product, 500)
                                                    }

                                                    else -> {
                                                        //保存到本地
                                                        val successText =
                                                            getString(R.string.str_subscription_success)
                                                        val toast =
                                                            Toast.makeText(
                                                                this@GoogleInAppVipActivity,
                                                                successText,
                                                                Toast.LENGTH_SHORT
                                                            )
                                                        toast.show()
                                                        App.prefs.push("pref_is_vip", true)
                                                        vip_animation_view?.visibility = View.GONE
                                                        // The dialog and the "sub_yes" post run only while
                                                        // the activity is still alive, so this branch posts
                                                        // no event if the screen is closing.
                                                        if (!isFinishing && !isDestroyed) {
                                                            DialogUtils.showResultVipDialog(
                                                                this@GoogleInAppVipActivity,
                                                                false
                                                            ) {
                                                            }
                                                            EventBus.getDefault()
                                                                .post(MyEvent("sub_yes"))

                                                        }
                                                        try {
                                                            // Logged here only for packages that skip
                                                            // updateCoinsServer. updateCoinsServer logs the same
                                                            // event name for the packages that grant coins.
                                                            Firebase.analytics.logEvent("buy_vip_yes",
                                                                Bundle().apply {
                                                                    putString(
                                                                        "product_id",
                                                                        pk.product.sku
                                                                    )
                                                                    putString(
                                                                        "product_price",
                                                                        pk.product.price.formatted
                                                                    )
                                                                    putString(
                                                                        "product_price_unit",
                                                                        pk.product.price.currencyCode
                                                                    )
                                                                    putString("product_signature", product?.signature)
                                                                    putString(
                                                                        "product_data_json",
                                                                        product?.originalJson.toString()
                                                                    )
                                                                    commonInfo(this@apply, this@GoogleInAppVipActivity)
                                                                })
                                                        } catch (e: Exception) {

                                                        }
                                                    }
                                                }
                                            }

                                        }
                                    }
                                })
                    }
                }
            }
        }
        tv_restore.setOnClickListener {
            vip_animation_view?.visibility = View.VISIBLE
            // Restore grants no coins. It only syncs the VIP flag and shows a result dialog.
            Purchases.sharedInstance.restorePurchasesWith(
                onError = { error ->
                    runOnUiThread {
                        vip_animation_view?.visibility = View.GONE
                        Toast.makeText(
                            this@GoogleInAppVipActivity,
                            error.message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                onSuccess = { customerInfo ->
                    vip_animation_view?.visibility = View.GONE
                    if (customerInfo.entitlements["vip_lifetime"]?.isActive == true) {
                        runOnUiThread {
                            //保存到本地
                            App.prefs.push("pref_is_vip", true)
                            EventBus.getDefault().post(MyEvent("sub_yes"))

                            if (!isDestroyed && !isFinishing) {
                                // This code already runs on the UI thread, so the inner
                                // runOnUiThread runs its block at once, and the liveness check is
                                // repeated inside it.
                                runOnUiThread {
                                    if (!isDestroyed && !isFinishing) {
                                        DialogUtils.showResultLifetimeVipDialog(this@GoogleInAppVipActivity, true) {
                                        }
                                    }
                                }
                            }
                        }
                    } else {

                        // If there is no "vip" entitlement at all, let skips and prefs stay
                        // unchanged. Only a present but inactive entitlement writes false and
                        // posts "sub_no".
                        customerInfo.entitlements["vip"]?.let { vipInfo ->
                            if (vipInfo.isActive) {
                                runOnUiThread {
                                    //保存到本地
                                    App.prefs.push("pref_is_vip", true)
                                    EventBus.getDefault().post(MyEvent("sub_yes"))

                                    if (!isDestroyed && !isFinishing) {
                                        runOnUiThread {
                                            if (!isDestroyed && !isFinishing) {
                                                DialogUtils.showResultVipDialog(this@GoogleInAppVipActivity, true) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }else{
                                App.prefs.push("pref_is_vip", false)
                                EventBus.getDefault()
                                    .post(MyEvent("sub_no"))
                            }
                        }
                    }

                    Firebase.analytics.logEvent(
                        "buy_vip_restore",
                        Bundle().apply {
                            // This event is logged after every successful restore, whatever the
                            // entitlements were. A failed restore logs nothing here.
                            commonInfo(this@apply, this@GoogleInAppVipActivity)
                        })
                })
        }

        tv_term_of_use.setOnClickListener {
            // Opens PrivacyActivity, and the "source_from" extra selects which document it shows.
            ActivityUtils.startIntent(this@GoogleInAppVipActivity, Bundle().apply {
                putString("source_from", "term_of_use")
            }, PrivacyActivity::class.java, false)
            Firebase.analytics.logEvent(
                "go_2_term_of_use_from_vip",
                Bundle().apply {
                    commonInfo(this@apply, this@GoogleInAppVipActivity)
                })
        }

        tv_privacy_policy.setOnClickListener {
            // Uses the same activity as terms of use, with a different "source_from" value.
            ActivityUtils.startIntent(this@GoogleInAppVipActivity, Bundle().apply {
                putString("source_from", "privacy")
            }, PrivacyActivity::class.java, false)
            Firebase.analytics.logEvent(
                "go_2_privacy_from_vip",
                Bundle().apply {
                    commonInfo(this@apply, this@GoogleInAppVipActivity)
                })

        }

    }

    /**
     * Shows the loading animation and hides the grid, invalidates RevenueCat's cached customer
     * info, then fetches offerings. Its callbacks fill the grid and the lifetime row.
     */
    private fun initInApp() {
        vip_animation_view?.visibility = View.VISIBLE
        vip_list?.visibility = View.GONE
        Purchases.sharedInstance.invalidateCustomerInfoCache()
        // On failure the lifetime row is hidden and the list is made visible so that the adapter's
        // empty view can show.
        Purchases.sharedInstance.getOfferingsWith(onError = { error ->
            logd("inapp err: "+error.message + ", errcode: " +error.code)
            vip_animation_view?.visibility = View.GONE
            ll_lifetime?.visibility = View.GONE
            vip_list?.visibility = View.VISIBLE
            emptyView?.showNoNetwork()
            emptyView?.let {
                // The no-network empty view is the default for any error.
                proAdapter?.setEmptyView(it)
            }
            if(error.code == PurchasesErrorCode.PurchaseNotAllowedError){
                // PurchaseNotAllowedError replaces the no-network state with the default empty
                // state.
                emptyView?.showDefaultEmpty()
                emptyView?.let {
                    proAdapter?.setEmptyView(it)
                }
            }
        }, onSuccess = { offerings ->

            offerings.current?.let {
                // If the current offering is null or has no packages, nothing here runs, and the
                // animation and hidden grid stay as initInApp left them.
                if (it.availablePackages.isNotEmpty()) {
                    it.availablePackages.forEach { pk ->
                        productList.add(pk)
                    }

                   // Sorts ascending by amountMicros. For example, 4.99 is 4,990,000 micros and
                   // 9.99 is 9,990,000, so 4.99 comes first. sortedBy returns a new list, so
                   // productList is reassigned and the adapter receives that new list.
                   productList = productList.sortedBy { pk -> pk.product.price.amountMicros }.toMutableList()
                   proAdapter?.setList(productList)
                    vip_animation_view?.visibility = View.GONE
                    vip_list?.visibility = View.VISIBLE
                    // The lifetime row is made visible here even before the lifetime offering is
                    // checked below.
                    ll_lifetime?.visibility = View.VISIBLE
                }
            }

            //lifetime
            offerings["vip_lifetime"]?.availablePackages?.takeIf { it.isNotEmpty() }?.let {
                if (it.isNotEmpty()) {
                    vipLifetime = it[0]
                    val product = it[0].product
                    // When the default option has an intro phase, the intro price is shown as the
                    // offer and the full price is shown struck through at 15sp.
                    product.defaultOption?.introPhase?.let {
                        tv_lifetime_price_offer?.visibility = View.VISIBLE
                        tv_lifetime_price_offer?.text = product.defaultOption?.introPhase?.price?.formatted ?: ""
                        tv_lifetime_price?.text = product.price.formatted ?: ""
                        tv_lifetime_price?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                        tv_lifetime_price?.typeface = Typeface.DEFAULT
                        // Assigning flags replaces every paint flag with strike-through alone,
                        // which is why anti-aliasing is turned back on on the next line.
                        tv_lifetime_price?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG
                        tv_lifetime_price?.paint?.isAntiAlias = true
                    }?:let{
                            tv_lifetime_price_offer?.visibility = View.GONE
                        tv_lifetime_price?.text = product.price.formatted ?: ""
                        tv_lifetime_price?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    }
                    ll_lifetime?.visibility = View.VISIBLE
                }else{
                    ll_lifetime?.visibility = View.GONE
                }
            }

        })
    }

    /**
     * Supplies the layout that BaseActivity inflates for this screen.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_google_inapp_vip
    }

    /**
     * Grants needAddCoins through giveBackCoinsBatch, then shows the purchase success UI. The user
     * sees the toast and dialog whether or not the coin update returned a model; only the
     * analytics event differs.
     */
    fun updateCoinsServer(pk:Package, product:StoreTransaction?, needAddCoins:Int){
        logd("updateCoinsServer run:")
        val salt3 = "YOUR_SIGN_SALT"
        val timestamp = "" + System.currentTimeMillis()
        val sign = timestamp + salt3
        // Lowercase result of HexUtils.md5ToString applied to the millisecond timestamp followed
        // by salt3, lowercased with the default locale.
        val md5sign: String = HexUtils.md5ToString(sign).lowercase(Locale.getDefault())
        var token = App.prefs.pull("user_token", "") as String
        giveBackCoinsBatch(this@GoogleInAppVipActivity, needAddCoins,  needAddCoins, 1002) {
            coinsModel ->
            coinsModel as CoinsModel?
            if(coinsModel != null){
                logd("coins mall update_score: " + coinsModel.sms)
                // Broadcasts the returned sms value as "update_coins" and stores it under the
                // prefs key "coins".
                EventBus.getDefault().post(MyEvent("update_coins", coin = coinsModel.sms))
                App.prefs.push("coins", coinsModel.sms)
                val successText =
                    getString(R.string.str_subscription_success)
                val toast =
                    Toast.makeText(
                        this@GoogleInAppVipActivity,
                        successText,
                        Toast.LENGTH_SHORT
                    )
                toast.show()
                vip_animation_view?.visibility = View.GONE
                // The dialog is shown only while the activity is still alive. The toast and the
                // analytics event do not check this.
                if (!isFinishing && !isDestroyed) {
                    DialogUtils.showResultVipDialog(this@GoogleInAppVipActivity, false) {
                    }
                }

                try {
                    Firebase.analytics.logEvent("buy_vip_yes", Bundle().apply {
                        putString("product_id", pk.product.sku)
                        putString("product_price", pk.product.price.formatted)
                        putString("product_price_unit",pk.product.price.currencyCode)
                        putString("product_signature", product?.signature)
                        putString("product_data_json", product?.originalJson.toString())
                        commonInfo(this@apply, this@GoogleInAppVipActivity)
                    })
                } catch (e: Exception) {

                }
            }else{
                // Without a CoinsModel the purchase still counts as successful for the user, but a
                // separate error event records that the coin update failed.
                val successText =
                    getString(R.string.str_subscription_success)
                val toast =
                    Toast.makeText(
                        this@GoogleInAppVipActivity,
                        successText,
                        Toast.LENGTH_SHORT
                    )
                toast.show()
                vip_animation_view?.visibility = View.GONE
                if (!isFinishing && !isDestroyed) {
                    DialogUtils.showResultVipDialog(this@GoogleInAppVipActivity, false) {
                    }
                }
                Firebase.analytics.logEvent("buy_vip_yes_update_coins_err", Bundle().apply {
                    putString("product_id", pk.product.sku)
                    putString("product_price", pk.product.price.formatted)
                    putString("product_price_unit",pk.product.price.currencyCode)
                    putString("product_signature", product?.signature)
                    putString("product_data_json", product?.originalJson.toString())
                    commonInfo(this@apply, this@GoogleInAppVipActivity)
                })
            }

        }
    }

    /**
     * Required by UpdatedCustomerInfoListener. This implementation ignores the updated
     * CustomerInfo.
     */
    override fun onReceived(customerInfo: CustomerInfo) {

    }

}
