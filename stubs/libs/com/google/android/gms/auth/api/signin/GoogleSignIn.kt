// Stand-in for Google Sign-In (service not rebuilt): the sign-in intent opens SignInStandInActivity, where
// the user types an email and a name; the account is built from what was typed.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSignInOptions private constructor(val email: Boolean, val profile: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var email = options.email
        private var profile = options.profile
        fun requestId() = this
        fun requestProfile() = apply { profile = true }
        /** The stand-in issues no ID tokens. */
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = apply { email = true }
        fun build() = GoogleSignInOptions(email, profile)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(email = false, profile = true)
    }
}

class GoogleSignInAccount(
    val id: String, val email: String?, val displayName: String?,
    val givenName: String?, val familyName: String?, val photoUrl: Uri?
)

class GoogleSignInClient(private val activity: Activity, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(activity, SignInStandInActivity::class.java)
            .putExtra(SignInStandInActivity.ASK_EMAIL, options.email).putExtra(SignInStandInActivity.ASK_PROFILE, options.profile)

    /** The stand-in keeps no session, so signing out always succeeds. */
    fun signOut() = Task<Void>(null, null)
}

object GoogleSignIn {
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    /** The account that SignInStandInActivity returned, or a failed task (12501, cancelled) when there is none. */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra(SignInStandInActivity.ID) ?: return Task(null, ApiException(12501, "cancelled"))
        return Task(GoogleSignInAccount(id, data.getStringExtra(SignInStandInActivity.EMAIL), data.getStringExtra(SignInStandInActivity.NAME),
            data.getStringExtra(SignInStandInActivity.GIVEN_NAME), data.getStringExtra(SignInStandInActivity.FAMILY_NAME),
            data.getStringExtra(SignInStandInActivity.PHOTO)?.let { Uri.parse(it) }), null)
    }
}
