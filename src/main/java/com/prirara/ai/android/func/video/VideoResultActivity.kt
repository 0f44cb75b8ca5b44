/*
 * Full-screen player page. getLayoutId supplies the layout, and initView wires the close button
 * and starts the video from the intent in a loop. The shared player is released when the page is
 * destroyed.
 */
package com.prirara.ai.android.func.video

import android.view.View
import android.widget.TextView
import cn.jzvd.Jzvd
import com.prirara.ai.android.app.BaseActivity
import com.prirara.ai.android.views.MyJzvdStd
import com.prirara.ai.video.android.R

/** Plays the video of extra key_url in a loop. */
class VideoResultActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_video_result

    override fun initView() {
        findViewById<TextView>(R.id.tv_close).setOnClickListener { finish() }
        findViewById<MyJzvdStd>(R.id.jz_video).apply {
            // A missing extra gives an empty address.
            setUp(intent.getStringExtra("key_url") ?: "", "")
            fullscreenButton.visibility = View.GONE
            startVideoAfterPreloading()
            // Looping is switched on after playback is requested.
            jzDataSource.looping = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Jzvd holds its players statically, so releasing them here stops playback once the page
        // closes.
        Jzvd.releaseAllVideos()
    }
}
