/*
 * Row holder for one presentation. It looks up every child view once when the holder is created,
 * so an adapter can bind the stripe, the author image, the text fields, and the calendar and
 * download controls without searching again. All twelve views are declared non-null, so the row
 * layout is expected to contain every one of these ids.
 */
package com.torvabex.torvabex.screens.presentations

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R

class PresentationHolder(v: View) : RecyclerView.ViewHolder(v) {
    var colorView: View = v.findViewById(R.id.row_presentation_view_stripe)
    var ivAuthor: ImageView = v.findViewById(R.id.row_author_image)
    var mainLayout:RelativeLayout = v.findViewById(R.id.row_presentation_main_layout)
    var tvTitle: TextView = v.findViewById(R.id.row_presentation_text_title)
    var tvSpeaker: TextView = v.findViewById(R.id.row_presentation_text_speaker)
    var tvBestPaper: TextView = v.findViewById(R.id.row_presentation_text_best_paper)
    var tvStartTime: TextView = v.findViewById(R.id.row_presentation_text_start_time)
    var tvEndTime: TextView = v.findViewById(R.id.row_presentation_text_end_time)
    var tvRoomName: TextView = v.findViewById(R.id.row_presentation_text_room_name)
    var ivCalendar: ImageView = v.findViewById(R.id.presentation_btn_toggle_calendar)
    var ivDownload: ImageButton = v.findViewById(R.id.row_presentation_image_pdf)
    var loader: ProgressBar = v.findViewById(R.id.row_presentation_progressbar)
}
