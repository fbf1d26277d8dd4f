/*
 * View helpers for the sign-in screens: ConstraintLayout constraint edits, input styling and a
 * building spinner. connect and disconnect each copy the layout's current constraints, change one
 * of them and apply the whole set back. Calls therefore combine, but each one rebuilds the full
 * set.
 */
package com.garberen.android.ui.login

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import com.garberen.android.data.model.Building

private inline fun ConstraintLayout.changeConstraints(change: (ConstraintSet) -> Unit) {
    val set = ConstraintSet()
    // clone copies every child's current constraints, so only the edited one differs when the set
    // is applied back.
    set.clone(this)
    change(set)
    set.applyTo(this)
}

fun ConstraintLayout.connect(startId: Int, startSide: Int, endId: Int, endSide: Int) =
    changeConstraints { it.connect(startId, startSide, endId, endSide) }

fun ConstraintLayout.disconnect(viewId: Int, side: Int) = changeConstraints { it.clear(viewId, side) }

fun EditText.styleInput() {
    maxLines = 1
}

fun EditText.setColor(color: Int) {
    setTextColor(color)
    setHintTextColor(color)
    // Text, hint and underline tint all take the one color.
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}

/** Building selector of the more-info step. */
class BuildingSelectView(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {
    private var items: List<Building> = emptyList()

    /**
     * Null before any buildings are set or when nothing is selected (position -1), because
     * getOrNull returns null for positions out of range.
     */
    val selectedBuildingId: String? get() = items.getOrNull(selectedItemPosition)?.id

    fun setBuildings(buildings: List<Building>) {
        // Stores the list only, and the spinner shows it after refresh. selectedBuildingId reads
        // the new list at once, so call refresh right after to keep the two in step.
        items = buildings
    }

    fun refresh() {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items.map { it.name })
    }

    fun setColor(color: Int) = ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}
