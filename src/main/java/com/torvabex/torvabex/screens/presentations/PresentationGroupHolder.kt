/*
 * Row holder for a presentation group header. It caches its title view once at construction, so
 * binding avoids repeated lookups.
 */
package com.torvabex.torvabex.screens.presentations

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R

class PresentationGroupHolder(v: View) : RecyclerView.ViewHolder(v) {
    var tvTitle: TextView

    init {
        tvTitle = v.findViewById(R.id.row_presentation_group_text_title)
    }
}
