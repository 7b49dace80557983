/*
 * Holds the logo image view of one sponsor row, found once when the holder is created.
 */
package com.torvabex.torvabex.screens.sponsors

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.torvabex.torvabex.R

class SponsorHolder(v: View) : RecyclerView.ViewHolder(v) {
    var logoImageView: ImageView = v.findViewById(R.id.row_sponsor_logo)
}
