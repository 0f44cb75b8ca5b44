package com.prirara.ai.android.dialog

import android.app.Activity
import android.graphics.Paint
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.prirara.ai.android.app.App
import com.prirara.ai.android.inters.MyCallBack
import com.prirara.ai.android.utils.DpUtils
import com.prirara.ai.video.android.R

/**
 * Confirms the coins a video costs. Confirm stores the "don't show again" tick under
 * [notShowKey], dismisses and calls back with true; cancel only dismisses.
 */
class MyCostCoinDialog(
    activity: Activity,
    private val willCost: Int,
    private val originCost: Int,
    private val vipFlag: Int,
    private val notShowKey: String,
    private val callBack: MyCallBack
) : BaseDialog(
    context = activity, width = DpUtils.screenWidth - DpUtils.dp2px(activity, 40F), cancelable = true
) {

    override fun initView() {
        super.initView()
        val tvCost = findViewById<TextView>(R.id.dlg_cost)
        val tvOriginCost = findViewById<TextView>(R.id.dlg_origin_cost)
        val cbNotShow = findViewById<CheckBox>(R.id.dlg_not_show)
        // 1002 means the discount is on: the discounted cost stands beside the struck-through full one.
        if (vipFlag == 1002) {
            tvCost.text = context.getString(R.string.str_dlg_coins, willCost)
            tvOriginCost.text = context.getString(R.string.str_dlg_coins, originCost)
            tvOriginCost.paintFlags = tvOriginCost.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            tvOriginCost.visibility = View.VISIBLE
        } else {
            tvCost.text = context.getString(R.string.str_dlg_coins, originCost)
        }
        findViewById<View>(R.id.dlg_cancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.dlg_ok).setOnClickListener {
            if (cbNotShow.isChecked) App.prefs.push(notShowKey, true)
            dismiss()
            callBack.accept(true)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_cost_coin
    }
}
