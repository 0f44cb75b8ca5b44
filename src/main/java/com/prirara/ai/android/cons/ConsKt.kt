/*
 * Holds process-wide settings, coin prices and device details, and wraps the app's server calls
 * for coins, posts, deletes and storage permissions. The mutable top-level vars are shared state
 * that other code can overwrite at run time, while the device values and preference-backed getters
 * feed both the header map and the analytics Bundle. Each coin call builds the same signed form
 * (millisecond time, lowercase MD5 token, device id, email, user token, type, amount) and posts it
 * with RxHttp tied to the activity's lifecycle. It then returns to the UI thread before touching
 * preferences, EventBus or the MyCallBack.
 */
package com.prirara.ai.android.cons

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.ScreenUtils
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.prirara.ai.android.app.App
import com.prirara.ai.android.dialog.LoadingDialog
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.inters.MyCallBack
import com.prirara.ai.android.models.CoinsModel
import com.prirara.ai.android.models.FavImageModel
import com.prirara.ai.android.models.UserModel
import com.prirara.ai.android.utils.HexUtils
import com.prirara.ai.android.utils.ParamUtils
import com.prirara.ai.android.utils.RxTransformer
import com.prirara.ai.video.android.R
import com.rxjava.rxlife.life
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import rxhttp.wrapper.param.RxHttp

/**
 * When true, the emulator header reports "1002" even if the utility check in allHeaders says
 * otherwise; commonInfo does not read this flag.
 */
var isEmulatorByCpu = false;
var isForce = false
var isNeedLoginServer = false;
var isOpenNsfw = false;
var isShowDevelopModel = false
var isShowDiscord = false;
var isShowVideo2anime = false;
/**
 * Twelve fixed strings, held in a mutable ArrayList so callers can read or change them in place.
 */
val userIds = arrayListOf("uh3456jc","nnjyuhv8","cdsweiuy","287duhcy","unhniy8d","xby67296","bhyu6duc","uyte78sk","cnht234g","cjhyd780","2bhuys53","chhjk532")
/**
 * Ten avatar drawables in order, matching the ten cases that getIconId and getRes translate.
 */
val userIcons = arrayListOf(R.drawable.ic_avator1,R.drawable.ic_avator2,R.drawable.ic_avator3,R.drawable.ic_avator4,R.drawable.ic_avator5,R.drawable.ic_avator6,R.drawable.ic_avator7,R.drawable.ic_avator8,R.drawable.ic_avator9,R.drawable.ic_avator10)

/**
 * Starts at -1, while the video discount flags below start at 1002; these are the same two values
 * the header flags use for false and true.
 */
var isShaperCoinDiscount=-1
var curCoinCount=20
var coinCount=15
var discountCoinCount=8

var freeCoinsCount=4
var coinsCount=6
var useCount=6
var hiresUseCount=5

var curVideoCoinCount=60
var discountVideoCoinCount=40
var isVideoCoinDiscount=1002

var curStyleVideoCoinCount=60
var discountStyleVideoCoinCount=30
var isStyleVideoCoinDiscount=1002

var delayTimes=6000

var useOld=true

/**
 * Both lists start empty and are shared mutable state; nothing in this file fills them.
 */
var nsfwList = arrayListOf<NsfwBean>()
var nsfwList18 = arrayListOf<NsfwBean>()

var isCheckGpu=1001

var reportCount=3
var lifetimeCoins=2000

var lifetimeShowSD=true
var lifetimeShowWidget=true
var lifetimeShowWidgetDiscount=true

/**
 * Evaluated once when this file's top-level properties are first initialized, so every header and
 * form in the process sends the same id.
 */
val MY_UUID = DeviceUtils.getUniqueDeviceId()
private var DEFAULT_PATH: String = Environment.getExternalStorageDirectory().absolutePath + File.separator + Environment.DIRECTORY_DOWNLOADS
private var DEFAULT_PATH_Q = Environment.DIRECTORY_DOWNLOADS
/**
 * Must stay below DEFAULT_PATH and DEFAULT_PATH_Q, because top-level properties initialize in
 * textual order and getDownloadPath reads both.
 */
val DOWNLOAD_DIR = getDownloadPath()
/**
 * Recomputed on every read, so a change to pref_is_vip shows up in the next header map or Bundle
 * without a restart.
 */
val userVip get() = if(App.prefs.pull("pref_is_vip",false)) "1002" else "-1"
val userSelfToken get() = App.prefs.pull("user_token", "")
/**
 * The cast assumes "coins" is stored as an Int; the coin calls below push it->sms into the same
 * key.
 */
val userCoins get() = (App.prefs.pull("coins", 0) as Int)
val deviceBrand = Build.BRAND
val deviceCpuAbi = Build.CPU_ABI
val deviceAndroidOSVersion = Build.VERSION.RELEASE
/**
 * A getter, so each access builds a fresh map from current preferences and device state. If any
 * lookup throws, the catch ends filling early and the map keeps only the keys already put.
 */
val allHeaders get() = java.util.HashMap<String, Any>().apply {
    try {
        put("common_pkg_name", App.appContext?.packageName.toString())
        put("common_is_user_vip", userVip)
        put("common_user_token", App.prefs.pull("user_token", ""))
        put("common_user_coins", userCoins.toString())
        put("common_user_email", App.prefs.pull("email", ""))
        // Height comes first, so a 1080-wide, 2400-tall screen reports "2400x1080".
        put("common_device_resolution", "${ScreenUtils.getAppScreenHeight()}x${ScreenUtils.getAppScreenWidth()}")
        put("common_app_version", AppUtils.getAppVersionName())
        put("common_device_brand", deviceBrand)
        put("common_device_cpu_abi", deviceCpuAbi)
        put("common_device_android_os_version", deviceAndroidOSVersion)
        put("common_sdk_version", DeviceUtils.getSDKVersionName())
        put("common_uuid", MY_UUID)
        put("common_device_name", DeviceUtils.getManufacturer())
        put("common_device_model", DeviceUtils.getModel())
        // Each boolean device check becomes "1002" when true and "-1" when false.
        put("common_is_device_root", if (DeviceUtils.isDeviceRooted()) "1002" else "-1")
        put("common_is_device_emulator", if (com.prirara.ai.android.utils.AppUtils.isEmulator() || isEmulatorByCpu) "1002" else "-1")
        put("common_is_device_tablet", if (DeviceUtils.isTablet()) "1002" else "-1")
        put("common_is_open_developer_setting", if (DeviceUtils.isDevelopmentSettingsEnabled()) "1002" else "-1")
    } catch (e: Exception) {

    }
}

/**
 * Get the default folder path
 * @return
 */
fun getDownloadPath(): String {
    // On newer releases, the relative path Download/AIVideo_Music is resolved through the
    // public-directory API; older ones concatenate the absolute external-storage path.
    return if (com.prirara.ai.android.utils.AppUtils.isAbove29()) {
        publicFileDirectory(DEFAULT_PATH_Q + File.separator + "AIVideo_Music")
    } else {
        val path = DEFAULT_PATH + File.separator + "AIVideo_Music"
        val file = File(path)
        // The folder is created on first use so later downloads can write into it directly.
        if (!file.exists()) {
            file.mkdirs()
        }
        path
    }
}

/**
 * Returns the absolute path of the public directory for relativePath, creating it when it does not
 * exist.
 */
private fun publicFileDirectory(relativePath: String): String {
    val dir = File(Environment.getExternalStoragePublicDirectory(relativePath).path)
    if (!dir.exists()) {
        dir.mkdirs()
    }
    return dir.absolutePath
}

/**
 * Writes the same device and user values as allHeaders into a Bundle, under keys without the
 * "common_" prefix, and returns what putString returns. Resolution and version come from the given
 * Activity here, and the emulator check ignores isEmulatorByCpu.
 */
fun commonInfo(bundle: Bundle, context: Activity) = bundle.run {
    putString("is_user_vip", userVip)
    putString("user_token", userSelfToken)
    putString("user_coins", userCoins.toString())
    putString("user_email", App.prefs.pull("email", ""))
    putString("device_resolution", com.prirara.ai.android.utils.AppUtils.getScreenResolution(context))
    putString("app_version", com.prirara.ai.android.utils.AppUtils.getAppVersionName(context))
    putString("device_brand", deviceBrand)
    putString("device_cpu_abi", deviceCpuAbi)
    putString("device_android_os_version", deviceAndroidOSVersion)
    putString("sdk_version", DeviceUtils.getSDKVersionName())
    putString("uuid", MY_UUID)
    putString("device_name", DeviceUtils.getManufacturer())
    putString("device_model", DeviceUtils.getModel())
    putString("is_device_root", if (DeviceUtils.isDeviceRooted()) "1002" else "-1")
    putString("is_device_emulator", if (DeviceUtils.isEmulator()) "1002" else "-1")
    putString("is_device_tablet", if (DeviceUtils.isTablet()) "1002" else "-1")
    putString("is_open_developer_setting", if (DeviceUtils.isDevelopmentSettingsEnabled()) "1002" else "-1")
}



/**
 * return the coins to the user
 */
fun giveBackCoins(activity: FragmentActivity,vipCoins:Int,normalCoins:Int,vipFlag:Int){
    // A vipFlag of 1002 picks vipCoins and any other value picks normalCoins; for example (10, 20,
    // 1002) sends 10 and (10, 20, 1001) sends 20.
    val coins=if (vipFlag==1002) vipCoins else normalCoins
    logd("giveBackCoins run:")
    val currentTimeMillis = System.currentTimeMillis().toString()
    // The token is the lowercase MD5 hex of the time string followed by a fixed suffix, so it
    // changes with every millisecond.
    val token =
        HexUtils.md5ToString("${currentTimeMillis}YOUR_SIGN_SALT").lowercase(Locale.getDefault())
    val userToken = App.prefs.pull("user_token", "") as String
    val userEmail = App.prefs.pull("email", "") as String
    val params = HashMap<String, Any>()
    params["time"] = currentTimeMillis
    params["token"] = token
    params["device_id"] = MY_UUID
    params["email"] = userEmail
    params["user_token"] = userToken
    // Type 1002 is sent by both give-back calls, and type 1001 by both cost calls; apart from the
    // amount, it is the only form field that differs among the four.
    params["type"] =  1002
    params["coins"] = coins
    RxHttp.postForm("https://api.app-server.example/video_g_sc")
        .addAll(params)
        .toObservable(CoinsModel::class.java)
        .life(activity)
        .subscribe({
            activity.runOnUiThread {
                logd("giveBackCoins update_score: ${it.sms}")
                // The server's balance in it->sms goes to EventBus listeners and then replaces the
                // stored "coins" value.
                EventBus.getDefault().post(MyEvent("update_coins", null, null, null, 0, 0, 0, it.sms))
                App.prefs.push("coins", it.sms)
            }
        }, io.reactivex.rxjava3.functions.Consumer<Throwable> {
            // Failures are only logged; the local balance stays unchanged and no caller is told.
            logd("giveBackCoins err: ${it.message}")
        })
}

/**
 * return the coins to the user
 */
fun giveBackCoinsBatch(activity: FragmentActivity,vipCoins:Int,normalCoins:Int,vipFlag:Int,consumer: MyCallBack){
    val coins=if (vipFlag==1002) vipCoins else normalCoins
    logd("giveBackCoinsBatch run:")
    val currentTimeMillis = System.currentTimeMillis().toString()
    val token =
        HexUtils.md5ToString("${currentTimeMillis}YOUR_SIGN_SALT").lowercase(Locale.getDefault())
    val userToken = App.prefs.pull("user_token", "") as String
    val userEmail = App.prefs.pull("email", "") as String
    val params = HashMap<String, Any>()
    params["time"] = currentTimeMillis
    params["token"] = token
    params["device_id"] = MY_UUID
    params["email"] = userEmail
    params["user_token"] = userToken
    params["type"] =  1002
    params["coins"] = coins
    RxHttp.postForm("https://api.app-server.example/video_g_sc")
        .addAll(params)
        .toObservable(CoinsModel::class.java)
        .life(activity)
        .subscribe({
            activity.runOnUiThread {
                // Unlike giveBackCoins, this passes the whole CoinsModel to the caller and leaves
                // the stored balance and EventBus untouched, so the caller must apply it->sms.
                consumer.accept(it)
            }
        }, io.reactivex.rxjava3.functions.Consumer<Throwable> {
            logd("giveBackCoinsBatch err: ${it.message}")
            activity.runOnUiThread {
                // On error the consumer receives null instead of a model.
                consumer.accept(null)
            }
        })
}

fun willCostCoins(activity: FragmentActivity,vipCoins:Int,normalCoins:Int,vipFlag:Int,callBack: MyCallBack){
    val coins=if (vipFlag==1002) vipCoins else normalCoins
    logd("common cost Coins run: ${vipCoins} + ${normalCoins} + ${vipFlag}")
    val currentTimeMillis = System.currentTimeMillis().toString()
    val token =
        HexUtils.md5ToString("${currentTimeMillis}YOUR_SIGN_SALT").lowercase(Locale.getDefault())
    val userToken = App.prefs.pull("user_token", "") as String
    val userEmail = App.prefs.pull("email", "") as String
    val params = HashMap<String, Any>()
    params["time"] = currentTimeMillis
    params["token"] = token
    params["device_id"] = MY_UUID
    params["email"] = userEmail
    params["user_token"] = userToken
    params["type"] =  1001
    params["coins"] = coins
    RxHttp.postForm("https://api.app-server.example/video_g_sc")
        .addAll(params)
        .toObservable(CoinsModel::class.java)
        .life(activity)
        .subscribe({
            activity.runOnUiThread {
                logd("will cost coins update_score: ${it.sms}")
                EventBus.getDefault().post(MyEvent("update_coins", null, null, null, 0, 0, 0, it.sms))
                App.prefs.push("coins", it.sms)
                // The callback gets true only after the new balance has been stored and broadcast;
                // it gets false on any error.
                callBack.accept(true)
            }
        }, io.reactivex.rxjava3.functions.Consumer<Throwable> {
            logd("will cost coins err: ${it.message}")
            activity.runOnUiThread {
                callBack.accept(false)
            }
        })
}

fun willCostCommonCoins(activity: FragmentActivity,vipCoins:Int,normalCoins:Int,vipFlag:Int,callBack: MyCallBack){
    val coins=if (vipFlag==1002) vipCoins else normalCoins
    logd("cost Coins run: ${vipCoins} + ${normalCoins} + ${vipFlag}")
    val currentTimeMillis = System.currentTimeMillis().toString()
    val token =
        HexUtils.md5ToString("${currentTimeMillis}YOUR_SIGN_SALT").lowercase(Locale.getDefault())
    val userEmail = App.prefs.pull("email", "") as String
    val userToken = App.prefs.pull("user_token", "") as String
    logd("willCostCommonCoins usertoken: ${userToken}")
    val params = HashMap<String, Any>()
    params["time"] = currentTimeMillis
    params["token"] = token
    params["device_id"] = MY_UUID
    params["email"] = userEmail
    params["user_token"] = userToken
    params["type"] =  1001
    params["coins"] = coins
    RxHttp.postForm("https://api.app-server.example/video_g_sc")
        .addAll(params)
        .toObservable(CoinsModel::class.java)
        .life(activity)
        .subscribe({
            activity.runOnUiThread {
                logd("willCostCommonCoins: ${it}")
                // The caller receives the raw CoinsModel, or null on error; the stored balance is
                // not updated here.
                callBack.accept(it)
            }
        }, io.reactivex.rxjava3.functions.Consumer<Throwable> {
            logd("willCostCommonCoins err: ${it.message}")
            activity.runOnUiThread {
                callBack.accept(null)
            }
        })
}



fun post2My(
    mActivity: FragmentActivity,
    prompt: String,
    model_type: String,
    resultVidUrl: String,
    resultImgUrl: String,
    tag: String,
    callBack: MyCallBack
) {
    val userToken = App.prefs.pull("user_token", "")
    val userId = App.prefs.pull("user_id_real", "")
    val userIconUrl = App.prefs.pull("user_icon_url", "")
    val userEmail = App.prefs.pull("email", "")
    // An immutable map, so all fields are fixed at call time. username comes from the user_id_real
    // preference, while user_id carries the device id.
    val params = mapOf(
        "denoise" to "",
        "seed" to "",
        "final_steps" to "",
        "engine_vip" to "",
        "engine_coins" to "",
        "time" to "",
        "token" to "",
        "device_id" to MY_UUID,
        "user_token" to userToken,
        "is_vip" to "",
        "username" to userId,
        "user_icon_temp" to "103",
        "language" to "en",
        "region" to "US",
        "user_icon_url" to userIconUrl,
        "email" to userEmail,
        "image_url" to resultImgUrl,
        "engine_name" to "",
        "model_type" to model_type,
        "style_type" to "",
        "weight" to "",
        "cat_tags" to tag,
        "video_url" to resultVidUrl,
        "opt_prompt" to "",
        "is_post" to "1001",
        "user_id" to MY_UUID,
        "image_promot" to prompt,
        "negative_prompt" to ""
    )
    RxHttp.postForm("https://api.app-server.example/video_oneusersquare_app")
        .addAll(
            params
        )
        .toObservable(FavImageModel::class.java)
        .life(mActivity)
        .subscribe({
            mActivity.runOnUiThread {
                logd("save my data yes: $it")
                // Success hands over the parsed FavImageModel; the error branch below hands over
                // null.
                callBack.accept(it)
            }
        }, {
            mActivity.runOnUiThread {
                logd("save my data err: ${it.message}")
                callBack.accept(null)
            }
        })
}

fun deleteMineImageServerUrl(activity: FragmentActivity, image_id: String,callBack:MyCallBack) {
    // The dialog is hidden on both outcomes before the callback runs, so it cannot stay open after
    // a response.
    LoadingDialog.show(activity, false, null)
    // getTimeToken supplies the time at index 0 and the token at index 1.
    val time = ParamUtils.getTimeToken()
    val params = mapOf(
        "time" to time[0],
        "token" to time[1],
        "image_id" to image_id
    )
    RxHttp.postForm("https://api.app-server.example/video_Del_Square_images_app")
        .addAll(
            params
        )
        .toObservable(UserModel::class.java)
        .life(activity)
        .subscribe({
            activity.runOnUiThread {
                LoadingDialog.hide()
                // Reports true for any response that parses as a UserModel; the body's contents
                // are not checked.
                callBack.accept(true)
            }
        }, {
            activity.runOnUiThread {
                LoadingDialog.hide()
                callBack.accept(false)
            }
        })
}

fun dealSDPermission(activity: FragmentActivity,callBack:MyCallBack,consumer: MyCallBack) {
    // From API 33 the three granular media permissions are requested; below that, only
    // READ_EXTERNAL_STORAGE is requested.
    if (com.prirara.ai.android.utils.AppUtils.isAbove33()) {
        XXPermissions.with(activity)
            .permission(
                Permission.READ_MEDIA_IMAGES,
                Permission.READ_MEDIA_VIDEO,
                Permission.READ_MEDIA_AUDIO
            )
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // A partial grant returns without invoking either callback.
                    if (!allGranted) {
                        return
                    }
                    callBack.accept(true)
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    // A permanent denial sends the denied permission list to consumer; an ordinary
                    // denial sends false to callBack, so the two callbacks receive different
                    // argument types.
                    if (doNotAskAgain) {

                        consumer.accept(permissions)
                    } else {
                        callBack.accept(false)
                    }
                }
            })
    } else {
        XXPermissions.with(activity)
            .permission(
                Permission.READ_EXTERNAL_STORAGE
            )
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (!allGranted) {
                        return
                    }
                    callBack.accept(true)
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        consumer.accept(permissions)
                    } else {
                        callBack.accept(false)
                    }
                }
            })
    }
}

/**
 * Runs callBack with true inside the Observable's subscribe body, then emits true and completes.
 * The caller gets true through onSuccess after RxTransformer.observable2Main is applied, and can
 * cancel through the returned Disposable.
 */
fun runAsync(
    callBack: MyCallBack,
    onSuccess: io.reactivex.functions.Consumer<Any>,
    onError: io.reactivex.functions.Consumer<Throwable>
): Disposable = Observable.create<Boolean> { emitter ->
    if (!emitter.isDisposed) {
        val res = true
        callBack.accept(res)
        emitter.onNext(res)
        emitter.onComplete()
    }
}.compose(RxTransformer.observable2Main())
    .subscribe(
    onSuccess,
    onError
)

/**
 * Maps avatar drawable 1 to 10 onto codes 101 to 110; any other id falls back to 110. For example,
 * ic_avator4 gives 104.
 */
fun getIconId(resId:Int):Int{
    return when(resId){
        R.drawable.ic_avator1->  101
        R.drawable.ic_avator2->  102
        R.drawable.ic_avator3->  103
        R.drawable.ic_avator4->  104
        R.drawable.ic_avator5->  105
        R.drawable.ic_avator6->  106
        R.drawable.ic_avator7->  107
        R.drawable.ic_avator8->  108
        R.drawable.ic_avator9->  109
        R.drawable.ic_avator10-> 110
        else -> 110
    }
}

/**
 * The inverse of getIconId, so getRes(getIconId(ic_avator3)) is ic_avator3. An unknown code such
 * as 999 falls back to ic_avator10.
 */
fun getRes(id: Int):Int{
    return when(id){
        101-> R.drawable.ic_avator1
        102-> R.drawable.ic_avator2
        103-> R.drawable.ic_avator3
        104-> R.drawable.ic_avator4
        105-> R.drawable.ic_avator5
        106-> R.drawable.ic_avator6
        107-> R.drawable.ic_avator7
        108-> R.drawable.ic_avator8
        109-> R.drawable.ic_avator9
        110-> R.drawable.ic_avator10
        else -> R.drawable.ic_avator10
    }
}

/**
 * Has an empty body, so every logd call in this file produces no output.
 */
fun logd(msg: String) {
}
