/*
 * Lets the user pick a local video, choose a style and a length, pay coins, and have a server turn
 * the video into a styled one, with Google sign-in when the server needs a login. onActivityResult
 * turns the picked Uri into selectPath and enables the bottom button. That button's click handler
 * checks and charges the coins; the charge then leads to handleResult, postVideo (trim and upload)
 * and doVid2VidFromUrl, which gets a task id and polls until the task ends. Success stores the
 * finished row and opens VideoResultActivity, and failures after the charge end in giveBackCoins
 * or in dealVideoFail, which refunds under its own rule.
 */
package com.prirara.ai.android.func.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.Jzvd
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.UriUtils
import com.fondesa.recyclerviewdivider.dividerBuilder
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.card.MaterialCardView
import com.prirara.ai.android.app.App
import com.prirara.ai.android.cons.dealSDPermission
import com.prirara.ai.android.cons.getIconId
import com.prirara.ai.android.cons.giveBackCoins
import com.prirara.ai.android.cons.isNeedLoginServer
import com.prirara.ai.android.cons.isVideoCoinDiscount
import com.prirara.ai.android.cons.logd
import com.prirara.ai.android.cons.MY_UUID
import com.prirara.ai.android.cons.post2My
import com.prirara.ai.android.cons.userIcons
import com.prirara.ai.android.cons.userIds
import com.prirara.ai.android.cons.willCostCoins
import com.prirara.ai.android.dialog.LoadingDialog
import com.prirara.ai.android.dialog.MyCostCoinDialog
import com.prirara.ai.android.dialog.NoticeLoadingDialog
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.func.home.MainActivity
import com.prirara.ai.android.func.home.StyleAdapter
import com.prirara.ai.android.func.inapp.CoinsMarketActivity
import com.prirara.ai.android.inters.MyCallBack
import com.prirara.ai.android.models.MyVideoModel
import com.prirara.ai.android.models.StyleItemModel
import com.prirara.ai.android.models.StyleModel
import com.prirara.ai.android.models.TaskModel
import com.prirara.ai.android.models.UserInfoModel
import com.prirara.ai.android.models.UserModel
import com.prirara.ai.android.utils.ActivityUtils
import com.prirara.ai.android.utils.BtnUtils
import com.prirara.ai.android.utils.retryOnNetworkError
import com.prirara.ai.android.utils.DaoUtils
import com.prirara.ai.android.utils.DataUtils
import com.prirara.ai.android.utils.DialogUtils
import com.prirara.ai.android.utils.GetFileUtils
import com.prirara.ai.android.utils.HexUtils
import com.prirara.ai.android.utils.LoginUtils
import com.prirara.ai.android.utils.NetUtils
import com.prirara.ai.android.utils.ParamUtils
import com.prirara.ai.android.utils.VideoUtils
import com.prirara.ai.android.views.MyJzvdStd
import com.prirara.ai.android.views.spinner.NiceSpinner
import com.prirara.ai.android.views.spinner.OnSpinnerItemSelectedListener
import com.prirara.ai.video.android.R
import com.rxjava.rxlife.life
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import rxhttp.wrapper.param.RxHttp

/**
 * Holds the chosen path, style, length and price as mutable fields that click handlers set and
 * later steps read, so the request and every refund use whatever values these fields hold when
 * they run.
 */
class VidTransferFragment : Fragment() {

    /**
     * Server id of the running task; it is blank from the start of doVid2VidFromUrl until the
     * first response sets it, and dealVideoFail and the cancel action both read it.
     */
    var curTaskId = ""
    /**
     * Set in onAttach; any use before attach throws because it is lateinit.
     */
    lateinit var mActivity: MainActivity
    private var ll_bottom: AppCompatTextView? = null
    private var vidLayout: MaterialCardView? = null
    private var iv_item_style: AppCompatImageView? = null
    private var ll: LinearLayoutCompat? = null
    private var ll_item: RelativeLayout? = null
    private var spinner_video_length: NiceSpinner? = null
    private var iv_input_close: AppCompatImageView? = null
    private var myJzvdStd: MyJzvdStd? = null
    private var sv: NestedScrollView? = null
    private var style_list: RecyclerView? = null
    private var tv_input_image: LinearLayoutCompat? = null
    private var styleAdapter: StyleAdapter? = null
    /**
     * Built by initGoogleInfo during initView; signIn needs it to exist.
     */
    lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Current task chain, disposed by the notice dialog's cancel action and reassigned on each
     * doVid2VidFromUrl call.
     */
    private var disposable: Disposable? = null
    /**
     * Absolute path of the picked video; empty means nothing is picked, which keeps the bottom
     * button disabled.
     */
    private var selectPath = ""
    var serverImgUrl=""
    /**
     * Value DataUtils returns for the chosen spinner row; it is sent as video_duration and, plus
     * one second, used as the trim length. It is 1 until the spinner fires.
     */
    var realVideoLength = 1
    /**
     * Coin price for the chosen length, 30 until a spinner row is picked; the dialog, the charge
     * and every refund read it, with twice this value passed as the second amount.
     */
    var willCost = 30
    /**
     * Style sent as model_type; it is null until the style list loads and again after the user
     * taps the selected style to unselect it.
     */
    var selectModel: StyleModel? =null

    /**
     * Binds views, wires the listeners, loads the style list and sets up the charge flow on the
     * bottom button; it runs from onViewCreated, so view is non-null and mActivity is already set.
     */
    private fun initView() {
        iv_item_style = view?.findViewById(R.id.iv_item_style)
        vidLayout = view?.findViewById(R.id.vid_layout)
        ll_bottom = view?.findViewById(R.id.ll_bottom)
        sv = view?.findViewById(R.id.sv)
        style_list = view?.findViewById(R.id.style_list)
        tv_input_image = view?.findViewById(R.id.tv_input_image)
        spinner_video_length = view?.findViewById(R.id.spinner_video_length)
        ll = view?.findViewById(R.id.ll)
        ll_item = view?.findViewById(R.id.ll_item)
        iv_input_close = view?.findViewById(R.id.iv_input_close)
        myJzvdStd = view?.findViewById(R.id.jz_video)
        // Tapping the preview area opens the picker; BtnUtils.isValidClick filters repeated taps
        // here and on the other buttons.
        ll_item?.setOnClickListener {
            if (BtnUtils.isValidClick()) {
                selectFromGallery()
            }
        }

        iv_input_close?.setOnClickListener {
            if (BtnUtils.isValidClick()) {
                clearInputInfo()
            }
        }
        ll_coins = view?.findViewById(R.id.ll_coins)
        tv_coin = view?.findViewById(R.id.tv_coin)
        // Shows the cached coin count; later changes arrive through updateCoins.
        val curCoins = App.prefs.pull("coins", 0)
        tv_coin?.text = curCoins.toString()
        ll_coins?.setOnClickListener {
            val intent = Intent(mActivity, CoinsMarketActivity::class.java)
            startActivity(intent)
        }

        spinner_video_length?.setOnSpinnerItemSelectedListener(object : OnSpinnerItemSelectedListener {
            override fun onItemSelected(parent: NiceSpinner?, view: View?, position: Int, id: Long) {
                val item = parent?.getItemAtPosition(position)
                logd("item: $item")
                // Both values come from the row position, so length and price stay in step with
                // the row order DataUtils maps.
                realVideoLength = DataUtils.getRealVideoLength(position)
                willCost = DataUtils.getWillCostVideo(position)
            }
        })

        // Lets the scroll view take focus before its children, so a touch can pull focus off any
        // text field.
        sv?.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        sv?.isFocusable = true
        sv?.isFocusableInTouchMode = true
        sv?.setOnTouchListener { v, event ->
            activity?.window?.decorView?.findFocus()?.clearFocus()
            KeyboardUtils.hideSoftInput(activity)
            // Returning false leaves the touch to the scroll view, so scrolling still works after
            // the keyboard is hidden.
            return@setOnTouchListener false
        }

        // Starts empty; rows arrive from the style JSON request below.
        styleAdapter = StyleAdapter(null)
        style_list?.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(
                mActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            styleAdapter?.setItemClickCallBack(object : StyleAdapter.ItemClickCallBack {
                override fun onItemClick(position: Int, item: StyleModel, selected: Boolean) {
                    logd("text: $item , pos: $position")
                    // Unselecting clears the choice, and doVid2VidFromUrl then sends the text
                    // "null" as model_type, because toString runs on a null type.
                    selectModel = if (selected) {
                        item
                    } else {
                        null
                    }
                }
            })
            (itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
            // Change animations are turned off on the line above, so a selection rebind redraws a
            // row in place without a cross-fade; the cast relies on RecyclerView's default
            // animator being present.
            adapter = styleAdapter
            //添加分割线
            mActivity.dividerBuilder()
                .color(Color.TRANSPARENT)
                .size(16, TypedValue.COMPLEX_UNIT_DIP)
                .showFirstDivider()
                .showLastDivider()
                .showSideDividers()
                .build()
                .addTo(this)
        }

        // Loads the style list once per view; life(this) ends the subscription with the fragment's
        // lifecycle. On error the list stays empty and selectModel stays null.
        RxHttp.get("https://images.media-host.example/8359/magicai1/show_vid_style.json").toObservable(
            StyleItemModel::class.java
        )
            .life(this).subscribe({
                // Moves to the main thread because the adapter and selectModel are also touched by
                // UI code.
                mActivity.runOnUiThread {
                    logd("style items yes")
                    styleAdapter?.setList(it.items)
                    // StyleAdapter frames row 0 from the start, so row 0 is the style sent until another is tapped.
                    selectModel = it.items?.firstOrNull()
                }
            }) {
                logd("style items no: " + it.message)
            }
        initGoogleInfo()
        // Stays disabled until a video is picked; onActivityResult and clearInputInfo keep
        // isEnabled equal to selectPath.isNotBlank().
        ll_bottom?.isEnabled = false
        ll_bottom?.setOnClickListener {
            if (BtnUtils.isValidClick()) {
                // Checks run in order: network, then login state and a stored user_token (only
                // when isNeedLoginServer is set), then coins; each failing check returns before
                // any charge.
                if (!NetUtils.isNetworkAvailable(mActivity)) {
                    Toast.makeText(mActivity, R.string.str_no_network, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (isNeedLoginServer) {
                    if (!LoginUtils.isUserLogin()) {
                        Toast.makeText(mActivity, R.string.str_please_login, Toast.LENGTH_SHORT).show()
                        DialogUtils.showNeedLoginDialog(mActivity) {
                            signIn()
                        }
                        return@setOnClickListener
                    }
                    if (App.prefs.pull("user_token", "").isBlank()) {
                        Toast.makeText(mActivity, R.string.str_please_login, Toast.LENGTH_SHORT).show()
                        DialogUtils.showNeedLoginDialog(mActivity) {
                            signIn()
                        }
                        return@setOnClickListener
                    }
                }
                // When the don't-show flag is stored under is_video_dance_not_show, the charge
                // runs at once; otherwise MyCostCoinDialog shows willCost, twice it and the
                // discount flag, and its callback runs the same check and charge.
                val videoDance = App.prefs.pull("is_video_dance_not_show", false)
                if (!videoDance) {
                    MyCostCoinDialog(mActivity, willCost, willCost * 2, isVideoCoinDiscount, "is_video_dance_not_show", MyCallBack {
                        val oldScore = App.prefs.pull("coins", 0)
                        // Worked numbers: 30 coins and willCost 30 gives 30 - 30 = 0, which
                        // passes; 20 coins fails and opens the coins page. A willCost of 0 also
                        // fails because willCost > 0 is required.
                        if (oldScore > 0 && ((willCost > 0 && oldScore - willCost >= 0))) {
                            // The loading dialog stays up through the charge; handleResult, the
                            // postVideo callbacks or dealVideoFail hide it.
                            LoadingDialog.show(mActivity, false, null)
                            willCostCoins(mActivity, willCost, willCost * 2, isVideoCoinDiscount) {
                                // The consumer gets this fragment and the path as read at this
                                // moment, so a later pick or clear does not change the path it was
                                // handed.
                                VidTransferBoolConsumer(this@VidTransferFragment, selectPath).accept(it as Boolean)
                            }
                        } else {
                            showCoinsPage()
                        }
                    }).show()
                } else {
                    // Same check and charge as the dialog callback, for users who turned the
                    // dialog off.
                    val oldScore = App.prefs.pull("coins", 0)
                    if (oldScore > 0 && ((willCost > 0 && oldScore - willCost >= 0))) {
                        LoadingDialog.show(mActivity, false, null)
                        willCostCoins(mActivity, willCost, willCost * 2, isVideoCoinDiscount) {
                            VidTransferBoolConsumer(this@VidTransferFragment, selectPath).accept(it as Boolean)
                        }
                    } else {
                        showCoinsPage()
                    }
                }
            }
        }
    }

    /**
     * Trims the picked video on the IO dispatcher, then uploads the trimmed copy and starts the
     * task from the returned URL. It runs after the coins are charged, so each failure branch
     * refunds with giveBackCoins.
     */
    private fun postVideo() {
        val extension = FileUtils.getFileExtension(selectPath)
        // The timestamp keeps crop file names apart, and the extension is copied from the source;
        // the file goes in the app's external files directory.
        val cropFileName = "AIVideo_CROP_" + System.currentTimeMillis() + "." + extension
        val cropPath = mActivity.getExternalFilesDir("").toString() + "/" + cropFileName
        lifecycleScope.launch(Dispatchers.IO) {
            // Trim length is realVideoLength + 1 seconds, in milliseconds: realVideoLength 5 gives
            // (5 + 1) * 1000 = 6000.
            VideoUtils.trimVideo(
                selectPath,
                cropPath,
                (realVideoLength + 1).toLong() * 1000
            )
            withContext(Dispatchers.Main) {
                logd("postImg file run")
                val file = File(cropPath)
                // Whether the trim worked is judged only by the output file existing, since
                // trimVideo's result is not read here.
                if (file.exists() && file.isFile) {
                    logd("postImg file yes")

                    NetUtils.upLoadFile(file, object : NetUtils.UpLoadListener {
                        // UI work goes through runOnUiThread, while the refund runs on whatever
                        // thread delivers the callback.
                        override fun upLoadFailed(e: Throwable) {
                            mActivity.runOnUiThread {
                                logd("img err: " + e.message)
                                Toast.makeText(
                                    mActivity,
                                    R.string.str_create_video_fail,
                                    Toast.LENGTH_SHORT
                                ).show()
                                LoadingDialog.hide()
                            }
                            giveBackCoins(
                                mActivity,
                                willCost,
                                willCost * 2,
                                isVideoCoinDiscount
                            )
                        }

                        override fun onSuccess(url: String?) {
                            // Swaps the plain loading dialog for the notice dialog that
                            // doVid2VidFromUrl shows; a null URL is passed on as an empty string.
                            LoadingDialog.hide()
                            doVid2VidFromUrl(url ?: "")
                        }

                    })
                } else {
                    mActivity.runOnUiThread {
                        logd("postImg file no")
                        Toast.makeText(
                            mActivity,
                            R.string.str_create_video_fail,
                            Toast.LENGTH_SHORT
                        ).show()
                        LoadingDialog.hide()
                    }
                    // Nothing was uploaded, but the coins were already charged, so they are handed
                    // back here.
                    giveBackCoins(mActivity, willCost, willCost * 2, isVideoCoinDiscount)
                }
            }
        }
    }

    /**
     * Resets the picker area to its empty state, forgets the path and the server URL, and disables
     * the bottom button, because selectPath is now blank.
     */
    private fun clearInputInfo() {
        iv_item_style?.setImageResource(R.drawable.ic_control_add)
        iv_input_close?.visibility = View.GONE
        selectPath = ""
        serverImgUrl=""
        ll_bottom?.isEnabled = selectPath.isNotBlank()
        iv_item_style?.visibility = View.VISIBLE
        vidLayout?.visibility = View.GONE
        // Stops the looping preview that onActivityResult started.
        Jzvd.releaseAllVideos()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_image_art, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    companion object {
        fun newInstance() = VidTransferFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hosting this fragment in any other activity throws ClassCastException here; every later
        // step relies on mActivity being a MainActivity.
        mActivity = context as MainActivity
    }

    private fun selectFromGallery() {
        dealSDPermission(mActivity,{
            if (it as Boolean){
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "video/*"
                // The answer comes back in onActivityResult under this same request code.
                startActivityForResult(intent, 0x8207)
            }else{
                Toast.makeText(mActivity, R.string.str_retry, Toast.LENGTH_SHORT).show()
            }
        },{
            Toast.makeText(mActivity, R.string.str_permission_desc, Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * Handles the picker answer: it resolves the Uri to a file path, rejects files over 50 MB,
     * then stores selectPath, enables the bottom button and starts a looping preview.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> if (requestCode == 0x8207) {
                if (data == null) {
                    return
                }
                val selectUri = data.data ?: return
                try {
                    // From Android Q the path comes from GetFileUtils.uriToFileApiQ; older
                    // versions try UriUtils.uri2File, then Uri.toFile, which works only for file
                    // Uris, and return silently when both throw.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val path = GetFileUtils.uriToFileApiQ(activity, selectUri)
                        logd("q  selectPath:  $path")
                        val file = File(path)
                        // 50 * 1024 * 1024 is 52,428,800 bytes; a larger file returns before
                        // selectPath is touched, so an earlier pick stays in place.
                        if (file.length() > 50 * 1024 * 1024) {
                            //限制50MB
                            Toast.makeText(mActivity, getString(R.string.str_upload_video_desc), Toast.LENGTH_SHORT).show()
                            return
                        }
                        selectPath = path
                        ll_bottom?.isEnabled = selectPath.isNotBlank()
                        iv_input_close?.visibility = if (selectPath.isNotBlank()) View.VISIBLE else View.GONE
                        // If the path comes back blank, the style_no background is kept to mark
                        // the empty slot.
                        if (selectPath.isNotBlank()) {
                            ll_item?.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent))
                        } else {
                            ll_item?.setBackgroundResource(R.drawable.style_no)
                        }
                        iv_item_style?.visibility = View.GONE
                        vidLayout?.visibility = View.VISIBLE
                        // The preview loops through jzDataSource.looping, with the fullscreen and
                        // replay controls hidden.
                        myJzvdStd?.setUp(selectPath, "")
                        myJzvdStd?.fullscreenButton?.visibility = View.GONE
                        myJzvdStd?.replayTextView?.visibility = View.GONE
                        myJzvdStd?.replayTextView?.text = ""
                        myJzvdStd?.startVideoAfterPreloading()
                        myJzvdStd?.jzDataSource?.looping = true
                    } else {
                        val file = try {
                            UriUtils.uri2File(selectUri)
                        } catch (e: Exception) {
                            try {
                                selectUri.toFile()
                            } catch (e: Exception) {
                                return
                            }
                        }
                        logd("< q  selectPath:  ${file.absolutePath}")
                        if (file.length() > 50 * 1024 * 1024) {
                            //限制50MB
                            Toast.makeText(mActivity, getString(R.string.str_upload_video_desc), Toast.LENGTH_SHORT).show()
                            return
                        }
                        selectPath = file.absolutePath
                        ll_bottom?.isEnabled = selectPath.isNotBlank()
                        iv_input_close?.visibility = if (selectPath.isNotBlank()) View.VISIBLE else View.GONE

                        if (selectPath.isNotBlank()) {
                            ll_item?.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent))
                        } else {
                            ll_item?.setBackgroundResource(R.drawable.style_no)
                        }
                        iv_item_style?.visibility = View.GONE
                        vidLayout?.visibility = View.VISIBLE
                        myJzvdStd?.setUp(selectPath, "")
                        myJzvdStd?.fullscreenButton?.visibility = View.GONE
                        myJzvdStd?.replayTextView?.visibility = View.GONE
                        myJzvdStd?.replayTextView?.text = ""
                        myJzvdStd?.startVideoAfterPreloading()
                        myJzvdStd?.jzDataSource?.looping = true
                    }
                } catch (e: Exception) {
                    // Any throw in either branch, such as a failed Uri resolution, ends in the
                    // retry toast.
                    Toast.makeText(mActivity, R.string.str_retry, Toast.LENGTH_SHORT).show()
                }
            }
            // Cancelling the picker only logs; the current selection stays.
            Activity.RESULT_CANCELED -> {
                logd("onActivityResult PictureSelector Cancel")
            }
        }
    }


    /**
     * Offers the coins market when the balance is short of willCost.
     */
    private fun showCoinsPage() {
        DialogUtils.showNeedCoinsDialog(mActivity) {
            ActivityUtils.startIntent(mActivity, CoinsMarketActivity::class.java)
        }
    }

    /**
     * Starts a server task for the video URL and polls it until it ends. One Rx chain posts the
     * encrypted parameters for a task id, then asks for the result every 3 seconds until the
     * status is SUCCESS or FAILURE. The subscriber stores the result or calls dealVideoFail.
     */
    fun doVid2VidFromUrl(videoUrl: String) {
        curTaskId = "" // a failure before the new id arrives is refunded and leaves the last task's row alone
        // The dialog's cancel action disposes the chain and sends a cancel for the curTaskId held
        // at the moment of the tap, so a tap before the id arrives sends an empty task_id; errors
        // from that call are dropped.
        NoticeLoadingDialog.show(mActivity, false, null) {
            disposable?.dispose()
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    RxHttp.get("https://z.api-host.example/vid2vid_cancel?task_id=${curTaskId}").executeString()
                } catch (e: Exception) {
                }
            }
        }
        // The first two entries of getTimeToken are sent as time and token.
        val timeToken = ParamUtils.getTimeToken()

        val params = HashMap<String, Any>()
        params["time"] = timeToken[0]
        params["token"] = timeToken[1]
        params["input_path"] = videoUrl
        params["prompt"] = ""
        params["model_type"] = selectModel?.type.toString()
        params["video_duration"] = realVideoLength
        params["guidance_scale"] = 3
        // The whole map is turned into JSON and encrypted into val1; val2 carries
        // HexUtils.encryptedMyKey.
        val paramsJson = GsonUtils.toJson(params)
        val encryptedParams = HexUtils.encryptMe(paramsJson)
        logd("email: " + App.prefs.pull("email", ""))
        // 1800000 ms is 30 minutes, used for the read, connect and write timeouts.
        disposable = RxHttp.postForm("https://z.media-host.example/vid2vid_task_id")
            .add("val1", encryptedParams)
            .add("val2", HexUtils.encryptedMyKey)
            .readTimeout(1800000)
            .connectTimeout(1800000)
            .writeTimeout(1800000)
            .toObservable(TaskModel::class.java)
            .retryWhen { errors ->
                errors.flatMap { throwable ->
                    Observable.timer(3, TimeUnit.SECONDS).flatMap {
                        // Every error waits 3 seconds first; a SocketTimeoutException resubscribes
                        // and posts the task again, and any other error goes on to the error
                        // handler and dealVideoFail.
                        if (throwable is java.net.SocketTimeoutException) {
                            return@flatMap Observable.just(1)
                        }
                        return@flatMap Observable.error<Int>(throwable)
                    }
                }
            }
            .flatMap {

                logd("img url it.task_id: ${it.task_id}")
                // The id, the notice button and the in-progress row are set on the main thread,
                // while the polling below is built on the current thread.
                mActivity.runOnUiThread {
                    curTaskId = it.task_id
                    NoticeLoadingDialog.showNoticeBtn()
                    lifecycleScope.launch { saveImg2VidTask(videoUrl) } // at once, before the SUCCESS answer looks the row up
                }

                // repeatWhen asks again 3 seconds after each answer; takeUntil stops after the
                // first SUCCESS or FAILURE item, and that item still reaches the subscriber.
                // Earlier in-progress items also reach the subscriber but match neither branch
                // there.
                RxHttp.postForm("https://z.media-host.example/vid2vid_task_result")
                    .add("task_id", it.task_id)
                    .toObservable(MyVideoModel::class.java)
                    .syncRequest()
                    .repeatWhen { o -> o.delay(3, TimeUnit.SECONDS) }
                            .retryOnNetworkError(3)
                    .takeUntil { myVideoModel: MyVideoModel ->
                        myVideoModel.status == "SUCCESS" || myVideoModel.status == "FAILURE"
                    }
            }
            .life(this)
            .subscribe({
                logd("imh url fffniaml: $it")
                if (it.status == "SUCCESS") {
                    //表示请求成功，具体结果需要看status字段 图片url
                    logd("model: $it")
                    val urlList = it.result
                    if (!urlList.isNullOrEmpty()) {
                        // result[0] is the video URL and result[1], when present, the cover image;
                        // a one-item list gives an empty cover.
                        val finalUrl = urlList[0] as String
                        val imageUrl = urlList.getOrNull(1) as String? ?: ""
                        logd("img2video finalUrl: $finalUrl")
                        // post2My records the video for the user; a null model counts as a failure
                        // and goes to dealVideoFail.
                        post2My(mActivity, "", selectModel?.type.toString(), finalUrl, imageUrl, "m_vid2vid") { model ->
                            if (model != null) {
                                // Copies the in-progress row with this task id into the finished
                                // table with the new URLs, keeping its id, prompt, template and
                                // view count. If no row matches, nothing is copied, but the event
                                // and the result screen still follow.
                                DaoUtils.queryAllMyVideoDealingData().find { d -> d.taskId == curTaskId }?.let { d -> DaoUtils.insertMyVideoFinishData(com.prirara.ai.android.db.MyVideoModel(d.id, d.prompt, d.templateId, finalUrl, imageUrl, d.viewCounts)) }
                                EventBus.getDefault().post(MyEvent("add_mine_video_finish_db"))
                                NoticeLoadingDialog.hide()
                                val bundle = Bundle().apply {
                                    putString("key_url", finalUrl)
                                }
                                // The result screen gets the final video URL under key_url.
                                ActivityUtils.startIntent(mActivity, bundle, VideoResultActivity::class.java, false)
                            } else {
                                dealVideoFail()
                            }
                        }
                    } else {
                        dealVideoFail()
                    }
                } else if (it.status == "FAILURE") {
                    //表示请求失败
                    dealVideoFail()
                }
            }) {
                // Any error that reaches this handler, including non-timeout errors from the task
                // request and errors from the polling chain, ends in dealVideoFail and its refund
                // rule.
                logd("img2vid err fffniaml: ${it.message}")
                it.printStackTrace()

                logd("img2vid err1 fffniaml: $Unit")
                dealVideoFail()
            }
    }

    /**
     * Answer of willCostCoins: once charged, a picked http(s) URL goes straight to the task and a
     * local video is trimmed and uploaded first; a failed charge closes the loading dialog with the
     * failure toast.
     */
    fun handleResult(inputPath: String, charged: Boolean) {
        if (charged) {
            if (inputPath.lowercase(Locale.ROOT).startsWith("http") || inputPath.lowercase(Locale.ROOT).startsWith("https")) {
                //http url
                LoadingDialog.hide()
                doVid2VidFromUrl(inputPath)
            } else {
                postVideo()
            }
        } else {
            // Nothing was charged on this branch, so no refund is made.
            mActivity.runOnUiThread {
                LoadingDialog.hide()
                Toast.makeText(mActivity, R.string.str_create_video_fail, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Closes both loading dialogs, removes this task's in-progress rows, tells the Mine tab to
     * reload, and refunds under the rule explained below.
     */
    fun dealVideoFail() {
        mActivity.runOnUiThread {
            LoadingDialog.hide()
            NoticeLoadingDialog.hide()
            Toast.makeText(mActivity, R.string.str_create_video_fail, Toast.LENGTH_SHORT).show()
            // The Mine tab polls the in-progress row too and refunds a failed one: whoever takes the row out refunds.
            val rows = DaoUtils.queryAllMyVideoDealingData().filter { it.taskId == curTaskId }
            rows.forEach { DaoUtils.deleteMyVideoDealingData(it) }
            EventBus.getDefault().post(MyEvent("add_mine_video_dealing_db"))
            // Example: a failure before the id arrives leaves curTaskId blank, so it refunds; a
            // failure after the Mine tab has already taken and refunded the row finds no rows and
            // does not refund again.
            if (curTaskId.isBlank() || rows.isNotEmpty()) giveBackCoins(mActivity, willCost, willCost * 2, isVideoCoinDiscount)
        }
    }

    /**
     * Coin label and its container, bound in initView.
     */
    private var tv_coin: AppCompatTextView? = null
    private var ll_coins: LinearLayoutCompat? = null
    /**
     * Refreshes only the label; it does not write the coins pref.
     */
    fun updateCoins(coins: Int) {
        tv_coin?.text=coins.toString()
    }


    /**
     * Configures Google sign-in for the id, profile, email and an ID token for the web client id
     * in the string resources; it must run before signIn uses mGoogleSignInClient.
     */
    private fun initGoogleInfo() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            // Store the user ID and basic profile info.
            .requestId()
            .requestProfile()
            .requestIdToken(getString(R.string.str_default_web_client_id))
            // Request the user's ID, email address, and basic profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            .requestEmail()
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso)
    }

    /**
     * Registered in a property initializer, so the launcher exists before the fragment is created,
     * as the Activity Result API requires; a sign-in that does not return RESULT_OK only hides the
     * loading dialog.
     */
    private val launchHelper =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                logd("mmy call back run")
                // There are no request codes
                val data: Intent? = result.data
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
            } else {
                LoadingDialog.hide()
            }

        }

    /**
     * Shows a blocking loading dialog that the launcher callback or the handleSignInResult paths
     * hide.
     */
    fun signIn() {
        LoadingDialog.show(mActivity, false, null)
        val signInIntent = mGoogleSignInClient.signInIntent
        logd("signIn intent: $signInIntent")
        launchHelper.launch(signInIntent)
    }

    /**
     * Reads the Google account, posts it together with local ids and settings to the user
     * endpoint, and stores the returned profile and coin balance. getResult throws ApiException on
     * a failed sign-in, which the catch at the end handles by hiding the dialog and clearing
     * is_18_years.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            val user_info = UserInfoModel()
            user_info.user_icon_url = account.photoUrl?.run {
                this.toString()
            } ?: ""
            user_info.type = 1
            user_info.user_id = account.id.toString()
            user_info.email = account.email.toString()
            user_info.emailCheck = 1
            user_info.is_google_sign = 1002
            user_info.username = account.displayName.toString()
            user_info.language = Locale.getDefault().language
            user_info.familyName = account.familyName?.run {
                this.toString()
            } ?: ""
            user_info.givenName = account.givenName.toString()
            user_info.region = Locale.getDefault().country
            logd("user_info::::   $user_info")

            val timeInfo = System.currentTimeMillis().toString()
            // The token is the MD5 of the same time string plus a fixed suffix, lower-cased, and
            // is sent alongside that time.
            val tokenInfo = HexUtils.md5ToString(timeInfo + "YOUR_TOKEN_SALT").lowercase(Locale.getDefault())
            //本地是否是vip
            val isVip = if (App.prefs.pull("pref_is_vip", false)) 1002 else 10
            // The fallback name is the last 8 characters of MY_UUID, so a 36-character id gives
            // characters 28 to 35; a shorter id picks a random entry of userIds. A stored user_id
            // wins over either.
            val userId = if (MY_UUID.length >= 8) {
                MY_UUID.substring(MY_UUID.length - 8, MY_UUID.length)
            } else {
                userIds[Random().nextInt(userIds.size)]
            }
            val user_name = App.prefs.pull("user_id", userId)
            // A random entry of userIcons is sent as the temporary avatar id.
            val iconId = userIcons[Random().nextInt(userIcons.size)]
            val userToken = App.prefs.pull("user_token", "")
            val userMap = HashMap<String, Any>()
            userMap["time"] = timeInfo
            userMap["token"] = tokenInfo//加密token
            userMap["localId"] = MY_UUID
            userMap["email"] = account.email.toString()
            userMap["user_token"] = userToken
            userMap["is_vip"] = isVip//是否是vip
            userMap["user_name_temp"] = user_name//用户昵称
            userMap["user_icon_temp"] = getIconId(iconId)//用户头像
            userMap["language"] = Locale.getDefault().language//系统用户语言
            userMap["region"] = Locale.getDefault().country//系统地区国家
            userMap["photoURL"] = user_info.user_icon_url ?: ""//google头像Url
            userMap["is_active"] = isVip//是否是vip
            userMap["is_superuser"] = 1001
            userMap["displayName"] = account.displayName.toString()//用户名字
            userMap["user_name"] = account.displayName.toString()//用户名字根上面一样
            userMap["given_name"] = account.givenName.orEmpty()//用户名字
            userMap["createdAt"] = ""//账号注册时间 没有赋空字符串
            userMap["lastLoginAt"] = ""//账号最后登录时间 没有赋空字符串
            userMap["expirationTime"] = ""//账号过期时间 没有赋空字符串
            userMap["subscriptionID"] = ""//订阅id 未订阅赋空字符串
            userMap["ip_adress"] = ""//ip字符串 未获取到赋空字符串
            userMap["family_name"] = account.familyName.orEmpty()//姓
            userMap["lastRefreshAt"] = ""//账号最后更新时间 目前为空字符串
            RxHttp.postForm("https://z.api-host.example/video_get_user")
                .addAll(userMap)
                .toObservable(UserModel::class.java)
                .life(this)
                .subscribe({
                    logd("update run run:")
                    mActivity.runOnUiThread {
                        LoadingDialog.hide()
                        val userModel = it.data
                        if (userModel != null) {
                            val user_id_temp = userModel.user_name_temp
                            val user_id_real = userModel.username
                            val user_icon_temp = userModel.user_icon_temp
                            // A blank user_icon_temp is stored as -1; otherwise it is parsed as an
                            // Int.
                            val userIconTempId = if (user_icon_temp.isBlank()) -1 else user_icon_temp.toInt()
                            //更新金币
                            EventBus.getDefault()
                                .post(MyEvent("update_coins", coin = userModel.total_score))
                            //更新
                            EventBus.getDefault().post(MyEvent("reload_my_data"))
                            //保存
                            App.prefs.push("user_id", user_id_temp)
                            App.prefs.push("user_id_real", user_id_real)
                            App.prefs.push("user_icon", userIconTempId)
                            App.prefs.push("user_icon_url", userModel.user_icon_url)
                            App.prefs.push("email", userModel.email)
                            // The coins pref takes total_score, the same value sent in the
                            // update_coins event.
                            App.prefs.push("coins", userModel.total_score)
                            //更改gg登录状态
                            App.prefs.push("is_18_years", true)
                            EventBus.getDefault().post(MyEvent("update_google_sign_info"))
                        }
                    }

                }) {
                    // A failed server call hides the dialog and sets is_18_years to false, the
                    // same as a failed Google result.
                    logd("update err run: ${it.message}")
                    mActivity.runOnUiThread {
                        LoadingDialog.hide()
                        //更改gg登录状态
                        App.prefs.push("is_18_years", false)
                    }
                }
        } catch (e: ApiException) {
            mActivity.runOnUiThread {
                LoadingDialog.hide()
                //更改gg登录状态
                App.prefs.push("is_18_years", false)
            }
        }
    }
}
