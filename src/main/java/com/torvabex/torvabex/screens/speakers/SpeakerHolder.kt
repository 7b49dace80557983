/*
 * Keeps the views of one speaker row, looked up once, so an adapter can fill in the name, work
 * affiliation and presentations count on each bind.
 */
package com.torvabex.torvabex.screens.speakers

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torvabex.torvabex.R

class SpeakerHolder(v: View) : RecyclerView.ViewHolder(v) {

    var mainLayout     : RelativeLayout = v.findViewById(R.id.row_speaker_main_layout)
    var tvName         : TextView       = v.findViewById(R.id.row_speaker_tv_name)
    var tvWorkAffiliation : TextView     = v.findViewById(R.id.row_speaker_tv_work_affiliation)
    var tvPresentationsCount : TextView    = v.findViewById(R.id.row_speaker_tv_presentations_count)
}
