/*
 * Holds the title text view of one sponsor group header row, found once when the holder is
 * created.
 */
package com.torvabex.torvabex.screens.sponsors

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torvabex.torvabex.R

class SponsorGroupHolder(v: View) : RecyclerView.ViewHolder(v) {
    var tvTitle: TextView = v.findViewById(R.id.row_sponsor_group_text_title)
}
