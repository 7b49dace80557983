/*
 * Holds one room row's name text, presentation count text and outer layout, each looked up once
 * when the holder is built.
 */
package com.torvabex.torvabex.screens.rooms

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R

class RoomsHolder(v: View) : RecyclerView.ViewHolder(v) {
    var tvName: TextView = v.findViewById(R.id.row_room_tv_name)
    var tvPresentationsCount: TextView = v.findViewById(R.id.row_room_tv_presentations_count)
    var mainLayout: RelativeLayout = v.findViewById(R.id.row_room_main_layout)
}
