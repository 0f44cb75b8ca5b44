/*
 * Both TextViews switch on the same isTerms flag, so a missing or unknown extra shows the privacy
 * title and text together. tv_close only finishes the screen.
 */
package com.prirara.ai.android.func.privacy

import android.widget.TextView
import com.prirara.ai.android.app.BaseActivity
import com.prirara.ai.video.android.R

/** Shows the terms of use (extra source_from = "term_of_use") or else the privacy policy. */
class PrivacyActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_privacy

    override fun initView() {
        // The comparison is exact and case-sensitive. SettingsActivity sends either term_of_use or
        // privacy.
        val isTerms = intent.getStringExtra("source_from") == "term_of_use"
        findViewById<TextView>(R.id.tv_privacy_title).setText(
            if (isTerms) R.string.str_scr_terms_of_use else R.string.str_scr_privacy_policy
        )
        findViewById<TextView>(R.id.tv_privacy_content).setText(
            if (isTerms) R.string.str_scr_terms_text else R.string.str_scr_privacy_text
        )
        findViewById<TextView>(R.id.tv_close).setOnClickListener { finish() }
    }
}
