// Stand-in for Google UMP consent (service not rebuilt): the consent update is asked and answers on the
// main thread that no consent is required, so no form is available and none shows.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentRequestParameters(val tagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var underAge = false
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = apply { this.underAge = underAge }
        fun build() = ConsentRequestParameters(underAge)
    }
}

class FormError(val errorCode: Int, val message: String)

class ConsentInformation internal constructor(internal val context: Context) {
    enum class ConsentStatus { UNKNOWN, REQUIRED, NOT_REQUIRED, OBTAINED }
    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(formError: FormError) }

    var consentStatus = ConsentStatus.UNKNOWN
        private set
    /** The parameters of the last update asked for; null until one is asked. */
    var requestedWith: ConsentRequestParameters? = null
        private set
    /** No consent is required here, so there is never a form. */
    val isConsentFormAvailable get() = consentStatus == ConsentStatus.REQUIRED

    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener, onFailure: OnConsentInfoUpdateFailureListener
    ) {
        requestedWith = params
        Handler(Looper.getMainLooper()).post {
            consentStatus = ConsentStatus.NOT_REQUIRED
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(formError: FormError?) }
    fun show(activity: Activity, onDismissed: OnConsentFormDismissedListener)
}

fun interface OnConsentFormLoadSuccessListener { fun onConsentFormLoadSuccess(form: ConsentForm) }
fun interface OnConsentFormLoadFailureListener { fun onConsentFormLoadFailure(formError: FormError?) }

object UserMessagingPlatform {
    private var info: ConsentInformation? = null

    /** One ConsentInformation per application. */
    fun getConsentInformation(context: Context): ConsentInformation =
        info?.takeIf { it.context === context.applicationContext }
            ?: ConsentInformation(context.applicationContext).also { info = it }

    /** There is no form to load: answers the failure listener on the main thread. */
    fun loadConsentForm(context: Context, onLoaded: OnConsentFormLoadSuccessListener, onFailure: OnConsentFormLoadFailureListener) {
        Handler(Looper.getMainLooper()).post { onFailure.onConsentFormLoadFailure(FormError(3, "No available form")) }
    }
}
