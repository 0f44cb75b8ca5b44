/*
 * Shows StyleModel items as a single-selection list, with the selection held in selPosition, which
 * starts at 0. convert gives the selected row the style_yes background and 2 dp image padding, and
 * every other row style_no with no padding. A click paints its own row at once, moves selPosition
 * and rebinds only the previously selected row so its highlight goes away. It then tells the
 * callback.
 */
package com.prirara.ai.android.func.home

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.prirara.ai.android.cons.logd
import com.prirara.ai.android.models.StyleModel
import com.prirara.ai.android.utils.DpUtils
import com.prirara.ai.android.views.CornerTransform
import com.prirara.ai.android.views.LabelView
import com.prirara.ai.video.android.R

class StyleAdapter(data: MutableList<StyleModel>?) :
    BaseQuickAdapter<StyleModel, BaseViewHolder>(R.layout.layout_style_item, data) {
    private var mItemClickCallBack: ItemClickCallBack? = null
    private var selPosition = 0
    private var prevSelPosition: Int = -1
    override fun convert(holder: BaseViewHolder, item: StyleModel) {
        val tvItemStyle = holder.getView<TextView>(R.id.tv_item_style)
        val ivItemStyle = holder.getView<AppCompatImageView>(R.id.iv_item_style)
        val ivVip = holder.getView<AppCompatImageView>(R.id.iv_vip)
        val labelText = holder.getView<LabelView>(R.id.label_text)

        tvItemStyle.text = item.type_name
        Glide.with(context).asBitmap().load(item.imgUrl).placeholder(R.drawable.style_no)
            .transform(CornerTransform(context, 8)).into(ivItemStyle)
        // The VIP badge shows only when vip is 1002, and the new label likewise only when isNew()
        // returns 1002. Any other value hides them.
        ivVip.visibility =
            if (item.vip == 1002) View.VISIBLE else View.GONE
        labelText.visibility =
            if (item.isNew() == 1002) View.VISIBLE else View.GONE
        // Selection is worked out again on every bind because holders are reused. Both branches
        // set the background and the padding, so a reused view never keeps the look of the row it
        // showed before.
        holder.itemView.isSelected = holder.layoutPosition == selPosition
        if (holder.itemView.isSelected) {
            holder.itemView.setBackgroundResource(R.drawable.style_yes)
            val padding: Int = DpUtils.dp2px(2f)
            ivItemStyle.setPadding(padding, padding, padding, padding)
        } else {
            holder.itemView.setBackgroundResource(R.drawable.style_no)
            val padding: Int = DpUtils.dp2px(0f)
            ivItemStyle.setPadding(padding, padding, padding, padding)
        }
        holder.itemView.setOnClickListener {
            // The clicked row is painted directly instead of being rebound. Example: selPosition
            // is 0 and row 3 is tapped, so prevSelPosition becomes 0 and selPosition 3. Row 0
            // rebinds as unselected, and row 3 already shows style_yes.
            val padding: Int = DpUtils.dp2px(2f)
            ivItemStyle.setPadding(padding, padding, padding, padding)
            holder.itemView.isSelected = true
            holder.itemView.setBackgroundResource(R.drawable.style_yes)

            logd("prevSelPosition: $prevSelPosition")
            logd("selPosition: $selPosition")

            // prevSelPosition is always overwritten here before use, so its initial -1 never reaches
            // notifyItemChanged. Clicking the selected row again rebinds that same row, which
            // stays selected.
            prevSelPosition = selPosition
            selPosition = holder.layoutPosition
            notifyItemChanged(prevSelPosition)
            // The selected argument is always true here, because isSelected was set to true a few
            // lines above.
            mItemClickCallBack?.onItemClick(
                holder.layoutPosition, item, holder.itemView.isSelected
            )
        }
    }

    fun setItemClickCallBack(itemClickCallBack: ItemClickCallBack) {
        mItemClickCallBack = itemClickCallBack
    }

    interface ItemClickCallBack {
        fun onItemClick(position: Int, item: StyleModel, selected: Boolean)
    }
}
