/*
 * Binds speakers to rows, emits the pressed speaker on speakerPressedSubject and remembers one
 * selected speaker by the string form of its id. A press records the selection and rebinds every
 * row. Each bind highlights the selected row, but only on large screens. The section name for fast
 * scrolling comes from the first letter of the last name, and getSpeakerPosition turns an id back
 * into a row index.
 */
package com.torvabex.torvabex.screens.speakers

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.utils.ScreensUtil
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import rx.subjects.PublishSubject

class SpeakerAdapter(val speakers: List<Speaker>, val context: Context, val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    /**
     * A PublishSubject keeps no press, so a new subscriber sees only later presses.
     */
    val speakerPressedSubject: PublishSubject<Speaker> = PublishSubject.create()

    override fun getSectionName(position: Int): String {
        // For example, "Smith" gives "S". This expects a non-empty last name, or indexing throws.
        return speakers[position].lastName[0].toString()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as SpeakerHolder
        val speaker = speakers[position]
        // Both branches set colors because holders are recycled, and otherwise a reused row could
        // keep another speaker's highlight.
        if (selectedSpeaker != null && speaker.id.toString() == selectedSpeaker)
            setSelectionColor(vh, true)
        else
            setSelectionColor(vh, false)

        // The name shows as "Doe, Jane".
        vh.tvName.text = speaker.lastName + ", " + speaker.firstName
        vh.tvPresentationsCount.text = speaker.presentationsCount.toString()
        vh.tvWorkAffiliation.text = speaker.workAffiliation

        // The press is emitted before the selection changes. notifyDataSetChanged then rebinds
        // every row, which clears the old highlight and draws the new one.
        vh.itemView.setOnClickListener {
            speakerPressedSubject.onNext(speaker)
            selectedSpeaker = speaker.id.toString()
            this.notifyDataSetChanged()
        }

    }

    override fun getItemCount(): Int = speakers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.layout_row_speaker, parent, false)

        return SpeakerHolder(view)
    }

    private fun setSelectionColor(vh: SpeakerHolder, isSelected: Boolean) {
        // On screens that are not large, no colors are set, so rows keep the colors from their
        // layout.
        if (ScreensUtil.isScreenLarge(activity))
            if (isSelected) {
                vh.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_selected_background))

                vh.tvName.setTextColor(Color.WHITE)
                vh.tvWorkAffiliation.setTextColor(Color.WHITE)
                vh.tvPresentationsCount.setTextColor(Color.WHITE)
            } else {
                vh.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))

                vh.tvName.setTextColor(ContextCompat.getColor(context, R.color.color_gray_darker))
                vh.tvWorkAffiliation.setTextColor(ContextCompat.getColor(context, R.color.color_gray_light))
                vh.tvPresentationsCount.setTextColor(ContextCompat.getColor(context, R.color.color_gray_light))
            }
    }

    /**
     * Returns the index of the first speaker whose id equals the parsed speakerId, or 0 for null.
     * With ids 4, 7, 9, the input "7" gives 1. A non-numeric string throws NumberFormatException,
     * and an id that isn't in the list throws NoSuchElementException from first().
     */
    fun getSpeakerPosition(speakerId: String?): Int {
        var position = 0
        if(speakerId!=null){
            val speaker = speakers.filter { it.id == speakerId.toInt() }.first()
            position = speakers.indexOf(speaker)
        }
        return position
    }

    /**
     * Null means no row is highlighted.
     */
    var selectedSpeaker: String? = null
}
