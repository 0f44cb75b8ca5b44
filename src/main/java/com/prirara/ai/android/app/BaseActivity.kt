package com.prirara.ai.android.app

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.prirara.ai.android.helper.AppManager

/**
 * Sets the content view from getLayoutId(), then calls initView(). Every screen is kept in
 * AppManager while it lives, so AppManager.exit() can close them all.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutId(): Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)
        setContentView(getLayoutId())
        initView()
    }

    override fun onDestroy() {
        AppManager.getInstance().removeActivity(this)
        super.onDestroy()
    }

    fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
