// Stand-in for the Google account picker (Google Sign-In is not rebuilt): a screen built in code with an
// email, a name and an optional photo URL field. OK returns RESULT_OK with the account typed; Cancel and back return RESULT_CANCELED.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.util.UUID

class SignInStandInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val email = EditText(this).apply { id = EMAIL_FIELD; hint = "Email"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        val name = EditText(this).apply { id = NAME_FIELD; hint = "Name" }
        val photo = EditText(this).apply { id = PHOTO_FIELD; hint = "Photo URL (optional)"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
        val ok = Button(this).apply { id = OK_BUTTON; text = "OK" }
        val cancel = Button(this).apply { id = CANCEL_BUTTON; text = "Cancel" }
        ok.setOnClickListener {
            val mail = email.text.toString().trim()
            val full = name.text.toString().trim().replace(Regex("\\s+"), " ")
            if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) { email.error = "Enter an email address"; return@setOnClickListener }
            if (full.isEmpty()) { name.error = "Enter a name"; return@setOnClickListener }
            val data = Intent().putExtra(ID, UUID.nameUUIDFromBytes(mail.lowercase().toByteArray()).mostSignificantBits.toULong().toString())
            if (intent.getBooleanExtra(ASK_EMAIL, false)) data.putExtra(EMAIL, mail)
            if (intent.getBooleanExtra(ASK_PROFILE, true)) data.putExtra(NAME, full).putExtra(GIVEN_NAME, full.substringBefore(' '))
                .putExtra(FAMILY_NAME, full.substringAfter(' ', "").ifEmpty { null })
                .putExtra(PHOTO, photo.text.toString().trim().ifEmpty { null })
            setResult(RESULT_OK, data)
            finish()
        }
        cancel.setOnClickListener { setResult(RESULT_CANCELED); finish() }
        setResult(RESULT_CANCELED)   // back leaves with this
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf<View>(email, name, photo, ok, cancel).forEach { addView(it) }
        })
    }

    companion object {
        @JvmField val EMAIL_FIELD = View.generateViewId()
        @JvmField val NAME_FIELD = View.generateViewId()
        @JvmField val PHOTO_FIELD = View.generateViewId()
        @JvmField val OK_BUTTON = View.generateViewId()
        @JvmField val CANCEL_BUTTON = View.generateViewId()
        internal const val ASK_EMAIL = "ask_email"
        internal const val ASK_PROFILE = "ask_profile"
        internal const val ID = "account_id"
        internal const val EMAIL = "account_email"
        internal const val NAME = "account_name"
        internal const val GIVEN_NAME = "account_given_name"
        internal const val FAMILY_NAME = "account_family_name"
        internal const val PHOTO = "account_photo"
    }
}
