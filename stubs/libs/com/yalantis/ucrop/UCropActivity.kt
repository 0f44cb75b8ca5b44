// Stand-in for uCrop's crop screen (not served): no UI; in onCreate it decodes the source image,
// crops the centre to the asked aspect ratio, writes the destination and returns its Uri
// (RESULT_OK), or the error (UCrop.RESULT_ERROR).
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File

class UCropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val src = intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT)!!
            val dst = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT)!!
            val rx = intent.getFloatExtra(UCrop.EXTRA_RATIO_X, 0f)
            val ry = intent.getFloatExtra(UCrop.EXTRA_RATIO_Y, 0f)
            // Decode scaled down so the longer side stays under 4096 px.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(src)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 4096) sample *= 2
            val bmp = contentResolver.openInputStream(src)!!.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: throw IllegalArgumentException("cannot decode image: $src")
            var w = bmp.width
            var h = bmp.height
            if (rx > 0 && ry > 0) {
                if (w * ry > h * rx) w = (h * rx / ry).toInt().coerceAtLeast(1) else h = (w * ry / rx).toInt().coerceAtLeast(1)
            }
            val out = Bitmap.createBitmap(bmp, (bmp.width - w) / 2, (bmp.height - h) / 2, w, h)
            val png = dst.path.orEmpty().endsWith(".png", ignoreCase = true)
            // A file destination is written directly (a content one through the resolver).
            (if (dst.scheme == "file") File(dst.path!!).outputStream() else contentResolver.openOutputStream(dst)!!).use {
                out.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
            }
            setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT, dst))
        } catch (e: Exception) {
            setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, e))
        }
        finish()
    }
}
