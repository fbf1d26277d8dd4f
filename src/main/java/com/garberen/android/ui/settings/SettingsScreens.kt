/*
 * Three settings screens with no behavior of their own beyond BaseActivity.
 */
package com.garberen.android.ui.settings

import com.garberen.android.util.BaseActivity

class ChangePhotoActivity : BaseActivity()

class NotificationSettingsActivity : BaseActivity()

class CreateFeedbackActivity : BaseActivity()
