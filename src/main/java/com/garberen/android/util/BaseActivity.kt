package com.garberen.android.util

import androidx.appcompat.app.AppCompatActivity
import com.garberen.android.Application
import com.garberen.android.api.Repository

abstract class BaseActivity : AppCompatActivity() {
    /** The name under which the screen is logged when it is shown. */
    open val screenName: String
        get() = javaClass.simpleName

    fun repository(): Repository = Application.getInstance().repository

    override fun onResume() {
        super.onResume()
        Logger.info("Screen: $screenName")
    }
}
