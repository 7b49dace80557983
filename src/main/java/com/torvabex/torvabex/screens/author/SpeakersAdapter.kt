/*
 * Mirrors AuthorsAdapter for Speaker items. attachSpeakers sets the list, onBindViewHolder reuses
 * AuthorHolder and the author_item layout to show initials, name and avatar, and taps are
 * published on speakerPressedSubject. The affiliation check uses workAffiliation, matching what
 * AuthorBioController reads for speakers.
 */
package com.torvabex.torvabex.screens.author

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.Speaker
import com.bumptech.glide.Glide
import com.jakewharton.rxrelay.BehaviorRelay

class SpeakersAdapter(val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must be set through attachSpeakers before the list is measured, since reading an unset
     * lateinit throws.
     */
    private lateinit var speakers: List<Speaker>
    val speakerPressedSubject = BehaviorRelay.create<Speaker>()

    fun attachSpeakers(list: List<Speaker>) {
        this.speakers = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.author_item, parent, false)
        return AuthorHolder(view)
    }

    override fun getItemCount(): Int {
        return speakers.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val ah = holder as AuthorHolder

        if (i <= speakers.size - 1) {
            val item = speakers[i]
            // AuthorBioController reads the index written here as positionInConf for a speaker, so
            // its colour matches this row.
            item.position = i
            val fullNameSplit = item.fullName.split(" ").filter({ it != "" })

            // Needs a name with at least one non-space character; "Grace Hopper" yields "GH".
            val avatarInitials = fullNameSplit[0].substring(0, 1) + fullNameSplit[fullNameSplit.size - 1].substring(0,
                    1)

            ah.tvAuthorInitials.text = avatarInitials
            ah.tvName.text = item.fullName
            // Speakers without a bio or affiliation get grey text and no-op listeners, which clear
            // any handler left on a recycled holder.
            if ((item.bio != null && item.bio != "") || (item.workAffiliation != null && item.workAffiliation != "")) {
                ah.tvName.setTextColor(ContextCompat.getColor(context, R.color.selectable_text))
                ah.tvName.setOnClickListener { speakerPressedSubject.call(item) }
                ah.mainLayout.setOnClickListener { speakerPressedSubject.call(item)}
            } else {
                ah.tvName.setTextColor(ContextCompat.getColor(context, R.color.color_gray_light))
                ah.tvName.setOnClickListener {  }
                ah.mainLayout.setOnClickListener {  }
            }

            if (item.avatar != null && item.avatar != "") {
                ah.tvAuthorInitials.visibility = View.GONE
                Glide.with(context)
                        .load(item.avatar)
                        .into(ah.ivAvatar)
            } else {
                ah.tvAuthorInitials.visibility = View.VISIBLE
                // With no avatar, the placeholder colour from getAvatarColor(i) fills the circle
                // behind the visible initials.
                Glide.with(context)
                        .load(item.avatar)
                        .placeholder(ColorDrawable(ContextCompat.getColor(context, getAvatarColor(i))))
                        .into(ah.ivAvatar)
            }

        }
    }

    companion object {
        /**
         * Same three-colour cycle as AuthorsAdapter.getAvatarColor. AuthorBioController calls the
         * AuthorsAdapter copy, so both must keep the same mapping for speaker colours to match.
         */
        fun getAvatarColor(position: Int): Int {
            if (position % 3 == 0) {
                return R.color.author_item_color_1
            } else {
                if (position % 3 == 1) {
                    return R.color.author_item_color_2
                } else {
                    return R.color.author_item_color_3
                }
            }
        }
    }
}
