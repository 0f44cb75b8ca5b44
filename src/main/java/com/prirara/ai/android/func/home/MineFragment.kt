/*
 * Drives the profile tab: it shows the avatar, display name and coin balance, handles Google
 * sign-in and sign-out, and hosts two video lists in a tabbed ViewPager. onAttach stores the host
 * MainActivity. onViewCreated calls initView, which builds the Google client, binds views and
 * pager, then calls initUserInfo. initUserInfo first draws the screen from cached App.prefs
 * values, then posts to the backend and overwrites the screen and the cache with the reply.
 * Sign-in goes through startActivityForResult, onActivityResult and handleSignInResult, and every
 * path writes the shared prefs keys (user_id, user_id_real, user_icon, user_icon_url, email,
 * coins, user_token) and posts EventBus update_coins events.
 */
package com.prirara.ai.android.func.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.flyco.tablayout.SlidingTabLayout
import com.flyco.tablayout.listener.OnTabSelectListener
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.prirara.ai.android.app.App
import com.prirara.ai.android.cons.MY_UUID
import com.prirara.ai.android.cons.coinCount
import com.prirara.ai.android.cons.commonInfo
import com.prirara.ai.android.cons.getIconId
import com.prirara.ai.android.cons.getRes
import com.prirara.ai.android.cons.logd
import com.prirara.ai.android.cons.userIcons
import com.prirara.ai.android.cons.userIds
import com.prirara.ai.android.dialog.LoadingDialog
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.func.inapp.CoinsMarketActivity
import com.prirara.ai.android.func.setting.SettingsActivity
import com.prirara.ai.android.func.user.UserDetailActivity
import com.prirara.ai.android.func.video.MyVideoFragment
import com.prirara.ai.android.func.video.MyVideoTextFragment
import com.prirara.ai.android.models.CoinsModel
import com.prirara.ai.android.models.UserInfoModel
import com.prirara.ai.android.models.UserModel
import com.prirara.ai.android.utils.ActivityUtils
import com.prirara.ai.android.utils.AppUtils
import com.prirara.ai.android.utils.BtnUtils
import com.prirara.ai.android.utils.HexUtils
import com.prirara.ai.android.utils.LoginUtils
import com.prirara.ai.android.utils.ParamUtils
import com.prirara.ai.video.android.R
import com.revenuecat.purchases.Purchases
import com.rxjava.rxlife.life

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale
import java.util.Random

import org.greenrobot.eventbus.EventBus

import rxhttp.wrapper.param.RxHttp

/**
 * View fields stay null until initView binds them, so every UI write uses a safe call; calls made
 * before onViewCreated change nothing on screen.
 */
class MineFragment : Fragment() {

    /**
     * Both child fragments are created in initView; MyPagerAdapter and the loadMy* forwarders
     * reach them only through these two fields.
     */
    var myVideoFragment: MyVideoFragment? = null
    var myVideoTextFragment: MyVideoTextFragment? = null
    var iv_avator: CircleImageView? = null
    var user_name: AppCompatTextView? = null
    var coin_count: AppCompatTextView? = null
    private var sign_out: AppCompatTextView? = null
    private var sign_in: AppCompatTextView? = null
    var mine_loading: SpinKitView? = null
    private var result_iv_discord: AppCompatImageView? = null
    /**
     * Tab labels for mine_tab_layout; its size also sets the pager's offscreenPageLimit.
     */
    private var titles: Array<String>? = null

    /**
     * Assigned by initGoogleInfo at the start of initView; the sign-in, sign-out and deleteAccount
     * code all read it, so initView must have run first.
     */
    lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Set by a hard cast in onAttach, so attaching this fragment to any other activity throws
     * ClassCastException.
     */
    lateinit var mActivity: MainActivity

    /**
     * Turns a finished Google sign-in task into a server sync: it builds a UserInfoModel from the
     * account, posts it, and then draws the screen and fills prefs from the server reply, or from
     * the local account data if the request fails.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult rethrows a failed task as ApiException, which the catch at the end handles
            // with a toast and an analytics event.
            val account = completedTask.getResult(ApiException::class.java)
            val userInfo = UserInfoModel()
            // A missing photo becomes an empty string, so the later isNullOrBlank check falls back
            // to a bundled icon.
            userInfo.user_icon_url = if (account.photoUrl == null) {
                ""
            } else {
                account.photoUrl.toString()
            }
            userInfo.type = 1
            // toString on a nullable String yields the text "null" when the value is absent; the
            // same applies to email, displayName and givenName below.
            userInfo.user_id = account.id.toString()
            userInfo.email = account.email.toString()
            userInfo.emailCheck = 1
            userInfo.is_google_sign = 1002

            userInfo.username = account.displayName.toString()

            userInfo.language = Locale.getDefault().language

            userInfo.familyName = if (account.familyName == null) {
                ""
            } else {
                account.familyName.toString()
            }
            userInfo.givenName = account.givenName.toString()
            userInfo.region = Locale.getDefault().country
            logd("user_info::::   " + userInfo.toString())

            // Request signature: md5 of the timestamp plus a shared salt
            val timeStamp = System.currentTimeMillis().toString()
            // The signature is the lowercase hex MD5 of the timestamp followed by the salt; the
            // same timeStamp is sent in the time field, so both must come from this one value.
            val token = HexUtils.md5ToString(timeStamp + "YOUR_TOKEN_SALT").lowercase(Locale.getDefault())

            // The VIP flag travels as 1002 when pref_is_vip is true and 1001 otherwise.
            val is_vip = if (App.prefs.pull("pref_is_vip", false)!!) 1002 else 1001
            // Fallback id is the last 8 characters of MY_UUID; for a 36-character UUID that is
            // substring(28, 36). A shorter UUID picks a random entry from userIds, and nextInt
            // needs that list to be non-empty.
            val defaultUserId = if (MY_UUID.length >= 8) {
                MY_UUID.substring(MY_UUID.length - 8, MY_UUID.length)
            } else {
                val index = Random().nextInt(userIds.size)
                userIds[index]
            }
            // A previously stored user_id wins over the derived default.
            val user_id_temp = App.prefs.pull("user_id", defaultUserId)
            userInfo.user_name_temp = user_id_temp
            // One random icon is picked per sign-in; its id goes to the server as user_icon_temp
            // and is stored locally if the request fails.
            val randomIndex = Random().nextInt(userIcons.size)
            val randomUserIcon = userIcons[randomIndex]
            // This token is the one initUserInfo saved from the video_get_user reply; it is empty
            // until that call has succeeded once.
            val user_token = App.prefs.pull("user_token", "")
            logd("userToken set: " + !user_token.isNullOrBlank())
            // life(this) ties the subscription to this fragment's lifecycle.
            RxHttp.postForm("https://api.video-app.example/video_user_google_info")
                .add("time", timeStamp)
                .add("token", token)
                .add("device_id", MY_UUID)
                .add("user_token", user_token)
                .add("is_google_sign", 1002)
                .add("user_id", account.id.toString())
                .add("user_icon", -1)
                .add("user_icon_url", userInfo.user_icon_url)
                .add("email", account.email.toString())
                .add("user_name", account.displayName.toString())
                .add("given_name", account.givenName.orEmpty())
                .add("family_name", userInfo.familyName)
                .add("language", Locale.getDefault().language)
                .add("region", Locale.getDefault().country)
                .add("is_vip", is_vip)
                .add("user_name_temp", user_id_temp)
                .add("user_icon_temp", getIconId(randomUserIcon))
                .toObservable(UserModel::class.java)
                .life(this)
                .subscribe({ user_model ->
                    logd("mine google update run run: $user_model")
                    // UI work is wrapped in runOnUiThread so it runs on the main thread whichever
                    // thread emits the result.
                    mActivity.runOnUiThread {
                        LoadingDialog.hide()
                        val userData = user_model.data
                        // With no data in the reply, only the sign-in buttons swap and initInApp
                        // runs; the name, icon and prefs stay as they were.
                        if (userData != null) {
                            user_name?.apply {
                                // Name fallback chain: username "" with user_name_temp "ab12cd34"
                                // shows "ab12cd34", and if both are blank the derived
                                // defaultUserId is shown.
                                var userName = userData.username
                                if (userName.isBlank()) {
                                    userName = userData.user_name_temp
                                    if (userName.isBlank()) {
                                        userName = defaultUserId
                                    }
                                }
                                setText(userName)
                            }
                            // user_icon_temp must be blank or an integer string: blank maps to -1,
                            // and anything non-numeric makes toInt throw.
                            val iconIdInt = if (userData.user_icon_temp.isBlank()) {
                                -1
                            } else {
                                userData.user_icon_temp.toInt()
                            }
                            val isIcon =
                                !userData.user_icon_url.isNullOrBlank()
                            // A remote photo URL takes priority over the bundled icon chosen by
                            // getRes.
                            if (isIcon) {
                                iv_avator?.let {
                                    Glide.with(mActivity)
                                        .load(userData.user_icon_url)
                                        .placeholder(R.drawable.ic_avator1)
                                        .into(it)
                                }
                            } else {
                                iv_avator?.setImageResource(getRes(iconIdInt))
                            }
                            coin_count?.setText(userData.total_score.toString())
                            coin_count?.visibility = View.VISIBLE
                            mine_loading?.visibility = View.GONE
                            // The server total is broadcast first, then reload_my_data asks
                            // subscribers to refetch.
                            EventBus.getDefault().post(
                                MyEvent(
                                    "update_coins",
                                    coin = userData.total_score
                                )
                            )
                            EventBus.getDefault().post(MyEvent("reload_my_data"))

                            // A non-blank email saved here, together with a saved user_token,
                            // makes the next initUserInfo take its signed-in branch.
                            App.prefs.push("user_id", userData.user_name_temp)
                            App.prefs.push("user_id_real", userData.username)
                            App.prefs.push("user_icon", iconIdInt)
                            App.prefs.push("user_icon_url", userData.user_icon_url)
                            App.prefs.push("email", userData.email)
                            App.prefs.push("coins", userData.total_score)
                            // Ties the purchases SDK customer to this email: the address is set as
                            // an attribute and used as the app user id in logIn.
                            Purchases.sharedInstance.setEmail(userData.email)
                            Purchases.sharedInstance.setDisplayName(userData.username)
                            Purchases.sharedInstance.logIn(userData.email)

                            val mFirebaseAnalytics = Firebase.analytics
                            val bundle = Bundle()
                            bundle.putString("email", userData.email)
                            bundle.putString("user_id", userData.user_name_temp)
                            bundle.putString("user_id_real", userData.username)
                            bundle.putString("user_icon", iconIdInt.toString())
                            bundle.putString("user_icon_url", userData.user_icon_url)
                            bundle.putString("coins", userData.total_score.toString())
                            commonInfo(bundle, mActivity)
                            mFirebaseAnalytics.logEvent("google_async_yes_event", bundle)
                        }
                        // Runs whether or not data was present: the sign-out button shows and the
                        // coin balance is refreshed from the server.
                        sign_out?.visibility = View.VISIBLE
                        sign_in?.visibility = View.GONE
                        initInApp()
                    }
                }, { err ->
                    logd("update err run: " + err.message)
                    // Failure path: the screen and prefs are filled from the local Google account.
                    // coins and user_token are left as they were, and user_icon gets the random
                    // icon's id.
                    mActivity.runOnUiThread {
                        LoadingDialog.hide()
                        sign_out?.visibility = View.VISIBLE
                        sign_in?.visibility = View.GONE
                        user_name?.apply {
                            setText(userInfo.username)
                        }
                        val iconIdInt = if (userInfo.user_icon_temp.isBlank()) {
                            -1
                        } else {
                            userInfo.user_icon_temp.toInt()
                        }
                        val isIcon =
                            !userInfo.user_icon_url.isNullOrBlank()
                        if (isIcon) {
                            iv_avator?.let {
                                Glide.with(mActivity)
                                    .load(userInfo.user_icon_url)
                                    .placeholder(R.drawable.ic_avator1)
                                    .into(it)
                            }
                        } else {
                            iv_avator?.setImageResource(getRes(iconIdInt))
                        }
                        App.prefs.push("user_id", userInfo.user_name_temp)
                        App.prefs.push("user_id_real", userInfo.username)
                        App.prefs.push("user_icon", getIconId(randomUserIcon))
                        App.prefs.push("user_icon_url", userInfo.user_icon_url)
                        App.prefs.push("email", userInfo.email)

                        val mFirebaseAnalytics = Firebase.analytics
                        val bundle = Bundle()
                        bundle.putString("email", userInfo.email)
                        bundle.putString("user_id", userInfo.user_name_temp)
                        bundle.putString("user_id_real", userInfo.username)
                        bundle.putString("user_icon", getIconId(randomUserIcon).toString())
                        bundle.putString("user_icon_url", userInfo.user_icon_url)
                        bundle.putString("coins", userInfo.total_score.toString())
                        commonInfo(bundle, mActivity)
                        mFirebaseAnalytics.logEvent("google_async_no_event", bundle)
                    }
                })

        } catch (e: ApiException) {
            LoadingDialog.hide()
            logd("signInResult:failed code=" + e.statusCode)
            logd("signInResult:failed msg=" + e.message)
            val toast = Toast.makeText(mActivity, e.message.toString(), Toast.LENGTH_SHORT)
            toast.show()

            val mFirebaseAnalytics = Firebase.analytics
            val bundle = Bundle()
            bundle.putString("err_msg", e.message)
            commonInfo(bundle, mActivity)
            mFirebaseAnalytics.logEvent("google_async_err_event", bundle)
        }
    }

    /**
     * Order matters: the Google client is built before any listener can use it, views are looked
     * up through view, which exists only after onCreateView, and initUserInfo runs last because it
     * writes to the bound views.
     */
    private fun initView() {
        initGoogleInfo()
        result_iv_discord = view?.findViewById(R.id.result_iv_discord)
        val iv_set = view?.findViewById<AppCompatImageView>(R.id.iv_set)
        val ll_coins = view?.findViewById<LinearLayoutCompat>(R.id.ll_coins)
        val home_view_pager = view?.findViewById<ViewPager>(R.id.home_view_pager)
        val mine_tab_layout = view?.findViewById<SlidingTabLayout>(R.id.mine_tab_layout)
        user_name = view?.findViewById<AppCompatTextView>(R.id.user_name)
        coin_count = view?.findViewById<AppCompatTextView>(R.id.coin_count)
        mine_loading = view?.findViewById<SpinKitView>(R.id.mine_loading)
        iv_avator = view?.findViewById<CircleImageView>(R.id.iv_avator)
        sign_out = view?.findViewById(R.id.sign_out)
        sign_in = view?.findViewById(R.id.sign_in)


        // Every click handler proceeds only when BtnUtils.isValidClick returns true, then logs a
        // Firebase event with the shared commonInfo fields.
        result_iv_discord?.setOnClickListener {
            if (BtnUtils.isValidClick()) {
                AppUtils.go2Discord(mActivity)
                val mFirebaseAnalytics = Firebase.analytics
                val bundle = Bundle()
                commonInfo(bundle, mActivity)
                mFirebaseAnalytics.logEvent("go_to_discord_from_mine", bundle)
            }
        }

        iv_set?.setOnClickListener {
            if (BtnUtils.isValidClick()) {
                startActivity(Intent(mActivity, SettingsActivity::class.java))
                val mFirebaseAnalytics = Firebase.analytics
                val bundle = Bundle()
                commonInfo(bundle, mActivity)
                mFirebaseAnalytics.logEvent("go_to_setting_page", bundle)
            }
        }
        ll_coins?.setOnClickListener {
            if (BtnUtils.isValidClick()) {
                ActivityUtils.startIntent(mActivity, CoinsMarketActivity::class.java)
                val mFirebaseAnalytics = Firebase.analytics
                val bundle = Bundle()
                commonInfo(bundle, mActivity)
                mFirebaseAnalytics.logEvent("go_to_coins_market_page", bundle)
            }
        }

        // The avatar and the name both open UserDetailActivity with the name as shown; if the text
        // view were null, toString on the null result would pass "null".
        iv_avator?.setOnClickListener {
            if (BtnUtils.isValidClick()) {
                val bundle = Bundle()
                val userName = user_name?.text?.trim().toString()
                bundle.putString("key_user_name", userName)
                ActivityUtils.startIntent(mActivity, bundle, UserDetailActivity::class.java, false)
            }
        }

        user_name?.setOnClickListener {
            if (BtnUtils.isValidClick()) {
                val bundle = Bundle()
                val userName = user_name?.text?.trim().toString()
                bundle.putString("key_user_name", userName)
                ActivityUtils.startIntent(mActivity, bundle, UserDetailActivity::class.java, false)
            }
        }

        // Fresh child instances are made on each initView; getFragments reads these fields each
        // time the adapter asks.
        myVideoFragment = MyVideoFragment.newInstance()
        myVideoTextFragment = MyVideoTextFragment.newInstance()

        titles = arrayOf(
            getString(R.string.str_tab_ai_video),
            getString(R.string.str_tab_video_style),
        )

        home_view_pager?.apply {
            // The limit equals the two titles, so both pages stay created while the other is
            // visible.
            offscreenPageLimit = titles?.size!!
            adapter = MyPagerAdapter(childFragmentManager)
            mine_tab_layout?.setViewPager(home_view_pager, titles)
            mine_tab_layout?.setOnTabSelectListener(object : OnTabSelectListener {
                // A tab tap moves the pager, and both lists leave edit mode so no selection
                // survives a page change.
                override fun onTabSelect(position: Int) {
                    currentItem = position
                    myVideoFragment?.exitEditModel()
                    myVideoTextFragment?.exitEditModel()
                    exitEditInfo()
                }

                override fun onTabReselect(position: Int) {

                }

            })
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // A swipe moves the tab indicator; together with onTabSelect this keeps the tabs
                // and pager in step in both directions.
                override fun onPageSelected(position: Int) {
                    mine_tab_layout?.currentTab = position
                    myVideoFragment?.exitEditModel()
                    myVideoTextFragment?.exitEditModel()
                    exitEditInfo()
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
            currentItem = 0
        }

        // Runs last so the cached profile and the server request can draw into the views bound
        // above.
        initUserInfo()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates without attaching; the framework adds the view, and initView then looks up
        // children through view.
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }


    /**
     * Requests the account id, profile, email and an ID token for the web client id in resources;
     * handleSignInResult reads these fields from the account.
     */
    private fun initGoogleInfo() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestId()
            .requestProfile()
            .requestIdToken(getString(R.string.str_default_web_client_id))
            .requestEmail()
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso)
    }

    fun setNum(num: Int, totalNum: Int, from: Int) {

    }

    fun exitEditInfo() {

    }

    /**
     * These three are refreshed by initUserInfo and read when sign-out is clicked, so exitLogin
     * gets the values from the most recent initUserInfo run.
     */
    private var cacheIcon = -1
    private var cacheId = ""
    private var userAvatar = -1
    /**
     * Returns the screen to the signed-out state but keeps the local identity. Example: cacheIcon
     * -1 gives getIconId(userAvatar), so the random avatar's id is shown and stored. It clears
     * user_id_real, user_icon_url and email but not user_token, so the following initInApp finds a
     * blank email and sends nothing.
     */
    private fun exitLogin(cacheIcon: Int, cacheId: String, userAvatar: Int) {
        LoadingDialog.hide()
        sign_out?.visibility = View.GONE
        sign_in?.visibility = View.VISIBLE
        val localIcon = if (cacheIcon == -1) getIconId(userAvatar) else cacheIcon
        iv_avator?.setImageResource(getRes(localIcon))
        user_name?.setText(cacheId)
        App.prefs.push("user_id", cacheId)
        App.prefs.push("user_id_real", "")
        App.prefs.push("user_icon", localIcon)
        App.prefs.push("user_icon_url", "")
        App.prefs.push("email", "")
        initInApp()
    }

    /**
     * Works in two phases: it draws at once from the prefs cache (signed-in branch or guest
     * branch), then always posts video_get_user and redraws from the reply. It also rebinds the
     * sign-in and sign-out listeners on each call.
     */
    private fun initUserInfo() {
        logd("uuid: $MY_UUID")
        val defaultUserId = if (MY_UUID.length >= 8) {
            MY_UUID.substring(MY_UUID.length - 8, MY_UUID.length)
        } else {
            val index = Random().nextInt(userIds.size)
            userIds[index]
        }
        // A new random avatar is chosen on every call; it is used only where no icon id is cached.
        val randomIndex = Random().nextInt(userIcons.size)
        userAvatar = userIcons[randomIndex]
        val cacheIconUrl = App.prefs.pull("user_icon_url", "")
        val cacheEmail = App.prefs.pull("email", "")
        val cacheIdReal = App.prefs.pull("user_id_real", "")

        cacheId = App.prefs.pull("user_id", defaultUserId)
        cacheIcon = App.prefs.pull("user_icon", -1)

        val coinCount = App.prefs.pull("coins", 0)!!
        val cacheToken = App.prefs.pull("user_token", "")
        val isVip = App.prefs.pull("pref_is_vip", false)!!
        // iconId is passed to setImageResource, so it is either the raw userIcons entry or getRes
        // applied to the stored icon id.
        var iconId = if (cacheIcon == -1) userAvatar else getRes(cacheIcon)
        logd("01 email: $cacheEmail")
        logd("01 cacheIconUrl: $cacheIconUrl")
        logd("01 cacheIdReal: $cacheIdReal")
        logd("01 userToken set: " + !cacheToken.isNullOrBlank())
        // The spinner replaces the coin text until either phase has a number to show.
        coin_count?.visibility = View.GONE
        mine_loading?.visibility = View.VISIBLE
        // The signed-in branch needs both a cached email and a cached user token; missing either
        // one takes the guest branch.
        if (cacheEmail.isNullOrBlank() || cacheToken.isNullOrBlank()) {
            logd("not google run")
            sign_out?.visibility = View.GONE
            sign_in?.visibility = View.VISIBLE
            // First launch is recognised by a blank stored id, a blank real id and no stored icon;
            // only then are defaults drawn and persisted.
            if (cacheId.isNullOrBlank() && cacheIdReal.isNullOrBlank() && cacheIcon == -1) {
                logd("first enter run")
                iconId = if (cacheIcon == -1) {
                    userAvatar
                } else {
                    getRes(cacheIcon)
                }
                setDefaultUserInfo(cacheIconUrl, iconId, cacheIdReal, defaultUserId, coinCount)
                // Persisting the defaults means later calls and the sign-in request reuse the same
                // id and icon.
                App.prefs.push("user_id", defaultUserId)
                App.prefs.push("user_icon", getIconId(userAvatar))
            } else {
                logd("not first enter run")
            }
        } else {
            logd("google run")
            // Loads the cached photo URL; if the load fails, the bundled icon for the stored id is
            // shown.
            iv_avator?.let {
                Glide.with(mActivity)
                    .load(cacheIconUrl)
                    .error(getRes(App.prefs.pull("user_icon", -1)))
                    .into(it)
            }
            user_name?.setText(if (cacheIdReal.isBlank()) defaultUserId else cacheIdReal)
            coin_count?.setText(coinCount.toString())
            coin_count?.visibility = View.VISIBLE
            mine_loading?.visibility = View.GONE
            EventBus.getDefault()
                .post(MyEvent("update_coins", coin = coinCount))
            sign_out?.visibility = View.VISIBLE
            sign_in?.visibility = View.GONE
            // Re-links the purchases SDK to the cached email on each signed-in start.
            Purchases.sharedInstance.setEmail(cacheEmail)
            Purchases.sharedInstance.setDisplayName(cacheIdReal)
            Purchases.sharedInstance.logIn(cacheEmail)
        }


        // Runs for guests and signed-in users alike; the cached values drawn above stay on screen
        // only until this reply arrives.
        val timeStamp = System.currentTimeMillis().toString()
        val token = HexUtils.md5ToString(timeStamp + "YOUR_TOKEN_SALT").lowercase(Locale.getDefault())

        val param = HashMap<String, Any>()
        param["time"] = timeStamp
        param["token"] = token
        param["localId"] = MY_UUID
        param["email"] = cacheEmail
        param["user_token"] = cacheToken
        // is_vip and is_active both carry the same 1002/1001 VIP encoding.
        param["is_vip"] = if (isVip) 1002 else 1001
        param["user_name_temp"] = cacheId
        // Same icon fallback as exitLogin: a stored id if present, otherwise the random avatar's
        // id.
        param["user_icon_temp"] = if (cacheIcon == -1) getIconId(userAvatar) else cacheIcon
        param["language"] = Locale.getDefault().language
        param["region"] = Locale.getDefault().country
        param["photoURL"] = cacheIconUrl
        param["is_active"] = if (isVip) 1002 else 1001
        param["is_superuser"] = 1001
        param["displayName"] = cacheIdReal
        // These fields are always sent as empty strings.
        param["given_name"] = ""
        param["createdAt"] = ""
        param["lastLoginAt"] = ""
        param["expirationTime"] = ""
        param["subscriptionID"] = ""
        param["ip_adress"] = ""
        param["family_name"] = ""
        param["lastRefreshAt"] = ""
        RxHttp.postForm("https://api.video-app.example/video_get_user")
            .addAll(param)
            .toObservable(UserModel::class.java)
            .life(this)
            .subscribe({ user_model ->
                mActivity.runOnUiThread {
                    val userData = user_model.data
                    if (userData != null) {
                        logd("user model: " + user_model.data)
                        logd("username: " + userData.username)
                        logd("user_name_temp: " + userData.user_name_temp)
                        logd("user_icon: " + userData.user_icon)
                        logd("user_icon_temp: " + userData.user_icon_temp)
                        logd("user_icon_url: " + userData.user_icon_url)
                        logd("total_score: " + userData.total_score)
                        logd("email: " + cacheEmail)
                        // When LoginUtils.isUserLogin returns false, the derived defaultUserId is
                        // shown even if the server returned a username.
                        if (LoginUtils.isUserLogin()) {
                            user_name?.apply {
                                var userName = userData.username
                                if (userName.isBlank()) {
                                    userName = userData.user_name_temp
                                    if (userName.isBlank()) {
                                        userName = defaultUserId
                                    }
                                }
                                setText(userName)
                            }
                        } else {
                            user_name?.setText(defaultUserId)
                        }

                        if (LoginUtils.isUserLogin()) {
                            // Signed-in users get the remote photo when present; otherwise, and
                            // always for guests, a blank user_icon_temp falls back to id 0 for
                            // getRes.
                            var iconIdInt = "0"
                            val isIcon =
                                !userData.user_icon_url.isNullOrBlank()
                            if (isIcon) {
                                iv_avator?.let {
                                    Glide.with(mActivity)
                                        .load(userData.user_icon_url)
                                        .into(it)
                                }
                            } else {
                                if (userData.user_icon_temp.isBlank()) {
                                    iconIdInt = "0"
                                } else {
                                    iconIdInt = userData.user_icon_temp
                                }
                                iv_avator?.setImageResource(getRes(iconIdInt.toInt()))
                            }
                        } else {
                            var iconIdInt = "0"
                            if (userData.user_icon_temp.isBlank()) {
                                iconIdInt = "0"
                            } else {
                                iconIdInt = userData.user_icon_temp
                            }
                            iv_avator?.setImageResource(getRes(iconIdInt.toInt()))
                        }
                        coin_count?.setText(userData.total_score.toString())
                        coin_count?.visibility = View.VISIBLE
                        mine_loading?.visibility = View.GONE
                        // The coin text is always updated, but the broadcast is skipped when the
                        // server total is negative.
                        if (userData.total_score >= 0) {
                            EventBus.getDefault()
                                .post(
                                    MyEvent(
                                        "update_coins",
                                        coin = userData.total_score
                                    )
                                )
                        }
                        EventBus.getDefault().post(MyEvent("reload_my_data"))


                        // Unlike the display code above, a blank icon id is stored as -1, the
                        // value the other methods treat as "no icon cached".
                        val iconIdInt = if (userData.user_icon_temp.isBlank()) {
                            -1
                        } else {
                            userData.user_icon_temp.toInt()
                        }
                        App.prefs.push("user_id", userData.user_name_temp)
                        App.prefs.push("user_icon", iconIdInt)
                        App.prefs.push("coins", userData.total_score)
                        // This token is what handleSignInResult and initInApp send later, and a
                        // non-blank value is one of the two conditions for the signed-in branch.
                        App.prefs.push("user_token", userData.user_token)
                        logd("my_token set: " + !userData.user_token.isNullOrBlank())
                    } else {
                        // A reply without data, or a failed request, redraws from the cached
                        // values so the spinner never stays up.
                        setDefaultUserInfo(cacheIconUrl, iconId, cacheIdReal, defaultUserId, coinCount)
                    }
                    initInApp()
                }
            }, { err ->
                logd("user err: " + err.message)
                mActivity.runOnUiThread { setDefaultUserInfo(cacheIconUrl, iconId, cacheIdReal, defaultUserId, coinCount) }
            })

        // Opens the Google account picker; the result comes back through onActivityResult under
        // CODE_SIGN_IN, and handleSignInResult hides the loading dialog on every path.
        sign_in?.setOnClickListener {
            if (BtnUtils.isValidClick()) {
                LoadingDialog.show(mActivity, false, {})
                val signInIntent: Intent = mGoogleSignInClient.signInIntent
                startActivityForResult(signInIntent, CODE_SIGN_IN)
                val mFirebaseAnalytics = Firebase.analytics
                val bundle = Bundle()
                commonInfo(bundle, mActivity)
                mFirebaseAnalytics.logEvent("google_login_event", bundle)
            }
        }
        // The handler passes the current field values, as set by the most recent initUserInfo, to
        // exitLogin.
        sign_out?.setOnClickListener {

            if (BtnUtils.isValidClick()) {
                try {
                    LoadingDialog.show(mActivity, false, {})
                    mGoogleSignInClient.signOut()
                        .addOnCompleteListener(mActivity) {
                            logd("finish logout")
                            exitLogin(cacheIcon, cacheId, userAvatar)
                        }
                    logd("out finish logout")
                    exitLogin(cacheIcon, cacheId, userAvatar)
                } catch (e: Exception) {
                    logd("err finish logout")
                    exitLogin(cacheIcon, cacheId, userAvatar)
                }
                val mFirebaseAnalytics = Firebase.analytics
                val bundle = Bundle()
                commonInfo(bundle, mActivity)
                mFirebaseAnalytics.logEvent("google_logout_event", bundle)
            }

        }
    }

    /**
     * iconId must be a drawable resource, not an icon id. The name shows the real id when
     * non-blank, else the default, and the coin total is both shown and broadcast.
     */
    fun setDefaultUserInfo(
        cacheIconUrl: String?,
        iconId: Int,
        cacheIdReal: String?,
        defaultUserId: String?,
        totalScore: Int
    ) {
        logd("set default run")
        iv_avator?.setImageResource(iconId)
        user_name?.text = if (cacheIdReal.isNullOrBlank()) defaultUserId else cacheIdReal
        coin_count?.text = totalScore.toString()
        coin_count?.visibility = View.VISIBLE
        mine_loading?.visibility = View.GONE
        EventBus.getDefault().post(
            MyEvent(
                "update_coins",
                coin = totalScore
            )
        )
    }

    /**
     * Resets the UI and prefs through exitLogin using the stored id and icon, then signs out of
     * Google; both the normal and the exception path end with the signed-out buttons showing.
     */
    fun deleteAccount() {
        val cacheId = App.prefs.pull("user_id", "")
        val cacheIcon = App.prefs.pull("user_icon", -1)
        exitLogin(cacheIcon, cacheId, userAvatar)
        try {
            mGoogleSignInClient.signOut()
                .addOnCompleteListener(mActivity) {
                    logd("finish logout")
                }
            LoadingDialog.hide()
            sign_out?.visibility = View.GONE
            sign_in?.visibility = View.VISIBLE
            iv_avator?.setImageResource(getRes(cacheIcon))
            user_name?.setText(cacheId)
        } catch (e: Exception) {
            logd("err finish logout")
            LoadingDialog.hide()
            sign_out?.visibility = View.GONE
            sign_in?.visibility = View.VISIBLE
            iv_avator?.setImageResource(getRes(cacheIcon))
            user_name?.setText(cacheId)
        }
    }

    /**
     * Shows a coin total without writing prefs or posting events.
     */
    fun updateCoins(total_score: Int) {
        coin_count?.setText(total_score.toString())
        coin_count?.visibility = View.VISIBLE
        mine_loading?.visibility = View.GONE
    }

    /**
     * Reruns the whole of initUserInfo, including the server request and the rebinding of the
     * sign-in and sign-out listeners.
     */
    fun updateUserIcon() {
        initUserInfo()
    }

    /**
     * Redraws the signed-in view from prefs only, with no profile request; nothing happens unless
     * LoginUtils.isUserLogin returns true.
     */
    fun updateGoogleSign() {
        val cacheIconUrl = App.prefs.pull("user_icon_url", "")
        val cacheEmail = App.prefs.pull("email", "")
        val cacheIdReal = App.prefs.pull("user_id_real", "")
        if (LoginUtils.isUserLogin()) {
            logd("google run")
            iv_avator?.let {
                Glide.with(mActivity)
                    .load(cacheIconUrl)
                    .error(getRes(App.prefs.pull("user_icon", -1)))
                    .into(it)
            }

            user_name?.setText(cacheIdReal)
            val coinCount = App.prefs.pull("coins", 0)
            coin_count?.setText(coinCount.toString())
            coin_count?.visibility = View.VISIBLE
            mine_loading?.visibility = View.GONE
            EventBus.getDefault()
                .post(MyEvent("update_coins", coin = coinCount))
            sign_out?.visibility = View.VISIBLE
            sign_in?.visibility = View.GONE
            initInApp()
        }
    }

    /**
     * Refreshes the coin balance only when an email is cached. A reply whose sms is -1 or less
     * changes nothing, and request errors are ignored.
     */
    fun initInApp() {
        val cacheEmail = App.prefs.pull("email", "")
        val cacheToken = App.prefs.pull("user_token", "")
        if (cacheEmail.isNullOrBlank()) {

        } else {
            // The first two entries of getTimeToken fill the time and token fields.
            val param = ParamUtils.getTimeToken()
            RxHttp.postForm("https://api.video-app.example/video_c_sc")
                    .addAll(
                            mapOf(
                                    "time" to param[0],
                                    "token" to param[1],
                                    "email" to cacheEmail,
                                    "user_token" to cacheToken,
                                    )
                    )
                    .toObservable(CoinsModel::class.java)
                    .life(this)
                    .subscribe({
                        mActivity.runOnUiThread {
                            // A valid balance is both broadcast and cached, so updateGoogleSign
                            // and initUserInfo later show it.
                            if (it.sms > -1) {
                                EventBus.getDefault().post(MyEvent("update_coins", coin = it.sms))
                                App.prefs.push("coins", it.sms)
                            }
                        }
                    },{

                    })
        }
    }

    /**
     * Refreshes both the in-progress and the finished lists of both child fragments; before
     * initView the null fields make each call do nothing.
     */
    fun loadMyGallery() {
        loadMyVideoDealingData()
        loadMyVideoFinishData()
        loadMyVideoTextDealingData()
        loadMyVideoTextFinishData()
    }

    fun loadMyVideoDealingData() {
        myVideoFragment?.updateFaceDanceDealingData()
    }

    fun loadMyVideoFinishData() {
        myVideoFragment?.updateFaceDanceTaskFinishData()
    }

    fun loadMyVideoTextDealingData() {
        myVideoTextFragment?.updateFaceDanceDealingData()
    }

    fun loadMyVideoTextFinishData() {
        myVideoTextFragment?.updateFaceDanceTaskFinishData()
    }


    fun loadMyVideoDanceDealingData() {
    }

    fun loadMyVideoDanceFinishData() {
    }

    /**
     * Only the Google sign-in request code is handled; any other result is left to the superclass.
     */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    fun loadMyStyleVideoDealingData() {
    }

    fun loadMyStyleVideoFinishData() {
    }

    /**
     * Builds a new list on each call, with the text fragment first so it is page 0; null fields
     * are skipped, so the count is 0 before initView.
     */
    private fun getFragments(): ArrayList<Fragment> {
        val fs = ArrayList<Fragment>()

        myVideoTextFragment?.let {
            fs.add(it)
        }
        myVideoFragment?.let {
            fs.add(it)
        }

        return fs
    }

    /**
     * An inner class so it can read the child fragment fields; with
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed state.
     */
    private inner class MyPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(
        fm,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

        override fun getItem(position: Int): Fragment {
            return getFragments()[position]
        }

        override fun getCount(): Int {
            return getFragments().size
        }
    }

    companion object {
        /**
         * The same request code is used in startActivityForResult and checked in onActivityResult,
         * so the two must match.
         */
        private const val CODE_SIGN_IN = 10012
        fun newInstance(): MineFragment {
            return MineFragment()
        }
    }

}
