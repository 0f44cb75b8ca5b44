/*
 * Shows a cancelable dialog that plays a looping video over a poster image, with a prompt text and
 * two buttons under it; its width is the screen width minus 40 dp. initView fills the prompt,
 * gives each button a listener that closes the dialog and then reports true to its own callback,
 * and starts the player. onDetachedFromWindow releases the Jzvd players once the dialog leaves the
 * window.
 */
package com.prirara.ai.android.dialog

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import cn.jzvd.Jzvd
import com.bumptech.glide.Glide
import com.prirara.ai.android.inters.MyCallBack
import com.prirara.ai.android.utils.DpUtils
import com.prirara.ai.android.views.MyJzvdStd
import com.prirara.ai.video.android.R

class VideoPlayerDialog(
    context: Activity,
    private val videoUrl: String,
    private val posterUrl: String,
    private val prompt: String,
    private val copyCallBack: MyCallBack,
    private val useCallBack: MyCallBack
) : BaseDialog(
    context = context, width = DpUtils.screenWidth - DpUtils.dp2px(context, 40F), cancelable = true
) {


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Releasing here ends playback that would otherwise outlive the dialog. The call is static
        // on Jzvd, not tied to this dialog's player.
        Jzvd.releaseAllVideos()
    }

    override fun initView() {
        super.initView()
        val tvCopy = findViewById<AppCompatTextView>(R.id.tv_copy_prompt)
        val tvUse = findViewById<AppCompatTextView>(R.id.tv_use_prompt)
        val tvPrompt = findViewById<AppCompatTextView>(R.id.tv_prompt)
        tvPrompt.text = prompt
        tvCopy.setOnClickListener {
            // The dialog is dismissed before the callback runs, so the callback acts with the
            // dialog already closing.
            dismiss()
            copyCallBack.accept(true)
        }
        tvUse.setOnClickListener {
            dismiss()
            useCallBack.accept(true)
        }
        val videoPlayer = findViewById<MyJzvdStd>(R.id.jz_video)
        // The title passed to setUp is empty.
        videoPlayer.setUp(videoUrl, "")
        videoPlayer.replayTextView.visibility = View.GONE
        videoPlayer.replayTextView.text = ""

        videoPlayer.fullscreenButton.visibility = View.GONE
        videoPlayer.startVideoAfterPreloading()
        // Looping is set on the data source right after playback starts, so the clip restarts when
        // it ends.
        videoPlayer.jzDataSource.looping = true
        Glide.with(context).load(posterUrl).into(videoPlayer.posterImageView)

    }

    override fun getLayoutId(): Int {
        return R.layout.video_param_tip_dialog_layout
    }

}
