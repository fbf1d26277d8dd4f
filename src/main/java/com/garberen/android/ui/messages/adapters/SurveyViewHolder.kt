/*
 * Shows a survey's name and expiry text, and opens SurveyActivity for that survey's id when the
 * row is tapped.
 */
package com.garberen.android.ui.messages.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.data.messagable.SurveyMessagable
import com.garberen.android.ui.survey.SurveyActivity
import com.garberen.ascentsouthlakeunion.R

class SurveyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
       fun bind(surveyMessagable: SurveyMessagable) {
        itemView.findViewById<TextView>(R.id.surveyMessagableName).text = surveyMessagable.name
        itemView.findViewById<TextView>(R.id.surveyMessagableExpiresOn).text = surveyMessagable.expiresOn
        // The listener is replaced on every bind, so a recycled row opens the survey it currently
        // shows.
        itemView.setOnClickListener {
            itemView.context.startActivity(SurveyActivity.newIntent(itemView.context, surveyMessagable.id))
        }
    }
}
