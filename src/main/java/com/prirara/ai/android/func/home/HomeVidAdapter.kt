/*
 * Binds StyleModel items into cards and sends taps to one optional ItemClickCallBack. Each card
 * loads imgUrl through Glide as a bitmap, with a placeholder and CornerTransform rounding of 8. A
 * tap on the card calls onItemClick, and a tap on the style text calls onItemUseClick. Both pass
 * holder.layoutPosition as read at click time, not at bind time.
 */
package com.prirara.ai.android.func.home

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.prirara.ai.android.models.StyleModel
import com.prirara.ai.android.utils.BtnUtils
import com.prirara.ai.android.views.CornerTransform
import com.prirara.ai.video.android.R

class HomeVidAdapter(data: MutableList<StyleModel>?) :
    BaseQuickAdapter<StyleModel, BaseViewHolder>(R.layout.layout_home_vid_item, data) {
    private var mItemClickCallBack: ItemClickCallBack? = null
    override fun convert(holder: BaseViewHolder, item: StyleModel) {
        val tvItemStyle = holder.getView<AppCompatTextView>(R.id.tv_item_style)
        val ivItemStyle = holder.getView<AppCompatImageView>(R.id.iv_item_style)
        Glide.with(context).asBitmap()
            .load(item.imgUrl)
            .placeholder(R.drawable.ic_img_item_bg)
            .transform(CornerTransform(context, 8))
            .into(ivItemStyle)
        holder.itemView.setOnClickListener {
            // Until setItemClickCallBack is called the callback is null, so taps do nothing.
            mItemClickCallBack?.onItemClick(holder.layoutPosition, item, holder.itemView)
        }
        tvItemStyle.setOnClickListener {
            // The use tap is forwarded only when BtnUtils.isValidClick passes. The plain card tap
            // has no such gate.
            if (BtnUtils.isValidClick())
                mItemClickCallBack?.onItemUseClick(holder.layoutPosition, item, holder.itemView)
        }
    }

    fun setItemClickCallBack(itemClickCallBack: ItemClickCallBack) {
        mItemClickCallBack = itemClickCallBack
    }

    interface ItemClickCallBack {
        fun onItemClick(position: Int, item: StyleModel, view: View)
        fun onItemUseClick(position: Int, item: StyleModel, view: View)
    }
}
