/*
 * Lists RevenueCat Package items as coin packs that work like radio buttons. Each row's price text
 * is its package's formatted price. The coin amount, bonus text and label come from a fixed table
 * keyed by adapter position 0 to 6. selPosition starts at 5. A click marks its own row selected,
 * moves selPosition and rebinds the old row, then reports the position, the formatted price and
 * the package to the callback.
 */
package com.prirara.ai.android.func.inapp

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.prirara.ai.android.cons.logd
import com.prirara.ai.android.views.LabelView
import com.prirara.ai.video.android.R
import com.revenuecat.purchases.Package

class CoinsAdapter(data: MutableList<Package>?) :
    BaseQuickAdapter<Package, BaseViewHolder>(R.layout.layout_item_coin, data) {
    private var mItemClickCallBack: VipItemClickCallBack? = null
    /**
     * Starts with row 5, the 20000 coin pack, preselected, the row CoinsMarketActivity selects.
     */
    private var selPosition = 5
    /**
     * This -1 is overwritten before its first use, so it never reaches notifyItemChanged.
     */
    private var prevSelPosition: Int = -1
    override fun convert(holder: BaseViewHolder, item: Package) {
        val tvItemPrice = holder.getView<TextView>(R.id.tv_item_price)
        val tvItemNum = holder.getView<TextView>(R.id.tv_item_num)
        val tvProTip = holder.getView<TextView>(R.id.tv_pro_tip)
        val lvLabel = holder.getView<LabelView>(R.id.lv_label)
        tvItemPrice.text = item.product.price.formatted

        // Only the selected flag is set here. Unlike StyleAdapter, this adapter changes no
        // background or padding, so any visual change rests on the item layout's handling of the
        // selected state.
        holder.itemView.isSelected = holder.layoutPosition == selPosition
        holder.itemView.setOnClickListener {
            holder.itemView.isSelected = true
            logd("prevSelPosition: $prevSelPosition")
            logd("selPosition: $selPosition")

            prevSelPosition = selPosition
            selPosition = holder.layoutPosition
            // Example: the selection starts at 5 and row 2 is tapped, so prevSelPosition becomes 5
            // and selPosition 2. Row 5 rebinds and loses its selection. Row 2 is not rebound,
            // because its flag was set directly.
            notifyItemChanged(prevSelPosition)
            mItemClickCallBack?.onItemClick(
                holder.layoutPosition,
                item.product.price.formatted,
                item
            )
        }
        // Coin amount and bonus label depend on the package position
        when (holder.adapterPosition) {
            // The bonus is a share of the pack size. For row 2 the +150 credits are 5% of 3000,
            // and for row 5 the +4000 are 20% of 20000. Rows 0 and 1 clear the tip and hide the
            // label, so a reused holder shows no leftover bonus.
            0 -> {
                tvItemNum.text = "500"
                tvProTip.text = ""
                lvLabel.visibility = View.GONE
            }

            1 -> {
                tvItemNum.text = "1000"
                tvProTip.text = ""
                lvLabel.visibility = View.GONE
            }

            2 -> {
                tvItemNum.text = "3000"
                tvProTip.text = "+150 credits"
                lvLabel.visibility = View.VISIBLE
                lvLabel.text = "+5%"
            }

            3 -> {
                tvItemNum.text = "5000"
                tvProTip.text = "+500 credits"
                lvLabel.visibility = View.VISIBLE
                lvLabel.text = "+10%"
            }

            4 -> {
                tvItemNum.text = "10000"
                tvProTip.text = "+1500 credits"
                lvLabel.visibility = View.VISIBLE
                lvLabel.text = "+15%"
            }

            5 -> {
                tvItemNum.text = "20000"
                tvProTip.text = "+4000 credits"
                lvLabel.visibility = View.VISIBLE
                lvLabel.text = "+20%"
            }

            // No branch matches positions above 6, so such rows keep whatever text and label a
            // reused holder last held.
            6 -> {
                tvItemNum.text = "30000"
                tvProTip.text = "+8000 credits"
                lvLabel.visibility = View.VISIBLE
                lvLabel.text = context.getString(R.string.str_best_value)
            }
        }
    }

    /**
     * The listener stays null until this is called, and clicks still move the selection without
     * it.
     */
    fun setVipItemClickCallBack(itemClickCallBack: VipItemClickCallBack) {
        mItemClickCallBack = itemClickCallBack
    }

    interface VipItemClickCallBack {
        fun onItemClick(position: Int, price: String, bean: Package)
    }
}
