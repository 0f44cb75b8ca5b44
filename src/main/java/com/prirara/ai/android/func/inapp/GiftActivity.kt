/*
 * Shows a weekly event screen with a close button, a date range, a theme name, four reward lines
 * and a join button. initView shows a loading dialog and fetches a remote JSON config with RxHttp,
 * parsed as WeeklyModel and tied to this activity's lifecycle. On success it fills the text views
 * from the model's item. On both success and error it hides the loader on the UI thread. The join
 * button opens Discord through AppUtils.go2Discord, gated by BtnUtils.isValidClick.
 */
package com.prirara.ai.android.func.inapp

import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import com.prirara.ai.android.app.BaseActivity
import com.prirara.ai.android.dialog.LoadingDialog
import com.prirara.ai.android.models.WeeklyModel
import com.prirara.ai.android.utils.AppUtils
import com.prirara.ai.android.utils.BtnUtils
import com.prirara.ai.video.android.R
import com.rxjava.rxlife.life
import rxhttp.wrapper.param.RxHttp

class GiftActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_gift
    }

    override fun initView() {
        val ivClose = findViewById<AppCompatImageView>(R.id.gift_iv_close)
        val tvFromTo = findViewById<TextView>(R.id.tv_from_to)
        val tvThemeName = findViewById<TextView>(R.id.tv_theme_name)
        val tvNum1Reward = findViewById<TextView>(R.id.tv_num_1_reward)
        val tvNum2Reward = findViewById<TextView>(R.id.tv_num_2_reward)
        val tvNum3Reward = findViewById<TextView>(R.id.tv_num_3_reward)
        val tvNum4Reward = findViewById<TextView>(R.id.tv_num_4_reward)
        val btnJoin = findViewById<AppCompatButton>(R.id.btn_join)

        ivClose?.setOnClickListener {
            onBackPressed()
        }
            // The loader is shown before the request starts, and both the success handler and the
            // error handler hide it again.
            LoadingDialog.show(this, false, null)
        RxHttp.get("https://assets.example/8359/magicai1/participate_config.json")
            .toObservable(WeeklyModel::class.java)
            .life(this)
            .subscribe({ weekly ->
               runOnUiThread {
                   LoadingDialog.hide()
           // When item is null, the loader is still hidden and every text view keeps its layout
           // default.
           weekly.item?.let {
               tvFromTo.text = it.my_date
               tvThemeName.text = it.theme_name
               tvNum1Reward.text = it.num_1
               tvNum2Reward.text = it.num_2
               tvNum3Reward.text = it.num_3
               tvNum4Reward.text = it.num_4
           }
               }
            }, {
                // An error only hides the loader. Nothing is shown to the user, and the fields
                // keep their defaults.
                runOnUiThread {
                    LoadingDialog.hide()
                }
            })
        btnJoin?.setOnClickListener {
            if (BtnUtils.isValidClick())
                AppUtils.go2Discord(this)
        }
    }

}
