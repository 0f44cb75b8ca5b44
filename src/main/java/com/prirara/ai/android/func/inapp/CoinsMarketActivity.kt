/*
 * Sells coin packs through RevenueCat and credits the bought coins through a server call. initView
 * wires the views, plays a looping preview video from a local cache or the network, and asks for
 * the offering whose packages fill a two-column grid sorted by price. Tapping a cell sets curPos
 * and needAddCoins, and the buy button then purchases productList[curPos]. Only when the returned
 * entitlement is active does updateCoinsServer grant the coins, store the new balance and
 * broadcast it. curPos is the shared selection state: -1 disables buying, and a loaded offering
 * preselects index 5.
 */
package com.prirara.ai.android.func.inapp

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileUtils
import com.fondesa.recyclerviewdivider.dividerBuilder
import com.prirara.ai.android.app.App
import com.prirara.ai.android.app.BaseActivity
import com.prirara.ai.android.cons.giveBackCoinsBatch
import com.prirara.ai.android.cons.logd
import com.prirara.ai.android.dialog.LoadingDialog
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.models.CoinsModel
import com.prirara.ai.android.func.privacy.PrivacyActivity
import com.prirara.ai.android.utils.ActivityUtils
import com.prirara.ai.android.utils.BtnUtils
import com.prirara.ai.android.utils.DialogUtils
import com.prirara.ai.android.utils.StatusBarUtils
import com.prirara.ai.android.views.DefaultView
import com.prirara.ai.android.views.MyJzvdStd
import com.prirara.ai.video.android.R
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith
import java.io.File
import org.greenrobot.eventbus.EventBus
import com.rxjava.rxlife.life
import rxhttp.wrapper.param.RxHttp

@Suppress("unused", "PrivatePropertyName")
class CoinsMarketActivity : BaseActivity(), UpdatedCustomerInfoListener {

    private var coinsAdapter: CoinsAdapter? = null
    /**
     * Index of the chosen package in both productList and the adapter; -1 means nothing is chosen,
     * and updateButton then disables the buy button.
     */
    private var curPos = -1
    /**
     * Packages from the coins offering, sorted ascending by price; the adapter shows this same
     * list, so a grid position is also an index into it.
     */
    private var productList = mutableListOf<Package>()
    /**
     * Coin count to grant after a purchase, set from the selected position; for example, position
     * 2 gives 3150.
     */
    private var needAddCoins = 0
    private var emptyView: DefaultView? = null

    /**
     * Readable from outside, but only this activity assigns it, in initView.
     */
    var btn_buy: LinearLayoutCompat? = null
        private set

    var tv_tip: AppCompatTextView? = null
        private set

    override fun getLayoutId(): Int {
        return R.layout.activity_coins_market
    }

    override fun initView(){
        StatusBarUtils.transitionStatusBar(this)
        btn_buy = findViewById(R.id.btn_buy)
        tv_tip = findViewById(R.id.tv_tip)

        val close = findViewById<AppCompatImageView>(R.id.pro_iv_close)
        val vipRecycler = findViewById<RecyclerView>(R.id.vip_list)
        val tvTerms = findViewById<TextView>(R.id.tv_term_of_use)
        val tvPrivacy = findViewById<TextView>(R.id.tv_privacy_policy)
        val tvRestore = findViewById<TextView>(R.id.tv_restore)
        val jzVideo = findViewById<MyJzvdStd>(R.id.jz_video)


        val videoUrl =
            "https://media.cdn.example/8359/aivideo/vid_videos/vid2vid_02.mp4"

        // The cache path is app-specific external storage plus a prefix and the URL's file name,
        // so the same URL always maps to the same cached file.
        val videoDir = getExternalFilesDir("")
        val fileName = "AIVideo_" + FileUtils.getFileName(videoUrl)
        val videoPath = "$videoDir/$fileName"

        val videoFile = File(videoPath)

        // A cached file plays at once, with the fullscreen and replay controls hidden and looping
        // turned on after playback starts.
        if (videoFile.exists()) {
            jzVideo.setUp(videoPath, "")
            jzVideo.fullscreenButton.visibility = View.GONE
            jzVideo.replayTextView.visibility = View.GONE
            jzVideo.replayTextView.text = ""
            jzVideo.startVideoAfterPreloading()
            jzVideo.jzDataSource.looping = true
        } else {
            // A non-http URL with no cached file returns from initView here, before the adapter,
            // purchase and link setup below runs.
            if (videoUrl.startsWith("http")) {
                // Cache the preview video locally, fall back to streaming it on failure. The file
                // takes the preview's name only once whole; a broken download is resumed next time.
                RxHttp.get(videoUrl).toDownloadObservable("$videoPath.tmp", true)
                    .onMainProgress {
                    }
                    .life(this)
                    .subscribe({
                        // it is the path of the finished temporary file; if the rename fails,
                        // videoFile still doesn't exist and the check below streams from the URL
                        // instead.
                        File(it).renameTo(videoFile)
                        runOnUiThread {
                            if (videoFile.exists()) {
                                jzVideo.setUp(videoPath, "")
                                jzVideo.fullscreenButton.visibility = View.GONE
                                jzVideo.replayTextView.visibility = View.GONE
                                jzVideo.replayTextView.text = ""
                                jzVideo.startVideoAfterPreloading()
                                jzVideo.jzDataSource.looping = true
                            } else {
                                jzVideo.setUp(videoUrl, "")
                                jzVideo.fullscreenButton.visibility = View.GONE
                                jzVideo.replayTextView.visibility = View.GONE
                                jzVideo.replayTextView.text = ""
                                jzVideo.startVideoAfterPreloading()
                                jzVideo.jzDataSource.looping = true
                            }
                        }
                    }) {
                        // Any download error falls back to streaming the video straight from the
                        // URL.
                        runOnUiThread {
                            jzVideo.setUp(videoUrl, "")
                            jzVideo.fullscreenButton.visibility = View.GONE
                            jzVideo.replayTextView.visibility = View.GONE
                            jzVideo.replayTextView.text = ""
                            jzVideo.startVideoAfterPreloading()
                            jzVideo.jzDataSource.looping = true
                        }
                    }
            } else {
                return
            }
        }


        // The adapter starts empty; initInApp fills it once the offerings arrive.
        coinsAdapter = CoinsAdapter(null)
        emptyView = DefaultView(this)

        // curPos is still -1 here, so this hides the tip and disables the button until a package
        // is tapped or preselected.
        updateButton()
        coinsAdapter?.setVipItemClickCallBack(object :
            CoinsAdapter.VipItemClickCallBack {
            override fun onItemClick(position: Int, price: String, bean: Package) {
                curPos = position
                if (curPos > -1) {
                    btn_buy?.isEnabled = true
                }

                // Same position-to-coins table as in updateButton; a position above 6 leaves
                // needAddCoins at its previous value.
                when (position) {
                    0 -> needAddCoins = 500
                    1 -> needAddCoins = 1000
                    2 -> needAddCoins = 3150
                    3 -> needAddCoins = 5500
                    4 -> needAddCoins = 11500
                    5 -> needAddCoins = 24000
                    6 -> needAddCoins = 38000
                }
                tv_tip?.text = getString(R.string.str_get) + " " + needAddCoins + " " + getString(
                    R.string.str_get_credits
                )
            }

        })

        // Offerings load asynchronously, so the grid below is set up before any packages exist.
        initInApp()
        close.setOnClickListener {
            onBackPressed()
        }
        vipRecycler.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(this, 2)
        vipRecycler.layoutManager = layoutManager
        vipRecycler.adapter = coinsAdapter
        (vipRecycler.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        // Transparent 16dp gaps go between the cells and around the outer edges of the grid.
        val divider = dividerBuilder().color(0).size(16, 1)
            .showFirstDivider().showLastDivider().showSideDividers().build()
        divider.addTo(vipRecycler)

        //跳转支付
        btn_buy?.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            // Needs both a selection and a loaded list; curPos indexes productList directly
            // because the grid shows the list in the same order.
            if (curPos > -1 && productList.size > 0) {
                val p = productList[curPos]

                // The loading dialog stays up until a purchase callback or updateCoinsServer hides
                // it.
                LoadingDialog.show(this@CoinsMarketActivity, false, {})
                // Clearing the cache makes RevenueCat fetch customer info from its servers again.
                Purchases.sharedInstance.invalidateCustomerInfoCache()
                //用户进行购买
                Purchases.sharedInstance.purchaseWith(
                    PurchaseParams.Builder(
                        this@CoinsMarketActivity,
                        p
                    ).build(), { _, _ ->
                        LoadingDialog.hide()
                        // The error callback also runs when the user cancels, and both cases show
                        // the same failure toast.
                        Toast.makeText(
                            this@CoinsMarketActivity, R.string.str_purchase_fail,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                ) { product, customerInfo ->
                    val entitlementId =
                        "coins_ids_new"
                    // A successful purchase is not enough on its own: coins are granted only when
                    // the coins entitlement is active in the returned customer info.
                    val pro = customerInfo.entitlements[entitlementId]
                    if (pro != null && pro.isActive) {
                        runOnUiThread {
                            // updateCoinsServer hides the loading dialog itself once the server
                            // replies.
                            updateCoinsServer(p, product)
                        }

                    } else {
                        Toast.makeText(
                            this@CoinsMarketActivity, R.string.str_purchase_fail,
                            Toast.LENGTH_SHORT
                        ).show()
                        LoadingDialog.hide()
                    }
                }
            }
        }

        tvRestore.setOnClickListener {
            //Restore Purchase, 查询旧的购买信息
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            // Restoring only shows a toast when the entitlement is active; it grants no coins, and
            // restore errors are ignored.
            Purchases.sharedInstance.restorePurchasesWith(
                { }
            ) { customerInfo ->
                val entitlementId =
                    "coins_ids_new"
                val pro = customerInfo.entitlements[entitlementId]
                if (pro != null && pro.isActive) {
                    runOnUiThread {
                        Toast.makeText(
                            this@CoinsMarketActivity, R.string.str_vip_restore_desc,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }
        }

        tvTerms.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            // Both legal links open PrivacyActivity and differ only in the source_from value they
            // pass.
            ActivityUtils.startIntent(this@CoinsMarketActivity, Bundle().apply {
                putString("source_from", "term_of_use")
            }, PrivacyActivity::class.java, false)
        }

        tvPrivacy.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            ActivityUtils.startIntent(this@CoinsMarketActivity, Bundle().apply {
                putString("source_from", "privacy")
            }, PrivacyActivity::class.java, false)
        }

    }

    /**
     * Keeps the button, the tip and needAddCoins in step with curPos; for example, curPos 5
     * enables the button and shows the tip for 24000 credits.
     */
    private fun updateButton() {
        if (curPos > -1) {
            btn_buy?.isEnabled = true
            tv_tip?.visibility = View.VISIBLE

            when (curPos) {
                0 -> needAddCoins = 500
                1 -> needAddCoins = 1000
                2 -> needAddCoins = 3150
                3 -> needAddCoins = 5500
                4 -> needAddCoins = 11500
                5 -> needAddCoins = 24000
                6 -> needAddCoins = 38000
            }
            tv_tip?.text = getString(R.string.str_get) + " " + needAddCoins + " " + getString(
                R.string.str_get_credits
            )
        } else {
            tv_tip?.visibility = View.GONE
            btn_buy?.isEnabled = false
        }
    }

    /**
     * The amount granted comes from needAddCoins, as set by the current selection, and not from
     * the purchased package.
     */
    private fun updateCoinsServer(item: Package, product: StoreTransaction?) {
        logd("updateCoinsServer run:")
        // needAddCoins fills two parameters, together with the code 1002; the callback gets a
        // CoinsModel on success or null otherwise.
        giveBackCoinsBatch(
            this@CoinsMarketActivity,
            needAddCoins,
            needAddCoins,
            1002
        ) {
            it as CoinsModel?
            if (it != null) {
                LoadingDialog.hide()
                logd("coins mall update_score: " + it.sms)
                // it.sms is the new balance: it is broadcast as an update_coins event and saved
                // under the coins preference.
                EventBus.getDefault().post(MyEvent("update_coins", null, null, null, 0, 0, 0, it.sms))
                App.prefs.push("coins", it.sms)

                //成功
                val successStr = getString(R.string.str_purchase_success)
                Toast.makeText(
                    this@CoinsMarketActivity,
                    successStr,
                    Toast.LENGTH_SHORT
                ).show()

                // The toast always shows, but the dialog shows only while the activity is alive,
                // since the server reply may come after the user has left.
                if (!isFinishing && !isDestroyed) {
                    DialogUtils.showCoinsGetDialog(
                        this@CoinsMarketActivity,
                        false
                    ) {

                    }
                }
            } else {
                // A null model counts as a failed grant, even though the store purchase itself
                // went through.
                LoadingDialog.hide()
                val failStr = getString(R.string.str_purchase_fail)
                Toast.makeText(
                    this@CoinsMarketActivity,
                    failStr,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun initInApp() {

        // The cache is cleared before loading offerings, the same way as before a purchase.
        Purchases.sharedInstance.invalidateCustomerInfoCache()
        // 获取产品列表
        Purchases.sharedInstance.getOfferingsWith(
            { error ->
                // An error occurred while fetching offerings!
                logd("inapp err: " + error.message + ", errcode: " + error.code)
                // Every error, including PurchaseNotAllowedError, ends with the same no-purchase
                // empty view in the grid.
                emptyView?.showNoBuy()
                emptyView?.let {
                    coinsAdapter?.setEmptyView(it)
                }
                if(error.code == PurchasesErrorCode.PurchaseNotAllowedError){
                    emptyView?.showNoBuy()
                    emptyView?.let {
                        coinsAdapter?.setEmptyView(it)
                    }
                }

                // With curPos reset to -1, updateButton leaves the button disabled and the tip
                // hidden.
                tv_tip?.visibility = View.GONE
                curPos = -1
                btn_buy?.isEnabled = false
                updateButton()
            }, { offerings ->
                // Now you have offerings!
                offerings["coins_ids_new"]?.let {
                    // A missing or empty coins_ids_new offering leaves the grid empty and keeps
                    // the button state set by the earlier updateButton call.
                    if (it.availablePackages.isNotEmpty()) {
                        it.availablePackages.forEach { item ->
                            productList.add(item)
                        }
                        // Sorting by amountMicros puts the cheapest pack first, so grid positions
                        // follow the ascending coin table; for example, the second-cheapest pack
                        // grants 1000.
                        productList = productList.sortedBy { item -> item.product.price.amountMicros }.toMutableList()
                        // Preselects the sixth package, worth 24000 coins, and updates the button
                        // before the list reaches the adapter.
                        curPos = 5
                        btn_buy?.isEnabled = true
                        tv_tip?.visibility = View.VISIBLE
                        updateButton()
                        coinsAdapter?.setList(productList)
                    }
                }
            })
    }

    /**
     * Required by UpdatedCustomerInfoListener; customer-info updates are not acted on here.
     */
    override fun onReceived(customerInfo: CustomerInfo) {
    }
}
