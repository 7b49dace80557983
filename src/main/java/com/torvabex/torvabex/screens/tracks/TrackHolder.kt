/*
 * Holds the views of one track row, looked up once when the holder is created so TracksAdapter can
 * fill them on each bind without searching again.
 */
package com.torvabex.torvabex.screens.tracks

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R

class TrackHolder(v: View) : RecyclerView.ViewHolder(v){
    var tvTitle: TextView = v.findViewById(R.id.row_track_tv_title)
    var tvOrganizers: TextView = v.findViewById(R.id.row_track_tv_organizers)
    var colorView: View = v.findViewById(R.id.row_track_view_stripe)
    var layout: RelativeLayout = v.findViewById(R.id.row_tracks_layout)
}
