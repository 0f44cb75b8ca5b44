/*
 * Shows the name passed as key_user_name and an avatar. A stored user_icon_url is loaded with
 * Glide; otherwise the stored user_icon value goes through getRes. A five-column grid lists
 * userIcons, and a pick stores its id, updates the avatar and posts new_user_icon on EventBus.
 * Deleting the account only posts account_delete and closes the screen, leaving the handling to
 * EventBus subscribers.
 */
package com.prirara.ai.android.func.user

import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.prirara.ai.android.app.App
import com.prirara.ai.android.app.BaseActivity
import com.prirara.ai.android.cons.getIconId
import com.prirara.ai.android.cons.getRes
import com.prirara.ai.android.cons.userIcons
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.video.android.R
import de.hdodenhof.circleimageview.CircleImageView
import org.greenrobot.eventbus.EventBus

/** User name and avatar; picks one of the ten avatars; deletes the account (Mine signs out). */
class UserDetailActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_user_detail

    override fun initView() {
        val ivAvatar = findViewById<CircleImageView>(R.id.iv_avatar)
        findViewById<TextView>(R.id.tv_user_name).text = intent.getStringExtra("key_user_name") ?: ""
        // An empty or blank URL falls through to the local icon. When no icon was ever stored, -1
        // is the value passed to getRes.
        val iconUrl = App.prefs.pull("user_icon_url", "")
        if (iconUrl.isNotBlank()) {
            Glide.with(this).load(iconUrl).placeholder(R.drawable.ic_avator1).into(ivAvatar)
        } else {
            ivAvatar.setImageResource(getRes(App.prefs.pull("user_icon", -1)))
        }
        val adapter = object : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.layout_item_avatar, userIcons.toMutableList()) {
            override fun convert(holder: BaseViewHolder, item: Int) {
                holder.setImageResource(R.id.iv_item_avatar, item)
            }
        }
        // Stores getIconId(res) rather than the drawable resource, and getRes turns the stored
        // value back into a drawable above. user_icon_url is left unchanged, so a saved URL is
        // still shown first the next time this screen opens.
        adapter.setOnItemClickListener { _, _, position ->
            val res = adapter.data[position]
            App.prefs.push("user_icon", getIconId(res))
            ivAvatar.setImageResource(res)
            EventBus.getDefault().post(MyEvent("new_user_icon"))
        }
        findViewById<RecyclerView>(R.id.rv_avatars).apply {
            layoutManager = GridLayoutManager(this@UserDetailActivity, 5)
            this.adapter = adapter
        }
        findViewById<TextView>(R.id.tv_delete_account).setOnClickListener {
            EventBus.getDefault().post(MyEvent("account_delete"))
            finish()
        }
        findViewById<TextView>(R.id.tv_close).setOnClickListener { finish() }
    }
}
