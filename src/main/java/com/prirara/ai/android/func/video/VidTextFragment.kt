/*
 * A page where the user types a prompt, or in image mode picks and crops a picture with an
 * optional prompt, and spends coins to have a video generated from it. The bottom button checks
 * input, network and login, then the coin balance, sometimes behind a cost dialog, and charges
 * through willCostCoins. On a successful charge, handleResult uploads the image with postImg in
 * image mode, which then calls doHttp, or calls doHttp directly in text mode. doHttp creates a
 * task, polls it every three seconds until SUCCESS or FAILURE, saves a finished video through
 * post2My and opens VideoResultActivity; failures end in dealImageFail, or in an NSFW toast for
 * HTTP code 1301, and may refund the charge. The fields selectPath, serverImgUrl, curTaskId,
 * willCost and originCost carry state between these steps, and Google sign-in, started from the
 * login prompt, sends the account to the server and stores the returned user data in preferences.
 */
package com.prirara.ai.android.func.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.UriUtils
import com.bumptech.glide.Glide
import com.fondesa.recyclerviewdivider.dividerBuilder
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.prirara.ai.android.app.App
import com.prirara.ai.android.cons.*
import com.prirara.ai.android.dialog.LoadingDialog
import com.prirara.ai.android.dialog.MyCostCoinDialog
import com.prirara.ai.android.dialog.NoticeLoadingDialog
import com.prirara.ai.android.dialog.PromptTipDialog
import com.prirara.ai.android.dialog.VideoPlayerDialog
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.func.home.HomeVidAdapter
import com.prirara.ai.android.func.home.MainActivity
import com.prirara.ai.android.func.inapp.CoinsMarketActivity
import com.prirara.ai.android.inters.MyCallBack
import com.prirara.ai.android.db.MyVideoTextFinishModel
import com.prirara.ai.android.models.ConfigModel
import com.prirara.ai.android.models.ResultModel
import com.prirara.ai.android.models.StyleItemModel
import com.prirara.ai.android.models.StyleModel
import com.prirara.ai.android.models.TaskModel
import com.prirara.ai.android.models.UploadFileModel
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
import com.prirara.ai.android.views.MyEditTextLinearLayout
import com.prirara.ai.android.views.notice.ScrollNoticeView
import com.prirara.ai.video.android.R
import com.rxjava.rxlife.life
import com.yalantis.ucrop.UCrop

import io.reactivex.rxjava3.disposables.Disposable

import java.io.File
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

import retrofit2.HttpException

import rxhttp.wrapper.param.RxHttp

/**
 * Only works inside MainActivity, because onAttach casts the host context to that type and many
 * handlers use it for dialogs, toasts and runOnUiThread.
 */
class VidTextFragment : Fragment() {
    /**
     * Set in onAttach; a host that is not a MainActivity makes the cast throw ClassCastException,
     * and any use before attach throws UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: MainActivity

    /**
     * Stays null until initView binds it, so setContent and every handler reach it through safe
     * calls and do nothing before the view exists.
     */
    var et_prompt: TextInputEditText? = null
    var et_prompt_img2vid: TextInputEditText? = null

    /**
     * The mode switch: its checked state at the moment of each call decides which prompt doHttp
     * sends, whether input_img_url is filled, whether handleResult uploads first and which rule
     * enables the bottom button.
     */
    var sc_use_img_2_vid: SwitchCompat? = null

    private var ll_txt2vid_title: LinearLayoutCompat? = null
    private var ll_img2vid_layout: LinearLayoutCompat? = null
    private var iv_input_close: AppCompatImageView? = null
    private var iv_item_style: AppCompatImageView? = null
    private var ll_item: RelativeLayout? = null

    private var homeVidAdapter: HomeVidAdapter? = null
    private var ll_bottom: LinearLayoutCompat? = null
    private var tv_input_image: LinearLayoutCompat? = null
    private var sv: NestedScrollView? = null
    private var ll: LinearLayoutCompat? = null

    private var ll_edit: MyEditTextLinearLayout? = null
    private var ll_edit_img2vid: MyEditTextLinearLayout? = null

    private var tv_coin: AppCompatTextView? = null
    private var ll_coins: LinearLayoutCompat? = null

    /**
     * Absolute local path of the cropped image; blank means no image is chosen. It is set only
     * after the 10 MB check in onActivityResult, cleared by clearInputInfo, gates the bottom
     * button in image mode and is the file postImg uploads.
     */
    private var selectPath: String = ""
    /**
     * URL returned by the upload; doHttp sends it as input_img_url only while the image switch is
     * on, so a leftover value is ignored in text mode.
     */
    private var serverImgUrl: String = ""

    /**
     * Id of the task being polled; blank until the create request answers, and used by
     * takeTaskRowOff and the success path to find the matching in-progress database row.
     */
    var curTaskId = ""
    /**
     * Holds a config passed to showNotice before the view existed; initView hands it back to
     * showNotice once the views are bound.
     */
    private var pendingNotice: ConfigModel? = null


    // 谷歌登录
    lateinit var mGoogleSignInClient: GoogleSignInClient

    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * created, before it is started, as the Activity Result API requires. A RESULT_OK sign-in goes
     * on to handleSignInResult; any other result only closes the loading dialog that signIn
     * opened.
     */
    private val launchHelper: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                logd("mmy call back run")
                val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                handleSignInResult(task)
            } else {
                LoadingDialog.hide()
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast defines the host contract; the stored reference is used for dialogs, Glide,
        // permissions and thread hops for the rest of the fragment's life.
        mActivity = context as MainActivity
    }

    /**
     * Resets the image picker to its empty look and forgets both the local path and the uploaded
     * URL; because selectPath is blank afterwards, the bottom button ends up disabled whatever the
     * current mode or prompt is.
     */
    private fun clearInputInfo() {
        iv_item_style?.setImageResource(R.drawable.ic_control_add)
        ll_item?.setBackgroundResource(R.drawable.style_no)
        iv_input_close?.visibility = View.GONE
        selectPath = ""
        serverImgUrl = ""
        iv_item_style?.visibility = View.VISIBLE
        ll_bottom?.isEnabled = selectPath.isNotBlank()
    }

    /**
     * Safe to call at any time: before the view exists it only stores the config, and afterwards
     * it shows or hides the scrolling notice.
     */
    fun showNotice(it: ConfigModel) {
        // The config can arrive before this page's view exists; initView shows it then.
        if (view == null) {
            pendingNotice = it
            return
        }
        val tv_m_notice = view?.findViewById<ScrollNoticeView>(R.id.tv_m_notice)

        logd("it.is_notice: " + it.is_notice)
        // Only an is_notice of exactly 1002 shows the banner; for example 1001 or 0 hides it. The
        // banner scrolls the single msg string and a click opens the full title and message.
        if (it.is_notice == 1002) {
            tv_m_notice?.visibility = View.VISIBLE
            tv_m_notice?.start(arrayListOf(it.msg))
            tv_m_notice?.setOnClickListener { _ ->
                if (!BtnUtils.isValidClick()) {
                    return@setOnClickListener
                }
                showNoticeDialog(it)
            }
        } else {
            tv_m_notice?.visibility = View.GONE
        }
    }

    /**
     * Passing res = -1 together with text makes MaterialDialog use the given title and message
     * strings instead of a string resource.
     */
    private fun showNoticeDialog(it: ConfigModel) {
        val dialog = MaterialDialog(mActivity)
        dialog.title(res = -1, text = it.title)
        dialog.message(res = -1, text = it.msg)
        dialog.positiveButton(R.string.str_ok)
        dialog.show()
    }

    /**
     * Handles two steps of image selection in order: request code 336787 is the document picker
     * started by selectFromGallery, which starts a 16:9 UCrop session, and UCrop.REQUEST_CROP is
     * the crop result, which is size checked, stored in selectPath and previewed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                // 裁剪结果
                if (requestCode == UCrop.REQUEST_CROP) {
                    try {
                        logd("crop uri111: ${(data == null)}")
                        // A missing intent or a crop with no output uri ends the handler quietly
                        // and leaves the previous selection unchanged.
                        val resultUri = if (data != null) UCrop.getOutput(data) else null
                        logd("crop uri: $resultUri")
                        if (resultUri == null) {
                            return
                        }
                        logd("crop uri: $resultUri")
                        // From API 29 on the cropped uri is turned into a path with
                        // GetFileUtils.uriToFileApiQ; older versions resolve it to a File below.
                        if (Build.VERSION.SDK_INT >= 29) {
                            try {
                                val cur = GetFileUtils.uriToFileApiQ(activity, resultUri)
                                val cur_file = File(cur)
                                // The limit is 10 * 1024 * 1024 = 10,485,760 bytes and the test is
                                // strict, so a file of exactly that size is accepted and one byte
                                // more shows the size toast while keeping the old selection.
                                if (cur_file.length() > (10 * 1024 * 1024)) {
                                    //文件不能大于10M
                                    Toast.makeText(
                                        mActivity,
                                        getString(R.string.str_upload_video_desc),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    // The close icon, the button state and the background all
                                    // follow whether the new path is non-blank, so an empty path
                                    // leaves the picker looking unselected.
                                    selectPath = cur
                                    logd("q  selectPath:  $selectPath")
                                    iv_input_close?.visibility =
                                        if (selectPath.isNotBlank()) View.VISIBLE else View.GONE
                                    ll_bottom?.isEnabled = selectPath.isNotBlank()
                                    if (selectPath.isNotBlank()) {
                                        ll_item?.setBackgroundColor(
                                            ContextCompat.getColor(
                                                mActivity,
                                                R.color.transparent
                                            )
                                        )
                                    } else {
                                        ll_item?.setBackgroundResource(R.drawable.style_no)
                                    }
                                    iv_item_style?.visibility = View.VISIBLE
                                    iv_item_style?.apply {
                                        // Glide loads the local file path into the picker tile as
                                        // a preview.
                                        Glide.with(mActivity).load(selectPath)
                                            .into(this@apply)
                                    }
                                }
                            } catch (e: Exception) {
                                // Any failure while resolving or measuring the file only shows a
                                // retry toast; selectPath keeps its earlier value.
                                Toast.makeText(mActivity, R.string.str_retry, Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            try {
                                // uri2File is tried first; toFile is the fallback and, by its
                                // androidx contract, only succeeds for file: uris, otherwise
                                // throwing, which the surrounding catch silently absorbs.
                                val cur = try {
                                    UriUtils.uri2File(resultUri)
                                } catch (e: Exception) {
                                    resultUri.toFile()
                                }
                                if (cur.length() > (10 * 1024 * 1024)) {
                                    //文件不能大于10M
                                    Toast.makeText(
                                        mActivity,
                                        getString(R.string.str_upload_video_desc),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    selectPath = cur.absolutePath
                                    logd("< q  selectPath:  $selectPath")
                                    iv_input_close?.visibility =
                                        if (selectPath.isNotBlank()) View.VISIBLE else View.GONE
                                    ll_bottom?.isEnabled = selectPath.isNotBlank()
                                    if (selectPath.isNotBlank()) {
                                        ll_item?.setBackgroundColor(
                                            ContextCompat.getColor(
                                                mActivity,
                                                R.color.transparent
                                            )
                                        )
                                    } else {
                                        ll_item?.setBackgroundResource(R.drawable.style_no)
                                    }
                                    iv_item_style?.visibility = View.VISIBLE
                                    iv_item_style?.apply {
                                        Glide.with(mActivity).load(selectPath)
                                            .into(this@apply)
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    } catch (e: Exception) {

                    }
                } else if (requestCode == 336787 && data != null) {
                    try {
                        val sourceUri = data.data
                        if (sourceUri != null) {
                            // A millisecond timestamp keeps crop outputs from overwriting each
                            // other; the file goes under the app-specific external files
                            // directory, which needs no storage permission.
                            val destinationFileName =
                                "AIVideo_CROP_IMG_" + "${System.currentTimeMillis()}.png"
                            val path = mActivity.getExternalFilesDir("").toString()
                            val cropFile = File("$path/$destinationFileName")
                            val options = UCrop.Options()
                            options.setHideBottomControls(true)
                            // The crop is fixed at a 16:9 aspect ratio and the bottom controls are
                            // hidden, so the user can only move and scale the frame.
                            val uCrop = UCrop.of(sourceUri, Uri.fromFile(cropFile))
                                .withAspectRatio(16F, 9F)
                                .withOptions(options)
                            // Starting with this fragment as the target routes the result back to
                            // this onActivityResult with UCrop.REQUEST_CROP.
                            uCrop.start(mActivity, this)
                        }
                    } catch (e: Exception) {

                    }

                }
            }

            // A crop error only logs the Throwable that UCrop attaches to the result intent; the
            // selection stays as it was.
            UCrop.RESULT_ERROR -> {
                val cropError: Throwable? = UCrop.getError(data!!)
                cropError?.let {
                    cropError.printStackTrace()
                }
                logd("crop err: ${cropError?.printStackTrace()}")
            }

            Activity.RESULT_CANCELED -> {
                logd("onActivityResult PictureSelector Cancel")
            }
        }
    }

    /**
     * Asks dealSDPermission for storage access; its first callback receives a value cast to
     * Boolean, where true opens the system document picker for images under request code 336787
     * and false shows a retry toast, while the second callback shows the permission explanation.
     */
    private fun selectFromGallery() {
        dealSDPermission(mActivity, { per ->
            if (per as Boolean) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                // 336787 must match the request code checked in onActivityResult, or the picked
                // image is never cropped.
                startActivityForResult(intent, 336787)
            } else {
                Toast.makeText(mActivity, R.string.str_retry, Toast.LENGTH_SHORT).show()
            }
        }) {
            Toast.makeText(mActivity, R.string.str_permission_desc, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_video_text_art, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Binds every view and listener; it must run after onCreateView because all lookups go through
     * the fragment's view. Handlers read the fields at event time, so ll_bottom being bound
     * further down still works for listeners registered above it.
     */
    private fun initView() {
        et_prompt = view?.findViewById(R.id.et_prompt)
        et_prompt_img2vid = view?.findViewById(R.id.et_prompt_img2vid)
        sc_use_img_2_vid = view?.findViewById(R.id.sc_use_img_2_vid)
        ll_txt2vid_title = view?.findViewById(R.id.ll_txt2vid_title)
        ll_img2vid_layout = view?.findViewById(R.id.ll_img2vid_layout)
        iv_input_close = view?.findViewById(R.id.iv_input_close)
        iv_item_style = view?.findViewById(R.id.iv_item_style)
        ll_item = view?.findViewById(R.id.ll_item)
        tv_input_image = view?.findViewById(R.id.tv_input_image)
        ll_edit = view?.findViewById(R.id.ll_edit)
        ll_edit_img2vid = view?.findViewById(R.id.ll_edit_img2vid)
        ll_coins = view?.findViewById(R.id.ll_coins)
        tv_coin = view?.findViewById(R.id.tv_coin)
        val rv_show_vid = view?.findViewById<RecyclerView>(R.id.rv_show_vid)

        // The cached coin balance, 0 when never stored, is shown until updateCoins or a sign-in
        // changes it.
        val coins = App.prefs.pull("coins", 0)
        tv_coin?.text = coins.toString()
        ll_coins?.setOnClickListener {
            startActivity(Intent(mActivity, CoinsMarketActivity::class.java))
        }
        val tv_edit_num = view?.findViewById<AppCompatTextView>(R.id.tv_edit_num)
        val tv_t = view?.findViewById<AppCompatTextView>(R.id.tv_t)
        val iv_copy = view?.findViewById<AppCompatImageView>(R.id.iv_copy)
        val iv_clear = view?.findViewById<AppCompatImageView>(R.id.iv_clear)

        val tv_edit_num_img2vid = view?.findViewById<AppCompatTextView>(R.id.tv_edit_num_img2vid)

        val iv_copy_img2vid = view?.findViewById<AppCompatImageView>(R.id.iv_copy_img2vid)
        val iv_clear_img2vid = view?.findViewById<AppCompatImageView>(R.id.iv_clear_img2vid)


        val inspiration_tip = view?.findViewById<AppCompatImageView>(R.id.inspiration_tip)
        inspiration_tip?.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            // A random tip only replaces the text-mode prompt, even while the image switch is on.
            val randomTip = DataUtils.getRandomTip()
            et_prompt?.setText(randomTip)
        }
        tv_t?.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            PromptTipDialog(mActivity).show()
        }

        // Switching to image mode hides the text title, editor and sample grid and enables the
        // button only when an image is chosen; switching back enables it only for a prompt that is
        // non-blank after trimming.
        sc_use_img_2_vid?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                ll_txt2vid_title?.visibility = View.GONE
                ll_edit?.visibility = View.GONE
                rv_show_vid?.visibility = View.GONE
                ll_img2vid_layout?.visibility = View.VISIBLE
                ll_bottom?.isEnabled = selectPath.isNotBlank()
            } else {
                ll_txt2vid_title?.visibility = View.VISIBLE
                ll_edit?.visibility = View.VISIBLE
                rv_show_vid?.visibility = View.VISIBLE
                ll_img2vid_layout?.visibility = View.GONE
                ll_bottom?.isEnabled = et_prompt?.text.toString().trim().isNotBlank()
            }
        }
        ll_item?.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            selectFromGallery()
        }
        iv_input_close?.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            clearInputInfo()
        }



        ll_bottom = view?.findViewById(R.id.ll_bottom)
        sv = view?.findViewById(R.id.sv)
        ll = view?.findViewById(R.id.ll)
        // Letting the scroll view take focus before its children lets a touch on it clear the
        // editor's focus and hide the keyboard; returning false keeps normal scrolling.
        sv?.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        sv?.isFocusable = true
        sv?.isFocusableInTouchMode = true
        sv?.setOnTouchListener { _, _ ->
            activity?.window?.decorView?.findFocus()?.clearFocus()
            KeyboardUtils.hideSoftInput(activity)
            false
        }
        et_prompt?.movementMethod = ScrollingMovementMethod.getInstance()
        // Text becomes selectable only after the first long press; returning false lets the
        // default long-click handling run as well.
        et_prompt?.setOnLongClickListener {
            et_prompt?.setTextIsSelectable(true)
            false

        }
        et_prompt?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The watcher removes itself before setText, because setText would otherwise call
                // it again. Example: a paste that makes 1,005 characters is cut to the first
                // 1,000, the cursor goes to 1000 and the counter reads 1000/1000; 12 characters
                // just show 12/1000.
                et_prompt?.removeTextChangedListener(this)
                if (s.toString().length > 1000) {
                    et_prompt?.setText(s.toString().substring(0, 1000))
                    et_prompt?.setSelection(1000)
                    tv_edit_num?.text = "1000/1000"
                } else {
                    tv_edit_num?.text = "${s.toString().length}/1000"
                }
                et_prompt?.addTextChangedListener(this)
            }

            // In image mode the button depends on the chosen image, not on this prompt; in text
            // mode a blank or whitespace-only prompt disables it. The copy icon appears only for
            // non-blank text.
            override fun afterTextChanged(s: Editable?) {
                val isE = s.isNullOrBlank()
                ll_edit?.isSelected = !isE
                tv_edit_num?.isSelected = !isE
                if (sc_use_img_2_vid?.isChecked == true) {
                    ll_bottom?.isEnabled = selectPath.isNotBlank()
                } else {
                    ll_bottom?.isEnabled = !isE
                }
                iv_copy?.visibility = if (!s.isNullOrBlank()) View.VISIBLE else View.GONE
            }
        })

        et_prompt_img2vid?.movementMethod = ScrollingMovementMethod.getInstance()
        et_prompt_img2vid?.setOnLongClickListener {
            et_prompt_img2vid?.setTextIsSelectable(true)
            false
        }
        et_prompt_img2vid?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Same 1,000-character cap and counter as the text prompt, using its own counter view.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                et_prompt_img2vid?.removeTextChangedListener(this)
                if (s.toString().length > 1000) {
                    et_prompt_img2vid?.setText(s.toString().substring(0, 1000))
                    et_prompt_img2vid?.setSelection(1000)
                    tv_edit_num_img2vid?.text = "1000/1000"
                } else {
                    tv_edit_num_img2vid?.text = "${s.toString().length}/1000"
                }
                et_prompt_img2vid?.addTextChangedListener(this)
            }

            // Does not touch the bottom button: the image-mode prompt is optional, and the click
            // handler only checks it for NSFW words.
            override fun afterTextChanged(s: Editable?) {
                val isE = s.isNullOrBlank()
                ll_edit_img2vid?.isSelected = !isE
                tv_edit_num_img2vid?.isSelected = !isE
                iv_copy_img2vid?.visibility =
                    if (!s.isNullOrBlank()) View.VISIBLE else View.GONE
            }
        })
        // Copies the trimmed prompt; a blank prompt gives the empty-prompt toast instead of
        // copying.
        iv_copy?.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            val prompt_str = et_prompt?.text.toString().trim()
            if (prompt_str.isBlank()) {
                Toast.makeText(mActivity, R.string.str_prompt_not_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            ClipboardUtils.copyText(et_prompt?.text.toString().trim())
            Toast.makeText(mActivity, getString(R.string.str_copied), Toast.LENGTH_SHORT).show()
        }
        iv_copy_img2vid?.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            val prompt_str = et_prompt_img2vid?.text.toString().trim()
            if (prompt_str.isBlank()) {
                Toast.makeText(mActivity, R.string.str_prompt_not_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            ClipboardUtils.copyText(et_prompt_img2vid?.text.toString().trim())
            Toast.makeText(mActivity, getString(R.string.str_copied), Toast.LENGTH_SHORT).show()
        }
        // Hands the shared scroll view and each prompt field to its MyEditTextLinearLayout
        // wrapper.
        ll_edit?.setParentScrollview(sv)
        et_prompt?.let { ll_edit?.setEditText(it) }

        ll_edit_img2vid?.setParentScrollview(sv)
        et_prompt_img2vid?.let { ll_edit_img2vid?.setEditText(it) }

        iv_clear?.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            et_prompt?.setText("")
            // Both clear buttons log the same clear_prompt event, with the common fields that
            // commonInfo writes into the bundle.
            Firebase.analytics.logEvent("clear_prompt", Bundle().apply {
                commonInfo(this, mActivity)
            })
        }
        iv_clear_img2vid?.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            et_prompt_img2vid?.setText("")
            Firebase.analytics.logEvent("clear_prompt", Bundle().apply {
                commonInfo(this, mActivity)
            })
        }


        // Starts empty; the list arrives from the sample request below and stays empty if that
        // request fails.
        homeVidAdapter = HomeVidAdapter(null)
        if (rv_show_vid != null) {
            rv_show_vid.setHasFixedSize(true)
            // Samples are laid out in a two-column grid.
            rv_show_vid.layoutManager = GridLayoutManager(mActivity, 2)
            homeVidAdapter?.setItemClickCallBack(object : HomeVidAdapter.ItemClickCallBack {
                override fun onItemClick(position: Int, item: StyleModel, view: View) {
                    logd("item: $item , position: $position")
                    // Tapping a sample opens its video with the poster image; the dialog's copy
                    // action copies the sample prompt and its use action puts it into the text
                    // prompt.
                    VideoPlayerDialog(
                        context = mActivity, videoUrl = item.vidUrl, posterUrl = item.imgUrl, item.prompt,
                        copyCallBack = MyCallBack {
                            ClipboardUtils.copyText(item.prompt)
                            Toast.makeText(
                                mActivity,
                                getString(R.string.str_copied),
                                Toast.LENGTH_SHORT
                            ).show()
                        },
                        useCallBack = MyCallBack {
                            et_prompt?.setText(item.prompt)
                        }
                    ).show()
                }

                // The use button on a grid item fills the text prompt directly, without opening
                // the player.
                override fun onItemUseClick(position: Int, item: StyleModel, view: View) {
                    et_prompt?.setText(item.prompt)
                }
            })
            (rv_show_vid.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
            rv_show_vid.adapter = homeVidAdapter
            // Transparent 16dp dividers on every edge, including the first, last and side ones,
            // act as even spacing between tiles.
            mActivity.dividerBuilder()
                .color(Color.TRANSPARENT)
                .size(16, TypedValue.COMPLEX_UNIT_DIP)
                .showFirstDivider()
                .showLastDivider()
                .showSideDividers()
                .build()
                .addTo(rv_show_vid)
        }

        // Loads the sample list once per view; life(this) ties the subscription to the fragment so
        // a late answer is dropped after destruction, and an error leaves the grid empty.
        RxHttp.get("https://cdn.example/8359/aivideo/home_vid_show.json")
            .toObservable(StyleItemModel::class.java).life(this)
            .subscribe({ cur ->
                mActivity.runOnUiThread {
                    logd("style items yes")
                    homeVidAdapter?.setList(cur.items)
                }
            }, { _ ->
                mActivity.runOnUiThread {
                }
            })


        // Replays a notice that arrived before the view existed.
        pendingNotice?.let { showNotice(it) }
        // The button starts disabled and is enabled only by the text watcher, the mode switch or a
        // finished crop.
        ll_bottom?.isEnabled = false
        updateBottomBtnInfo()
        initGoogleInfo()
        // Checks run in order: debounce, network, mode-specific input, login, then cost and
        // balance; any failed check shows a toast or dialog and stops before anything is charged.
        ll_bottom?.setOnClickListener {
            if (!BtnUtils.isValidClick()) {
                return@setOnClickListener
            }
            if (!NetUtils.isNetworkAvailable(mActivity)) {
                Toast.makeText(mActivity, R.string.str_no_network, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (sc_use_img_2_vid?.isChecked == true) {
                // Image mode requires a chosen image; its prompt may be empty and is only screened
                // for NSFW words.
                if (selectPath.isBlank()) {
                    Toast.makeText(
                        mActivity,
                        getString(R.string.str_upload_your_image),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                if (DataUtils.isContainNSFW(et_prompt_img2vid?.text.toString().trim())) {
                    Toast.makeText(
                        mActivity,
                        getString(R.string.str_nsfw_tip),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
            } else {
                val prompt_str = et_prompt?.text.toString().trim()
                // Text mode requires a prompt that is non-blank after trimming and free of NSFW
                // words.
                if (prompt_str.isBlank()) {
                    Toast.makeText(
                        mActivity,
                        R.string.str_prompt_not_empty,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                if (DataUtils.isContainNSFW(prompt_str)) {
                    Toast.makeText(
                        mActivity,
                        getString(R.string.str_nsfw_tip),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
            }

            // When server login is required, both the login state and a stored user token are
            // needed; either one missing shows the login dialog, whose action starts Google
            // sign-in.
            if (isNeedLoginServer) {
                if (!LoginUtils.isUserLogin()) {
                    Toast.makeText(mActivity, R.string.str_please_login, Toast.LENGTH_SHORT).show()
                    DialogUtils.showNeedLoginDialog(mActivity) {
                        signIn()
                    }
                    return@setOnClickListener
                } else {
                    val userToken: String = App.prefs.pull("user_token", "")
                    if (userToken.isBlank()) {
                        Toast.makeText(mActivity, R.string.str_please_login, Toast.LENGTH_SHORT)
                            .show()
                        DialogUtils.showNeedLoginDialog(mActivity) {
                            signIn()
                        }
                        return@setOnClickListener
                    }
                }
            }

            // Both costs are captured at click time and kept in fields, so a later refund in
            // dealImageFail or the 1301 branch uses the same amounts.
            willCost = getWillCost()
            originCost = getOriginCost()

            // 未勾选不再提示时，先展示消费确认弹窗
            if (App.prefs.pull("is_video_not_show", false)) {
                val total_coins = App.prefs.pull("coins", 0)

                // 当前用户积分消费
                if (total_coins > 0) {
                    // Example: with 50 coins, a cost of 30 leaves 20 and is charged; a cost of 60
                    // would leave -10 and opens the coin dialog. A cost of 0 also opens the coin
                    // dialog, since it must be above zero.
                    if (willCost > 0 && total_coins - willCost >= 0) { //余额 充足
                        //发起请求 任务
                        LoadingDialog.show(mActivity, false, null)
                        // The loading dialog stays open across the charge; the answer, cast to
                        // Boolean?, goes to VidTextBoolConsumer for this fragment.
                        willCostCoins(mActivity, willCost, originCost, isVideoCoinDiscount) {
                            VidTextBoolConsumer(this@VidTextFragment).accept(it as Boolean?)
                        }
                    } else {
                        showCoinsPage()
                    }
                } else {
                    showCoinsPage()
                }
            } else {
                // The dialog receives the preference key it can set; its confirm callback re-reads
                // the balance at confirm time and applies the same rule as above.
                MyCostCoinDialog(
                    mActivity, willCost, originCost, isVideoCoinDiscount,
                    "is_video_not_show",
                    MyCallBack {
                        val total_coins = App.prefs.pull("coins", 0)
                        // 当前用户积分消费
                        if (total_coins > 0) {
                            if (willCost > 0 && total_coins - willCost >= 0) { //余额 充足
                                LoadingDialog.show(mActivity, false, null)
                                willCostCoins(
                                    mActivity,
                                    willCost,
                                    originCost,
                                    isVideoCoinDiscount
                                ) {
                                    VidTextBoolConsumer(this@VidTextFragment).accept(it as Boolean?)
                                }
                            } else {
                                showCoinsPage()
                            }
                        } else {
                            showCoinsPage()
                        }
                    }
                ).show()
            }

        }

    }

    /**
     * Shown whenever the balance cannot cover the cost; its action opens CoinsMarketActivity.
     */
    private fun showCoinsPage() {
        DialogUtils.showNeedCoinsDialog(
            mActivity
        ) {//余额不足 充钱
            ActivityUtils.startIntent(mActivity, CoinsMarketActivity::class.java)
        }
    }

    /**
     * Uploads the selected file as the multipart field file. On success the returned image_url is
     * stored and the task is created; on failure dealImageFail refunds by default, since the coins
     * were already charged.
     */
    private fun postImg() {
        RxHttp.postForm("https://api.example/upload_file")
            .addFile("file", File(selectPath))
            .toObservable(UploadFileModel::class.java).life(this).subscribe({ cur ->
                mActivity.runOnUiThread {
                    serverImgUrl = cur.image_url
                    logd("img 2 vid item: $cur")
                    logd("img 2 vid server url: ${cur.image_url}")
                    LoadingDialog.hide()
                    doHttp(cur.image_url)
                }
            }, {
                mActivity.runOnUiThread {
                    logd("img2vid upload url err: ${it.localizedMessage}")
                    dealImageFail()
                }
            })
    }

    /**
     * Set at click time from curVideoCoinCount and passed with willCost to the charge and refund
     * calls.
     */
    private var originCost = 0// 当前一步更新的消耗
    /**
     * Set at click time from discountVideoCoinCount; this is the amount compared with the balance.
     */
    private var willCost = 0//实际消耗的

    private fun getWillCost(): Int {
        return discountVideoCoinCount
    }

    /**
     * The create-and-poll subscription; the notice dialog's callback disposes it, which stops
     * polling.
     */
    private var disposable: Disposable? = null

    private fun getOriginCost(): Int {
        return curVideoCoinCount
    }
    /**
     * Closes the plain loading dialog and shows the notice dialog, whose callback disposes the
     * polling chain and runs deleteFavDB on the IO dispatcher.
     */
    private fun doHttp(imageUrl: String) {
        LoadingDialog.hide()
        NoticeLoadingDialog.show(mActivity, false, null) {
            disposable?.dispose()
            lifecycleScope.launch(Dispatchers.IO) {
                deleteFavDB()
            }
        }
        curTaskId = "" // a failure before the new id arrives is refunded and leaves the last task's row alone
        // The prompt and the input image both follow the switch as it is now, not as it was at
        // click time.
        val prompt_str = if (sc_use_img_2_vid?.isChecked == true)
            et_prompt_img2vid?.text.toString().trim()
        else et_prompt?.text.toString().trim()
        val input_image_url = if (sc_use_img_2_vid?.isChecked == true) serverImgUrl else ""

        // After the task id arrives, the result request is resubscribed three seconds after each
        // answer by repeatWhen, retried up to three times on network errors, and takeUntil lets
        // through the first SUCCESS or FAILURE answer and then completes. Answers with other
        // statuses still reach subscribe but match neither branch there.
        disposable = RxHttp.postForm("https://api.example/ri_task_id_new")
            .add("time", "")
            .add("token", "")
            .add("width", "")
            .add("height", "")
            .add("type", -1)
            .add("steps", 20)
            .add("num_inference_steps", 30)
            .add("open_enhance", 1002)
            .add("enable_hr", false)
            .add("prompt", prompt_str)
            .add("input_img_url", input_image_url)
            .add("model_type", -1)
            .add("negative_prompt", "")
            .add("is_vip", "")
            .add("guidance_scale_image", "")
            .add("restore_faces", false)
            .add("seed", "")
            .add("num_outputs", 1)
            .add("batch_size", 1)
            .add("denoising_strength", "")
            .add("hr_second_pass_steps", 3)
            .add("hr_upscaler", "RealESRGAN_x4plus_anime_6B")
            .add("hr_scale", 2)
            .add("fps", "")
            .add("video_length", "")
            .toObservable(TaskModel::class.java)
            .flatMap { task ->
                logd("img url it.task_id: ${task.task_id}")
                // Runs on the main thread so the dialog change is safe; curTaskId is set here and
                // later read by takeTaskRowOff and the success path.
                mActivity.runOnUiThread {
                    curTaskId = task.task_id
                    NoticeLoadingDialog.showNoticeBtn()
                    lifecycleScope.launch(block = SaveVidTextTask(this@VidTextFragment)) // at once, before a SUCCESS looks the row up
                }
                // 轮询任务结果
                RxHttp.postForm("https://api.example/ri_task_result_new")
                    .add("task_id", task.task_id)
                    .toObservable(ResultModel::class.java)
                    .syncRequest()
                    .repeatWhen { it.delay(3, TimeUnit.SECONDS) }
                            .retryOnNetworkError(3)
                    .takeUntil { it.status == "SUCCESS" || it.status == "FAILURE" }
            }
            .life(this)
            .subscribe({ task ->
                logd("imh url fffniaml: $task")
                // A SUCCESS with an empty or missing result is handled as a FAILURE.
                if (task?.status == "SUCCESS" && !task.result.isNullOrEmpty()) {
                    // A usable SUCCESS needs at least one result entry; result[0] is cast to
                    // String, so a non-string first entry would throw inside this block.
                    logd("model: $task")
                    mActivity.runOnUiThread {
                        // index 0 of result is the URL opened in VideoResultActivity and index 1,
                        // when there is one, is passed to post2My as the second URL.
                        val finalUrl = task.result[0] as String
                        val imgUrl = task.result.getOrNull(1) as String? ?: ""
                        logd("video finalUrl: $finalUrl")
                        // The finished video is posted to the user's list through post2My with the
                        // prompt, an empty second argument, both URLs and the m_video kind; its
                        // callback decides between the result page and the failure path.
                        post2My(
                            mActivity = mActivity,
                            prompt = prompt_str,
                            "",
                            finalUrl, imgUrl, "m_video"
                        ) { obj ->
                            // 收藏完成
                            if (obj != null) {
                                // Copies the matching in-progress row into the finished table with
                                // the new URLs. Example: with curTaskId abc and a row whose taskId
                                // is abc, that row's id, prompt and date are kept; with no match
                                // nothing is inserted, but the event, hide and navigation still
                                // run.
                                DaoUtils.queryAllMyVideoTextDealingData().find { it.taskId == curTaskId }?.let { DaoUtils.insertMyVideoTextFinishData(MyVideoTextFinishModel(it.id, it.prompt, finalUrl, imgUrl, it.date)) }
                                EventBus.getDefault()
                                    .post(MyEvent(m_name = "add_mine_video_text_finish_db"))
                                NoticeLoadingDialog.hide()
                                // Opens VideoResultActivity with the video URL under key_url.
                                ActivityUtils.startIntent(
                                    mActivity,
                                    Bundle().apply {
                                        putString("key_url", finalUrl)
                                    },
                                    VideoResultActivity::class.java, false
                                )
                            } else {
                                // A null answer from post2My goes through the common failure path
                                // with its default refund.
                                dealImageFail()
                            }
                        }
                    }
                } else if (task?.status == "FAILURE" || task?.status == "SUCCESS") {
                    // The My videos list polls the same in-progress row and refunds when it drops
                    // it: the row is taken off here, and only whoever removed it refunds.
                    dealImageFail(refund = takeTaskRowOff())
                }
            }, { err ->
                logd("err fffniaml: ${err.message}")
                logd("err1 fffniaml: ${err.printStackTrace()}")
                // As on FAILURE: once the task exists its in-progress row is taken off, and only
                // whoever removed it refunds; a request that made no task is refunded here.
                val refund = takeTaskRowOff() || curTaskId.isBlank()
                // Example: task abc whose row is still present is deleted here and refunded; if
                // the My videos list already removed it, refund is false; a failure before any id,
                // with curTaskId blank, is refunded. The HTTP code 1301 gets its own NSFW toast
                // and refund, and every other error goes to dealImageFail.
                if (err is HttpException) {
                    val responseCode = err.code()
                    if (responseCode == 1301) {
                        mActivity.runOnUiThread {
                            LoadingDialog.hide()
                            NoticeLoadingDialog.hide()
                            Toast.makeText(
                                mActivity,
                                getString(R.string.str_content_nsfw),
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        //积分退还
                        if (refund && NetUtils.isNetworkAvailable(mActivity)) {
                            giveBackCoins(mActivity, willCost, originCost, isVideoCoinDiscount)
                        }

                    } else {
                        logd("HTTP error: $responseCode - ${err.message}")
                        // 处理其他 HTTP 错误
                        dealImageFail(refund)
                    }
                } else {
                    dealImageFail(refund)
                }

            })
    }

    /** Takes the current task's in-progress row off, when it is still there, and tells whether it was. */
    private fun takeTaskRowOff(): Boolean {
        // Scans every in-progress row for the current task id. When it finds one, it deletes it
        // and posts add_mine_video_text_dealing_db so the list can refresh; with no match it
        // changes nothing and returns false.
        val row = DaoUtils.queryAllMyVideoTextDealingData().find { it.taskId == curTaskId } ?: return false
        DaoUtils.deleteMyVideoTextDealingData(row)
        EventBus.getDefault().post(MyEvent(m_name = "add_mine_video_text_dealing_db"))
        return true
    }

    /**
     * Common failure path: closes both loading dialogs on the main thread, shows the failure toast
     * and, unless [refund] is false, refunds the charged coins when a network is available.
     */
    private fun dealImageFail(refund: Boolean = true) {
        // The dialogs and toast are switched to the main thread; the refund call itself runs on
        // whichever thread called this method.
        mActivity.runOnUiThread {
            LoadingDialog.hide()
            NoticeLoadingDialog.hide()
            Toast.makeText(
                mActivity,
                R.string.str_create_video_fail,
                Toast.LENGTH_SHORT
            ).show()
        }
        //积分退还
        if (refund && NetUtils.isNetworkAvailable(mActivity)) {
            giveBackCoins(mActivity, willCost, originCost, isVideoCoinDiscount)
        }

    }

    /**
     * Does nothing before initView has bound the prompt field.
     */
    fun setContent(content: String) {
        et_prompt?.setText(content)
    }

    /**
     * Updates only the label and skips negative values; for example -1 leaves the shown balance
     * unchanged, while 0 shows 0.
     */
    fun updateCoins(coins: Int) {
        if (coins >= 0) {
            tv_coin?.text = coins.toString()
        }
    }

    /**
     * Must run before signIn, because mGoogleSignInClient is lateinit; initView calls it. The ID
     * token is requested for the web client id stored as a string resource.
     */
    private fun initGoogleInfo() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestId()
            .requestProfile()
            .requestIdToken(getString(R.string.str_default_web_client_id))
            .requestEmail()
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso)
    }

    /**
     * The loading dialog opened here is closed by launchHelper on a non-OK result, or by
     * handleSignInResult in both its success and failure paths.
     */
    fun signIn() {
        LoadingDialog.show(mActivity, false, null)
        val signInIntent: Intent = mGoogleSignInClient.signInIntent
        logd("signIn intent: $signInIntent")
        launchHelper.launch(signInIntent)
    }


    /**
     * getResult throws ApiException for a failed sign-in, which the catch below turns into closing
     * the loading dialog and clearing is_18_years.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            // 谷歌登录成功，传给后端
            val userInfo = UserInfoModel().also {
                // Values read with a safe call and then toString become the text null when absent,
                // while the photo URL and family name fall back to an empty string.
                it.user_icon_url = if (account?.photoUrl == null) "" else account.photoUrl.toString()
                it.type = 1
                it.user_id = account?.id.toString()
                it.email = account?.email.toString()
                it.emailCheck = 1
                it.is_google_sign = 1002
                it.username = account?.displayName.toString()
                it.language =
                    Locale.getDefault().language
                it.familyName =
                    if (account?.familyName == null) "" else account.familyName.toString()
                it.givenName = account?.givenName.toString()
                it.region = Locale.getDefault().country
            }
            logd("user_info::::   $userInfo")
            // The request is stamped with the current time in milliseconds, and its token is the
            // lower-case MD5 hex of that time joined to a fixed suffix.
            val time = "" + System.currentTimeMillis()
            val key =
                HexUtils.md5ToString("${time}YOUR_TOKEN_SALT").lowercase(Locale.getDefault())
            // The is_vip value is chosen by the pref_is_vip flag and is sent both as is_vip and
            // is_active.
            val is_vip = if (App.prefs.pull("pref_is_vip", false)) {
                1002
            } else {
                10
            }//判断是否 vip
            // Example: a MY_UUID of 0123456789ab gives 456789ab, its last eight characters; a
            // shorter MY_UUID picks a random entry of userIds. A stored user_id preference takes
            // precedence over either.
            val baseLocalId =
                (if (MY_UUID.length >= 8) MY_UUID
                    .substring(MY_UUID.length - 8, MY_UUID.length) else userIds.get(
                    Random().nextInt(userIds.size)
                ))
            val localIdT = App.prefs.pull("user_id", baseLocalId)
            // A random entry of userIcons, converted by getIconId, is sent as the temporary icon.
            val baseIdSign = userIcons.get(Random().nextInt(userIcons.size))

            val userToken = App.prefs.pull("user_token", "")
            logd("userToken present: ${userToken.isNotBlank()}")
            val hashMap = hashMapOf<String, Any?>().apply {
                put("time", time)
                put("token", key)
                put("localId", MY_UUID)// 设备号
                put("email", account?.email.toString())
                put("user_token", userToken)//注册获取到的用户 使用
                put("is_vip", is_vip)
                put("user_name_temp", localIdT)
                put("user_icon_temp", getIconId(baseIdSign))
                put("language", Locale.getDefault().language)
                put("region", Locale.getDefault().country)
                put("photoURL", userInfo.user_icon_url)
                put("is_active", is_vip)
                put("is_superuser", 1001)
                put("displayName", account?.displayName.toString())
                put("user_name", account?.displayName.toString())
                put("given_name", account?.givenName.toString())
                put("createdAt", "")
                put("lastLoginAt", "")
                put("expirationTime", "")
                put("subscriptionID", "")
                put("ip_adress", "")
                put("family_name", account?.familyName.toString())
                put("lastRefreshAt", "")
            }
            // The server answer is applied on the main thread: the loading dialog closes, and when
            // data is present the coin and reload events are posted and the name, icon, email and
            // coin values are saved to preferences.
            RxHttp.postForm("https://api.example/video_get_user")
                .addAll(hashMap)
                .toObservable(UserModel::class.java)
                .life(this)
                .subscribe({
                    logd("update run run:")
                    mActivity.runOnUiThread {
                        LoadingDialog.hide()
                        val dataBody = it.data
                        dataBody?.apply {
                            // A blank user_icon_temp is stored as icon index -1; otherwise the
                            // string is parsed as an integer.
                            val use_icon_index = if (user_icon_temp.isBlank()) -1
                            else user_icon_temp.toInt()
                            EventBus.getDefault()
                                .post(MyEvent(m_name = "update_coins", coin = total_score))
                            EventBus.getDefault().post(MyEvent(m_name = "reload_my_data"))
                            App.prefs.push("user_id", user_name_temp)
                            App.prefs.push("user_id_real", username)
                            App.prefs.push("user_icon", use_icon_index)
                            App.prefs.push("user_icon_url", dataBody.user_icon_url)
                            App.prefs.push("email", email)
                            App.prefs.push("coins", total_score)
                            App.prefs.push("is_18_years", true)
                            EventBus.getDefault().post(
                                MyEvent(
                                    "update_google_sign_info"
                                )
                            )
                        }
                    }
                }, {
                    // A failed request closes the loading dialog and clears is_18_years, the same
                    // as a failed Google sign-in.
                    logd("update err run: ${it.message}")
                    mActivity.runOnUiThread {
                        LoadingDialog.hide()
                        App.prefs.push("is_18_years", false)
                    }
                })

        } catch (e: ApiException) {
            mActivity.runOnUiThread {
                LoadingDialog.hide()
                App.prefs.push("is_18_years", false)
            }

        }
    }

    fun dealVideoEngineShow() {

    }

    fun updateBottomBtnInfo() {

    }

    fun deleteFavDB() {

    }

    companion object {
        /**
         * Creates a new instance of this fragment.
         */
        fun newInstance() = VidTextFragment()

        /**
         * Answer of willCostCoins: once charged, image mode uploads first and text mode creates the
         * task directly; a failed charge closes the loading dialog with the failure toast.
         */
        fun handleResult(fragment: VidTextFragment, value: Boolean?) {
            // Only true counts as success, so both false and null close the loading dialog and
            // show the failure toast. Text mode passes serverImgUrl to doHttp, which decides what
            // to send from the switch.
            if (value == true) {
                if (fragment.sc_use_img_2_vid?.isChecked == true) fragment.postImg()
                else fragment.doHttp(fragment.serverImgUrl)
            } else {
                fragment.mActivity.runOnUiThread {
                    LoadingDialog.hide()
                    Toast.makeText(fragment.mActivity, R.string.str_create_video_fail, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
