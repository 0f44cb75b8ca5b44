/*
 * Groups stateless device and app helpers. Emulator checks combine build properties, qemu files
 * and the CPU description. Other helpers test the SDK level, read the screen size and package
 * versions, and start view intents for the store page and for the Discord address held in
 * resources.
 */
package com.prirara.ai.android.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.prirara.ai.video.android.R
import java.io.File

object AppUtils {

    /** Build properties of an emulator, or the files of its qemu pipes. */
    fun isEmulator() = isEmulatorDevice() ||
            listOf("/dev/socket/qemud", "/dev/qemu_pipe", "/system/bin/qemu-props").any { File(it).exists() }

    /**
     * API level 29 is Android 10 and 33 is Android 13.
     */
    fun isAbove29() = Build.VERSION.SDK_INT >= 29

    fun isAbove33() = Build.VERSION.SDK_INT >= 33

    /** "WxH" in pixels. */
    fun getScreenResolution(activity: Activity): String {
        val metrics = activity.resources.displayMetrics
        // For example, a 1080 by 2400 display gives "1080x2400".
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    /**
     * A null versionName gives an empty string.
     */
    fun getAppVersionName(activity: Activity): String =
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""

    /**
     * getLongVersionCode joins the major and minor codes, and toInt keeps the low 32 bits, which
     * is the plain versionCode when no major code is set.
     */
    fun getAppVersionCode(context: Context): Int =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()

    /** Reads /proc/cpuinfo: an x86 CPU or the goldfish/ranchu emulator boards. Blocking. */
    fun isEmulatorByCpu(): Boolean = try {
        // Any read error, such as a missing or unreadable file, returns false.
        val info = File("/proc/cpuinfo").readText().lowercase()
        // genuineintel and authenticamd match any x86 processor, so a real x86 device also returns
        // true.
        listOf("genuineintel", "authenticamd", "goldfish", "ranchu").any { info.contains(it) }
    } catch (e: Exception) {
        false
    }

    /**
     * One match is enough: a fingerprint starting with "generic" returns true whatever the other
     * fields hold.
     */
    fun isEmulatorDevice(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
                Build.FINGERPRINT.contains("emulator") || Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
                Build.MANUFACTURER.contains("Genymotion") || Build.PRODUCT.contains("sdk") ||
                Build.PRODUCT.contains("emulator") || Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu")

    /** Opens the app's page in the store app, or on the Play web site when there is none. */
    fun go2market(activity: Activity) {
        val id = activity.packageName
        try {
            // Without an app that handles the market scheme this throws ActivityNotFoundException,
            // and the web page is opened instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            // This call can still throw when no app handles https.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id"))
            )
        }
    }

    fun go2Discord(activity: Activity) {
        // The address comes from resources and is opened by whichever app handles it.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.str_discord_url))))
    }
}
