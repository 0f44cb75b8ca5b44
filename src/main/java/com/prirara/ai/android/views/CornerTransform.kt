package com.prirara.ai.android.views

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.prirara.ai.android.utils.DpUtils
import java.security.MessageDigest

/**
 * Glide transformation that center-crops to the target size and rounds the corners by
 * [radiusDp] dp, so the corners stay visible in a cropped image view.
 */
class CornerTransform(context: Context, radiusDp: Int) : BitmapTransformation() {
    private val radius = DpUtils.dp2px(context, radiusDp.toFloat())

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        return TransformationUtils.roundedCorners(pool, cropped, radius)
    }

    override fun equals(other: Any?): Boolean = other is CornerTransform && other.radius == radius

    override fun hashCode(): Int = ID.hashCode() * 31 + radius

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$ID$radius".toByteArray(CHARSET))
    }

    companion object {
        private const val ID = "com.prirara.ai.android.views.CornerTransform"
    }
}
