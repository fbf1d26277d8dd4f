/*
 * A plain button that sets its own label to the pet form's add-photo text when created, so layouts
 * need not set the text.
 */
package com.garberen.android.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.garberen.ascentsouthlakeunion.R

class AddPhotoView2(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    init {
        setText(R.string.pet_form_add_photo)
    }
}
