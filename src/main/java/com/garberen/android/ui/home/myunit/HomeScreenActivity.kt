/*
 * Home screen. createIntent is static so Java code can call it, and the intent it builds carries
 * no extras.
 */
package com.garberen.android.ui.home.myunit

import android.content.Context
import android.content.Intent
import com.garberen.android.util.BaseActivity

class HomeScreenActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, HomeScreenActivity::class.java)
    }
}
