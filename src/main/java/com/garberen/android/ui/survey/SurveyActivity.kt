/*
 * Survey screen whose launch intent carries the survey id under "extra_survey_id". newIntent is
 * static so Java code can call it.
 */
package com.garberen.android.ui.survey

import android.content.Context
import android.content.Intent
import com.garberen.android.util.BaseActivity

class SurveyActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun newIntent(context: Context, surveyId: String) =
            Intent(context, SurveyActivity::class.java).putExtra("extra_survey_id", surveyId)
    }
}
