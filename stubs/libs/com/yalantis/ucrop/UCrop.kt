// Stand-in for uCrop (not served in this form): builds the request for UCropActivity, which crops
// the source image to the asked aspect ratio, and reads its result.
package com.yalantis.ucrop

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

class UCrop private constructor(private val source: Uri, private val destination: Uri) {
    private var ratioX = 0f
    private var ratioY = 0f

    companion object {
        const val REQUEST_CROP = 69
        const val RESULT_ERROR = 96
        internal const val EXTRA_INPUT = "com.yalantis.ucrop.InputUri"
        internal const val EXTRA_OUTPUT = "com.yalantis.ucrop.OutputUri"
        internal const val EXTRA_RATIO_X = "com.yalantis.ucrop.AspectRatioX"
        internal const val EXTRA_RATIO_Y = "com.yalantis.ucrop.AspectRatioY"
        internal const val EXTRA_ERROR = "com.yalantis.ucrop.Error"

        @JvmStatic fun of(source: Uri, destination: Uri) = UCrop(source, destination)
        @JvmStatic fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT)
        @JvmStatic fun getError(intent: Intent): Throwable? = intent.getSerializableExtra(EXTRA_ERROR) as Throwable?
    }

    /** Crop ratio x:y; without it the whole image is kept. */
    fun withAspectRatio(x: Float, y: Float) = apply { ratioX = x; ratioY = y }

    fun withOptions(options: Options) = this

    /** Starts UCropActivity; the result comes to [fragment]'s onActivityResult with REQUEST_CROP. */
    fun start(context: Context, fragment: Fragment) = fragment.startActivityForResult(
        Intent(context, UCropActivity::class.java).putExtra(EXTRA_INPUT, source).putExtra(EXTRA_OUTPUT, destination)
            .putExtra(EXTRA_RATIO_X, ratioX).putExtra(EXTRA_RATIO_Y, ratioY), REQUEST_CROP)

    class Options {
        /** The crop screen here has no controls, so there is nothing to hide. */
        fun setHideBottomControls(hide: Boolean) {}
    }
}
