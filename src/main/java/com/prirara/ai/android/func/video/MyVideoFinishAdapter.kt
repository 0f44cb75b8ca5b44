/*
 * Binds finished-video rows through three accessor functions, so one layout serves several stored
 * models. Every tap first passes the app-wide BtnUtils throttle. The row tap hands the video
 * address to VideoResultActivity, and the optional use action hands the whole item to onUse.
 */
package com.prirara.ai.android.func.video

import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.prirara.ai.android.utils.ActivityUtils
import com.prirara.ai.android.utils.BtnUtils
import com.prirara.ai.video.android.R

/**
 * Finished row: picture and text; a tap opens the video in VideoResultActivity. The "use" action
 * shows only when onUse is given.
 */
class MyVideoFinishAdapter<T : Any>(
    private val img: (T) -> String,
    private val text: (T) -> String,
    private val video: (T) -> String,
    private val onUse: ((T) -> Unit)? = null
) : BaseQuickAdapter<T, BaseViewHolder>(R.layout.layout_item_finish, null) {

    override fun convert(holder: BaseViewHolder, item: T) {
        Glide.with(context).load(img(item)).placeholder(R.drawable.ic_img_item_bg).centerCrop()
            .into(holder.getView<ImageView>(R.id.iv_item_img))
        holder.setText(R.id.tv_item_prompt, text(item))
        // With no onUse the view is hidden, and its listener does nothing because the safe call is
        // skipped.
        holder.setGone(R.id.tv_item_use, onUse == null)
        holder.getView<android.view.View>(R.id.tv_item_use).setOnClickListener {
            // BtnUtils keeps one timestamp for the whole app, so a tap within 500 ms of any other
            // valid tap is ignored.
            if (BtnUtils.isValidClick()) onUse?.invoke(item)
        }
        holder.itemView.setOnClickListener {
            if (BtnUtils.isValidClick()) {
                ActivityUtils.startIntent(context, Bundle().apply {
                    // VideoResultActivity reads the address back under this same key.
                    putString("key_url", video(item))
                }, VideoResultActivity::class.java, false)
            }
        }
    }
}
