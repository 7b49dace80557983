/*
 * Runs once before the description is drawn. It collapses a long presentation description to three
 * lines and wires a read-more arrow that expands or collapses it. The expanded state is kept in
 * the controller's fullSynopsisVisible flag. The arrow's click handler flips that flag together
 * with the arrow icon, the label text and the line limit.
 */
package com.torvabex.torvabex.screens.presentations

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.torvabex.torvabex.R
import com.torvabex.torvabex.utils.NonScrollingTextView

class PreDrawReadMoreListener(
    private val v: View,
    private val controller: PresentationDetailsController
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {

        // Unregistering first means the layout changes below, which cause another draw pass, do
        // not run this check again; the listener must have been added to this same view's
        // observer.
        v.findViewById<NonScrollingTextView>(R.id.presentation_detail_text_description)
            .viewTreeObserver
            .removeOnPreDrawListener(this)

        // If there are more than 3 lines
        if (v.findViewById<NonScrollingTextView>(R.id.presentation_detail_text_description).lineCount > 3) {
            v.findViewById<NonScrollingTextView>(R.id.presentation_detail_text_description).maxLines =
                3
            v.findViewById<RelativeLayout>(R.id.read_more_presentation_layout).visibility =
                View.VISIBLE

            val arrowImageView = v.findViewById<ImageView>(R.id.iv_arrow_presentation_read_more)
            // The flag is read at click time: true means the text is expanded, so a tap collapses
            // it to three lines with the read-more label; false means it is collapsed, so a tap
            // expands it with the show-less label.
            arrowImageView.setOnClickListener {
                if (controller.fullSynopsisVisible) {
                    controller.fullSynopsisVisible = false
                    v.findViewById<ImageView>(R.id.iv_arrow_presentation_read_more)
                        .setImageResource(R.drawable.ic_arrow_down)
                    v.findViewById<TextView>(R.id.tv_presentation_read_more).text =
                        controller.resources!!.getString(R.string.read_more)
                    v.findViewById<NonScrollingTextView>(R.id.presentation_detail_text_description).maxLines =
                        3
                } else {
                    controller.fullSynopsisVisible = true
                    v.findViewById<ImageView>(R.id.iv_arrow_presentation_read_more)
                        .setImageResource(R.drawable.ic_arrow_up)
                    v.findViewById<TextView>(R.id.tv_presentation_read_more).text =
                        controller.resources!!.getString(R.string.show_less)
                    v.findViewById<NonScrollingTextView>(R.id.presentation_detail_text_description).maxLines =
                        9999
                }
            }
        } else {
            v.findViewById<RelativeLayout>(R.id.read_more_presentation_layout).visibility =
                View.GONE
        }
        // Returning true lets the current frame draw; false would cancel it.
        return true
    }
}
