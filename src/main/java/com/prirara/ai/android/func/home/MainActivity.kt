/*
 * Hosts the app's main screen, which is three fragments in a ViewPager switched by a bottom tab
 * bar, and also starts the app's startup work. initView loads remote config and two word lists
 * over HTTP and copies their values into variables declared outside this class. It also starts the
 * consent flow, and it checks the app version again whenever the network reports it is connected.
 * EventBus events from other screens reach onEvent, which routes each one by name to the fragment
 * that must refresh. The three fragment fields are shared by the pager adapter and that router, so
 * they must be set before the adapter is attached.
 */
package com.prirara.ai.android.func.home

import android.os.Bundle
import android.view.KeyEvent
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.MaterialDialog
import com.blankj.utilcode.util.DeviceUtils
import com.ezralazuardy.orb.Orb
import com.ezralazuardy.orb.OrbState
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.lzf.easyfloat.EasyFloat
import com.prirara.ai.android.app.App
import com.prirara.ai.android.app.BaseActivity
import com.prirara.ai.android.cons.*
import com.prirara.ai.android.dialog.CloseDeveloperModelDialog
import com.prirara.ai.android.dialog.NotSupportDialog
import com.prirara.ai.android.entity.TabEntity
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.func.video.VidTextFragment
import com.prirara.ai.android.func.video.VidTransferFragment
import com.prirara.ai.android.helper.AppManager
import com.prirara.ai.android.models.ConfigModel
import com.prirara.ai.android.models.NSFWModel
import com.prirara.ai.android.utils.AppUtils
import com.prirara.ai.android.utils.DialogUtils
import com.prirara.ai.android.utils.NetUtils
import com.prirara.ai.video.android.R
import com.revenuecat.purchases.Purchases
import com.rxjava.rxlife.life

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rxhttp.wrapper.param.RxHttp

import java.util.Timer
import java.util.TimerTask

class MainActivity : BaseActivity() {
    /**
     * Assigned in initView before the consent update is requested, and loadForm reads its status,
     * so loadForm must not run before initView.
     */
    private lateinit var consentInformation: ConsentInformation
    private lateinit var consentForm: ConsentForm
    /**
     * Stays true for 2000 ms after a first back press. Example: back at 0 s shows the toast, back
     * at 1.5 s exits, and back at 2.5 s shows the toast again.
     */
    private var mIsExit = false
    private var view_pager: ViewPager? = null
    private var root_view: RelativeLayout? = null
    private var titles = arrayListOf<String>()
    /**
     * Matched by index with titles: the loop in initView reads entry i for each title, so each
     * icon array needs at least as many entries as there are titles.
     */
    private val mIconUnselectIds = intArrayOf(
        R.drawable.ic_ai_video_no,
        R.drawable.ic_video_style_no,
        R.drawable.ic_mine_no,
    )
    private val mIconSelectIds = intArrayOf(
        R.drawable.ic_ai_video_yes,
        R.drawable.ic_video_style_yes,
        R.drawable.ic_mine_yes,
    )
    private val mTabEntities: ArrayList<CustomTabEntity> = ArrayList()
    private var mTxt2VidFragment: VidTextFragment? = null
    private var mVid2VidFragment: VidTransferFragment? = null
    private var mMineFragment: MineFragment? = null
    /**
     * The reset runs on the Timer's own thread once the delay ends. The second branch finishes
     * this activity and then asks AppManager to exit.
     */
    private fun clickToExit() {
        if (!mIsExit) {
            mIsExit = true
            toast(R.string.str_exit_app)
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    mIsExit = false
                }
            }, 2000)
        } else {
            finish()
            AppManager.getInstance().exit()
        }
    }

    override fun initView() {
        // Setup continues without a network; the toast and the dialog are the only effect, because
        // the dialog's callback is empty.
        if (!NetUtils.isNetworkAvailable(this)) {
            toast(R.string.str_no_network)
            DialogUtils.showNetErrorDialog(this){}
        }

        //init user
        val userId = App.prefs.pull("email", "") as String
        // A non-blank stored email becomes both the email attribute and the app user id in
        // Purchases, which links purchases to that id.
        if(!userId.isNullOrBlank()){
            Purchases.sharedInstance.setEmail(userId)
            Purchases.sharedInstance.logIn(userId)
        }

        // The request runs asynchronously, and its callback uses mTxt2VidFragment, which is set
        // further down in this method before any result can arrive.
        initConfig()
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false).build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // The consent form is loaded only when the update succeeds and a form is available; the
        // empty failure callback drops any error.
        consentInformation.requestConsentInfoUpdate(this, params, {
            if (consentInformation.isConsentFormAvailable) {
                loadForm()
            }
        }, {})
        titles = arrayListOf(
            getString(R.string.str_tab_ai_video),
            getString(R.string.str_tab_video_style),
            getString(R.string.str_tab_mine)
        )

        for (i in titles.indices) {
            // Pairs each title with the icons at the same index; for example, i = 1 gives the
            // video style title with ic_video_style_yes and ic_video_style_no.
            mTabEntities.add(TabEntity(titles[i], mIconSelectIds[i], mIconUnselectIds[i]))
        }

        // After a rotation or a process restore the pager gets back the fragments it had, so the
        // fields take those rather than new instances that would never be shown.
        val restored = supportFragmentManager.fragments
        mTxt2VidFragment = restored.filterIsInstance<VidTextFragment>().firstOrNull() ?: VidTextFragment.newInstance()
        mVid2VidFragment = restored.filterIsInstance<VidTransferFragment>().firstOrNull() ?: VidTransferFragment.newInstance()
        mMineFragment = restored.filterIsInstance<MineFragment>().firstOrNull() ?: MineFragment.newInstance()
        root_view = findViewById(R.id.root_view)
        view_pager = findViewById(R.id.view_pager)
        val tabLayout =
            findViewById<CommonTabLayout>(R.id.tab_layout)
        // With three pages, a limit of 3 keeps every page attached while swiping.
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach resumed.
        view_pager?.offscreenPageLimit = titles.size
        view_pager?.adapter = MyPagerAdapter(supportFragmentManager)
        tabLayout.setTabData(mTabEntities)
        // Tapping a tab moves the pager to it; tapping the tab that is already selected does
        // nothing.
        tabLayout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                view_pager?.currentItem = position
            }

            override fun onTabReselect(position: Int) {
            }
        })
        // Keep the selected tab in step with the swiped page
        view_pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                tabLayout.currentTab = position
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        initNsfw()
        view_pager?.currentItem = 0
        // Each CONNECTED report calls checkVersion, so every reconnect fetches the config again
        // and can show the update dialog again.
        Orb.with(this)
            .observe { response ->
                logd("net change: $response")
                if (response.state==OrbState.CONNECTED) {
                    checkVersion()
                }
            }
        // Runs the CPU-based emulator check off the main thread and stores the result; the other
        // two callbacks are empty.
        runAsync({
            isEmulatorByCpu = AppUtils.isEmulatorByCpu()
        },{},{})
    }

    /**
     * Runs only from initConfig, when isCheckGpu equals 1002. If any of the three checks is true,
     * the toast and NotSupportDialog are shown; an exception from a check is caught and nothing is
     * shown.
     */
    private fun checkGpu() {
        try {
            if (AppUtils.isEmulatorDevice() || DeviceUtils.isDeviceRooted() || DeviceUtils.isEmulator()) {
                toast(getString(R.string.str_device_not_support))
                NotSupportDialog(this).show()
            }
        } catch (e: Exception) {
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Both this method and onStart can register, and EventBus throws if the same subscriber
        // registers twice, hence the isRegistered guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        mMineFragment?.loadMyGallery()
    }

    override fun onStart() {
        // Runs each time the screen becomes visible, so the gallery reloads on every return to it.
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        mMineFragment?.loadMyGallery()
    }

    /**
     * Delivered on the main thread because the fragment methods update views. Names that match no
     * branch are ignored, and a null fragment field skips its call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(myEvent: MyEvent) {
        when (myEvent.m_name) {
            "update_coins" -> {
                // A coin update goes to all three fragments, so every page shows the same balance.
                mTxt2VidFragment?.updateCoins(myEvent.coin)
                mVid2VidFragment?.updateCoins(myEvent.coin)
                mMineFragment?.updateCoins(myEvent.coin)
            }
            "use_video_prompt" -> {
                logd("use run: ${myEvent.content}")
                // Acts only when the event carries a videoItem: it puts that item's prompt into
                // the text-to-video page and then switches to that page.
                myEvent.videoItem?.let {
                    mTxt2VidFragment?.setContent(it.prompt.toString())
                    mTxt2VidFragment?.dealVideoEngineShow()
                    setCurPage2Main()
                }
            }

            "select_item" -> {
                mMineFragment?.setNum(myEvent.num, myEvent.totalNum, myEvent.from)
            }

            "exit_model" -> {
                mMineFragment?.loadMyGallery()
            }

            "reload_my_data" -> {
                logd("reload_my_data event run")
                // Reloads both the finished text-video list and the finished video list.
                mMineFragment?.loadMyVideoTextFinishData()
                mMineFragment?.loadMyVideoFinishData()
            }

            "add_db_run" -> {
                mMineFragment?.loadMyGallery()
            }

            "add_mine_video_dealing_db" -> {
                mMineFragment?.loadMyVideoDealingData()
            }

            "add_mine_video_finish_db" -> {
                mMineFragment?.loadMyVideoFinishData()
            }

            "add_mine_video_text_finish_db" -> {
                mMineFragment?.loadMyVideoTextFinishData()
            }

            "add_mine_video_text_dealing_db" -> {
                mMineFragment?.loadMyVideoTextDealingData()
            }

            "add_mine_video_dance_dealing_db" -> {
                mMineFragment?.loadMyVideoDanceDealingData()
            }

            "add_mine_video_dance_finish_db" -> {
                mMineFragment?.loadMyVideoDanceFinishData()
            }

            "account_delete" -> {
                mMineFragment?.deleteAccount()
            }

            "new_user_icon" -> {
                mMineFragment?.updateUserIcon()
            }

            "fav_delete" -> {
                mTxt2VidFragment?.deleteFavDB()
            }

            "add_mine_style_video_finish_db" -> {
                mMineFragment?.loadMyStyleVideoFinishData()
            }

            "add_mine_style_video_dealing_db" -> {
                mMineFragment?.loadMyStyleVideoDealingData()
            }

            "update_google_sign_info" -> {
                mMineFragment?.updateGoogleSign()
            }

            "show_lifetime_widget" -> {

            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Starts two independent requests. Each success replaces its own list, and an error is only
     * logged, so the list keeps its earlier value. life(this) binds each subscription to this
     * activity's lifecycle.
     */
    private fun initNsfw() {
        RxHttp.get("https://storage.example/nsfw_data.json")
            .toObservable(NSFWModel::class.java)
            .life(this)
            .subscribe({ nsfw: NSFWModel -> logd("nsfw: $nsfw"); nsfwList = nsfw.items }, { e: Throwable -> logd("nsfw error: ${e.message}") })
        RxHttp.get("https://storage.example/nsfw_data_18.json")
            .toObservable(NSFWModel::class.java)
            .life(this)
            .subscribe({ nsfw: NSFWModel -> logd("nsfw 18: $nsfw"); nsfwList18 = nsfw.items }, { e: Throwable -> logd("nsfw 18 error: ${e.message}") })
    }

    /**
     * Most switches count as on only when their config value equals 1002, while isCheckGpu is
     * stored raw and compared later. Dialogs and fragment calls are wrapped in runOnUiThread
     * because the callback is not assumed to run on the main thread.
     */
    private fun initConfig() {
        RxHttp.get("https://config.example/8359/aivideo/config.json")
            .toObservable(ConfigModel::class.java)
            .life(this)
            .subscribe({ config: ConfigModel ->
                isShowVideo2anime = config.is_show_video2anime == 1002
                freeCoinsCount = config.free_coins_count
                coinsCount = config.coins_count
                useCount = config.use_count
                hiresUseCount = config.hires_use_count
                delayTimes = config.delay_times
                coinCount = config.coin_count
                curCoinCount = config.coin_music_count
                discountCoinCount = config.discount_coin_count
                curVideoCoinCount = config.cur_video_coin_count
                discountVideoCoinCount = config.discount_video_coin_count
                isVideoCoinDiscount = config.is_video_coin_discount
                curStyleVideoCoinCount = config.cur_style_video_coin_count
                discountStyleVideoCoinCount = config.discount_style_video_coin_count
                isStyleVideoCoinDiscount = config.is_style_video_coin_discount
                isOpenNsfw = config.is_open_nsfw == 1002
                isShowDiscord = config.is_show_discord == 1002
                isShowDevelopModel = config.is_show_develop_model == 1002
                isCheckGpu = config.is_check_gpu
                reportCount = config.report_count
                lifetimeCoins = config.lifetime_coins
                lifetimeShowSD = config.lifetime_show_coins == 1002
                lifetimeShowWidget = config.lifetime_show_widget == 1002
                lifetimeShowWidgetDiscount = config.lifetime_show_widget_discount == 1002
                isNeedLoginServer = config.is_need_login_server == 1002
                runOnUiThread {
                    if (isCheckGpu == 1002) {
                        checkGpu()
                    }
                    if (isShowDevelopModel && DeviceUtils.isDevelopmentSettingsEnabled()) {
                        CloseDeveloperModelDialog(this).show()
                    }
                    isForce = config.is_force == 1002
                    useOld = config.is_use_old == 1002
                    logd("it.is_use_old: ${config.is_use_old}")
                    mTxt2VidFragment?.showNotice(config)
                    logd("it.isShowSub: ${config.isShowSub}")
                    logd("it.versionCode: ${config.versionCode}")
                    if (config.isShowSub == 1002) {
                        // The dialog appears only when the remote versionCode is greater than the
                        // installed one: 25 against 24 shows it, 24 against 24 does not. It can be
                        // cancelled only when isForce is false. Its button opens the store and
                        // dismisses the dialog only when the update is not forced, so a forced
                        // dialog stays open.
                        if (config.versionCode > AppUtils.getAppVersionCode(this)) {
                            DialogUtils.showNeedUpdateDialog(this, !isForce) { dialog: MaterialDialog ->
                                AppUtils.go2market(this@MainActivity)
                                if (!isForce) {
                                    dialog.dismiss()
                                }
                            }
                        }
                    }
                }
            }, { e: Throwable -> logd("config error: ${e.message}") })
    }

    /**
     * Sends the same config request as initConfig but updates only isForce and the update dialog;
     * the other settings keep the values set at startup.
     */
    private fun checkVersion() {
        RxHttp.get("https://config.example/8359/aivideo/config.json")
            .toObservable(ConfigModel::class.java)
            .life(this)
            .subscribe({ config: ConfigModel ->
                runOnUiThread {
                    isForce = config.is_force == 1002
                    logd("it.isShowSub: ${config.isShowSub}")
                    logd("it.versionCode: ${config.versionCode}")
                    if (config.isShowSub == 1002) {
                        if (config.versionCode > AppUtils.getAppVersionCode(this)) {
                            DialogUtils.showNeedUpdateDialog(this, !isForce) { dialog: MaterialDialog ->
                                AppUtils.go2market(this@MainActivity)
                                if (!isForce) {
                                    dialog.dismiss()
                                }
                            }
                        }
                    }
                }
            }, { e: Throwable -> logd("check version error: ${e.message}") })
    }

    /**
     * Shows the form only while the consent status is REQUIRED. After the form is dismissed it is
     * loaded again and shown only if the status is still REQUIRED, and a load error is ignored.
     */
    private fun loadForm() {
        UserMessagingPlatform.loadConsentForm(
            this, { loadedForm: ConsentForm ->
                consentForm = loadedForm
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(
                        this
                    ) {
                        // Handle dismissal by reloading form.
                        loadForm()
                    }
                }
            }) { formError: FormError? -> }
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position the fragment manager holds no
     * fragment for, and both the count and the items come from the fragments getter.
     */
    private inner class MyPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }
    }

    /**
     * Builds a new list on every call, in a fixed order: text-to-video, transfer, mine. A null
     * field is left out, which would move later pages down one place; with all three set, the
     * count is 3 and position 2 is MineFragment.
     */
    private val fragments: ArrayList<Fragment>
        get() {
            val list = arrayListOf<Fragment>()
            mTxt2VidFragment?.let { list.add(it) }
            mVid2VidFragment?.let { list.add(it) }
            mMineFragment?.let { list.add(it) }
            return list
        }

    fun setCurPage2Main() {
        // Jumps straight to page index 0, the AI video tab, without the swipe animation.
        view_pager?.setCurrentItem(0, false)
    }

    override fun onDestroy() {
        // Stops event delivery before teardown, clears the cached customer info in Purchases and
        // dismisses any EasyFloat windows.
        EventBus.getDefault().unregister(this)
        Purchases.sharedInstance.invalidateCustomerInfoCache()
        EasyFloat.dismiss()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Back is always consumed and goes through the two-press exit; every other key keeps
            // its default handling.
            KeyEvent.KEYCODE_BACK -> {
                clickToExit()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }
}
