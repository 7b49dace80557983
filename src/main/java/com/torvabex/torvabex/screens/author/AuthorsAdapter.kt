/*
 * Feeds a RecyclerView with PresentationAuthor rows and reports taps. attachAuthors replaces the
 * list and redraws, and onBindViewHolder fills each AuthorHolder with initials, name and avatar
 * and stamps the row index into the item's position. Taps are emitted on authorPressedSubject.
 * AuthorBioController uses getAvatarColor, so the detail screen repeats the row's colour.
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
import com.torvabex.torvabex.data.pojo.PresentationAuthor
import com.bumptech.glide.Glide
import com.jakewharton.rxrelay.BehaviorRelay

class AuthorsAdapter(val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * lateinit: attachAuthors must run before the RecyclerView asks for getItemCount, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var authors: List<PresentationAuthor>
    /**
     * A BehaviorRelay also replays the most recently pressed author to each new subscriber.
     */
    val authorPressedSubject = BehaviorRelay.create<PresentationAuthor>()

    fun attachAuthors(list: List<PresentationAuthor>) {
        this.authors = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.author_item, parent, false)
        return AuthorHolder(view)
    }

    override fun getItemCount(): Int {
        return authors.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val ah = holder as AuthorHolder

        if (i <= authors.size - 1) {
            val item = authors[i]
            // Mutates the shared item so AuthorBioController can later pick the same placeholder
            // colour.
            item.position = i
            val fullNameSplit = item.fullName.split(" ").filter({ it != "" })

            val avatarInitials = fullNameSplit[0].substring(0, 1) + fullNameSplit[fullNameSplit.size - 1].substring(0,
                    1)

            ah.tvAuthorInitials.text = avatarInitials
            ah.tvName.text = item.fullName
            // Only rows with a bio or affiliation are styled as selectable and clickable. The else
            // branch installs empty listeners so a recycled holder does not keep a previous row's
            // click target.
            if ((item.bio != null && item.bio != "") || (item.work != null && item.work != "")) {
                ah.tvName.setTextColor(ContextCompat.getColor(context, R.color.selectable_text))
                ah.tvName.setOnClickListener { authorPressedSubject.call(item) }
                ah.mainLayout.setOnClickListener { authorPressedSubject.call(item)}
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
                // Both branches set the initials' visibility because holders are reused across
                // rows.
                ah.tvAuthorInitials.visibility = View.VISIBLE
                Glide.with(context)
                        .load(item.avatar)
                        .placeholder(ColorDrawable(ContextCompat.getColor(context, getAvatarColor(i))))
                        .into(ah.ivAvatar)
            }

        }
    }

    companion object {
        /**
         * Cycles through three colours by index. Positions 0, 3 and 6 give colour 1, 4 gives
         * colour 2 (4 % 3 = 1), and 5 gives colour 3. A negative input not divisible by 3 falls
         * into colour 3, since Kotlin's % keeps the sign.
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
