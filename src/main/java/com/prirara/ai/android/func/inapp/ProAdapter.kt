/*
 * Selection lives only in selPosition, where -1 means none. A tap redraws the old and new rows
 * through notifyItemChanged, so convert sets isSelected again. It then passes the position, the
 * product sku and the Package to the registered callback, if one is set.
 */
package com.prirara.ai.android.func.inapp

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.prirara.ai.video.android.R
import com.revenuecat.purchases.Package

/**
 * Subscription packages with their prices. No row is selected at start; a tap selects that row
 * alone and reports it.
 */
class ProAdapter(data: MutableList<Package>?) :
    BaseQuickAdapter<Package, BaseViewHolder>(R.layout.layout_item_pro, data) {
    private var mItemClickCallBack: VipItemClickCallBack? = null
    private var selPosition = -1

    override fun convert(holder: BaseViewHolder, item: Package) {
        holder.setText(R.id.tv_item_price, item.product.price.formatted)
        holder.itemView.isSelected = holder.layoutPosition == selPosition
        holder.itemView.setOnClickListener {
            val old = selPosition
            // layoutPosition is read when the tap happens, not when the row was bound. Example:
            // with row 2 selected, a tap on row 0 sets old to 2 and redraws row 2 unselected and
            // row 0 selected. Tapping the selected row again just redraws it and reports it again.
            selPosition = holder.layoutPosition
            if (old >= 0) notifyItemChanged(old)
            notifyItemChanged(selPosition)
            mItemClickCallBack?.onItemClick(selPosition, item.product.sku, item)
        }
    }

    /**
     * Resets to -1 and redraws only the row that was selected. The callback is not called.
     */
    fun clearClick() {
        val old = selPosition
        selPosition = -1
        if (old >= 0) notifyItemChanged(old)
    }

    fun setVipItemClickCallBack(itemClickCallBack: VipItemClickCallBack) {
        mItemClickCallBack = itemClickCallBack
    }

    interface VipItemClickCallBack {
        fun onItemClick(position: Int, sku: String, pk: Package)
    }
}
