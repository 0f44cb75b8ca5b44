/*
 * Binds the in-progress task rows of a grid list. The generic adapter takes a label function and
 * keeps one edit flag that all rows share. The subclass builds that label from the prompt and
 * template id, and sends cancel taps to an ItemClickCallBack. Changing the flag rebinds every row,
 * so all cancel views appear or disappear together.
 */
package com.prirara.ai.android.func.video

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.prirara.ai.android.db.MyVideoDealingModel
import com.prirara.ai.video.android.R

/**
 * In-progress row: placeholder picture, "generating..." and the label of the task. A long-press
 * enters edit mode, which shows a cancel action on each row; editModel(false) leaves it.
 */
open class DealingRowAdapter<T : Any>(data: MutableList<T>?, private val label: (T) -> String) :
    BaseQuickAdapter<T, BaseViewHolder>(R.layout.layout_item_dealing, data) {
    /**
     * convert reads this flag, so a change only shows once the rows are bound again.
     */
    private var isEdit = false
    var onCancel: ((position: Int, item: T, view: View) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: T) {
        holder.setText(R.id.tv_item_prompt, label(item))
        holder.setGone(R.id.tv_item_cancel, !isEdit)
        holder.itemView.setOnLongClickListener {
            editModel(true)
            true
        }
        holder.getView<View>(R.id.tv_item_cancel).setOnClickListener {
            // The check drops taps that reach the view while it is hidden. layoutPosition is read
            // at tap time, so it follows later inserts and removals.
            if (isEdit) onCancel?.invoke(holder.layoutPosition, item, it)
        }
    }

    fun editModel(edit: Boolean) {
        // Returning early on no change avoids a full rebind, for example on a second long-press.
        if (isEdit == edit) return
        isEdit = edit
        notifyDataSetChanged()
    }
}

/**
 * Blank parts are left out of the label: prompt "cat" with template id "" shows "cat", and with
 * "t1" it shows "cat · t1".
 */
class MyVideoDealingAdapter(data: MutableList<MyVideoDealingModel>?) :
    DealingRowAdapter<MyVideoDealingModel>(data, { listOf(it.prompt, it.templateId).filter { s -> s.isNotBlank() }.joinToString(" · ") }) {

    fun setItemClickCallBack(itemClickCallBack: ItemClickCallBack) {
        // This replaces any cancel handler set before it, and a later assignment to onCancel
        // replaces this one.
        onCancel = itemClickCallBack::onCancelClick
    }

    interface ItemClickCallBack {
        fun onCancelClick(position: Int, item: MyVideoDealingModel, view: View)
    }
}
