package com.prirara.ai.android.app

import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.Utils
import com.prirara.ai.android.db.DaoMaster
import com.prirara.ai.android.db.DaoSession
import com.prirara.ai.video.android.R
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        // Without a manifest merger, utilcodex's own start-up provider is not in the manifest.
        Utils.init(this)
        prefs = Prefs(this)
        daoInstance = DaoMaster(DaoMaster.OpenHelper(this, "ai_video.db").writableDatabase).newSession()
        Purchases.configure(PurchasesConfiguration.Builder(this, getString(R.string.str_revenuecat_api_key)).build())
    }

    companion object {
        lateinit var prefs: Prefs
        var appContext: Context? = null
        var daoInstance: DaoSession? = null
    }
}

/**
 * Key/value store over the SharedPreferences file "app_prefs". The default's type picks the stored
 * type that is read; a missing key or a value stored under another type gives the default.
 */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun <T> pull(key: String, default: T): T = try {
        when (default) {
            is Int -> sp.getInt(key, default)
            is Long -> sp.getLong(key, default)
            is Boolean -> sp.getBoolean(key, default)
            else -> sp.getString(key, null) ?: default
        } as T
    } catch (e: ClassCastException) {
        default
    }

    /** Int, Long, Boolean or String; a null value removes the key. */
    fun <T> push(key: String, value: T) {
        val editor = sp.edit()
        when (value) {
            null -> editor.remove(key)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
