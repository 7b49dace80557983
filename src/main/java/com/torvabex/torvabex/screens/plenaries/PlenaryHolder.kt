/*
 * Looks up the six views of one plenary row once, when the holder is created, so PlenaryAdapter
 * can fill them on each bind.
 */
package com.torvabex.torvabex.screens.plenaries

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R

class PlenaryHolder(v: View) : RecyclerView.ViewHolder(v) {
    var tvScheduledOn: TextView = v.findViewById(R.id.row_plenary_tv_start_time)
    var ivImage: ImageView = v.findViewById(R.id.row_plenary_image)
    var tvTitle: TextView = v.findViewById(R.id.row_plenary_tv_title)
    var tvAuthors: TextView = v.findViewById(R.id.row_plenary_tv_authors)
    /**
     * Typed as View because the adapter only sets a click listener on it.
     */
    var btnDownload: View = v.findViewById<ImageButton>(R.id.row_plenary_image_pdf)
    var progressBar: ProgressBar = v.findViewById(R.id.row_plenary_progressbar)
}
