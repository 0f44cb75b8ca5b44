package com.prirara.ai.android.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.prirara.ai.android.app.App
import java.io.File

object GetFileUtils {

    /**
     * Copies the content:// or file:// Uri into the app's cache (folder "picked") under its own
     * file name and returns the copy's path. With no context the app context is used.
     */
    fun uriToFileApiQ(context: Context?, uri: Uri): String {
        val ctx = context ?: App.appContext!!
        val resolver = ctx.contentResolver
        val name = if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path!!).name
        else resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        val dir = File(ctx.cacheDir, "picked").apply { mkdirs() }
        val file = File(dir, name ?: "file_${System.currentTimeMillis()}")
        resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.absolutePath
    }
}
