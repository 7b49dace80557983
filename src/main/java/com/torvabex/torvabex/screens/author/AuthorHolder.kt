/*
 * Caches the four views of one author_item row, looked up once when the holder is created, so
 * AuthorsAdapter and SpeakersAdapter can rebind the row without repeated findViewById calls.
 */
package com.torvabex.torvabex.screens.author

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R
import de.hdodenhof.circleimageview.CircleImageView

class AuthorHolder(v: View) : RecyclerView.ViewHolder(v) {
    var mainLayout: LinearLayout
    var ivAvatar: CircleImageView
    var tvAuthorInitials: TextView
    var tvName: TextView

    init {
        mainLayout = itemView.findViewById(R.id.author_item_main_layout)
        ivAvatar = itemView.findViewById(R.id.iv_author_item)
        tvAuthorInitials = itemView.findViewById(R.id.author_item_avatar_initials)
        tvName = itemView.findViewById(R.id.list_author_name)
    }
}
