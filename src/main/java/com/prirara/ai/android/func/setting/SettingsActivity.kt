/*
 * Settings screen whose rows open the VIP purchase screen, the gift screen, or PrivacyActivity
 * with a source_from extra. tv_close finishes the screen. Every tap that opens a screen must first
 * pass BtnUtils.isValidClick().
 */
package com.prirara.ai.android.func.setting

import android.os.Bundle
import android.widget.TextView
import com.prirara.ai.android.app.BaseActivity
import com.prirara.ai.android.func.inapp.GiftActivity
import com.prirara.ai.android.func.inapp.GoogleInAppVipActivity
import com.prirara.ai.android.func.privacy.PrivacyActivity
import com.prirara.ai.android.utils.ActivityUtils
import com.prirara.ai.android.utils.BtnUtils
import com.prirara.ai.video.android.R

class SettingsActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_settings

    override fun initView() {
        findViewById<TextView>(R.id.tv_close).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_set_vip).setOnClickListener {
            if (BtnUtils.isValidClick()) ActivityUtils.startIntent(this, GoogleInAppVipActivity::class.java)
        }
        findViewById<TextView>(R.id.tv_set_gift).setOnClickListener {
            if (BtnUtils.isValidClick()) ActivityUtils.startIntent(this, GiftActivity::class.java)
        }
        findViewById<TextView>(R.id.tv_set_terms).setOnClickListener { openPage("term_of_use") }
        findViewById<TextView>(R.id.tv_set_privacy).setOnClickListener { openPage("privacy") }
    }

    /**
     * Puts sourceFrom under source_from, the key PrivacyActivity reads. There "term_of_use" shows
     * the terms, and "privacy" falls to the policy branch.
     */
    private fun openPage(sourceFrom: String) {
        if (!BtnUtils.isValidClick()) return
        ActivityUtils.startIntent(this, Bundle().apply {
            putString("source_from", sourceFrom)
        }, PrivacyActivity::class.java, false)
    }
}
