/*
 * Lists rooms in a RecyclerView and reports a tapped room through roomPressedSubject. The tapped
 * room's id, kept as a string in selectedRoom, drives highlighting. Each bind compares it with the
 * row's room id, and a tap stores the new id and rebinds every row so the old highlight clears.
 * Highlight colors are applied only on large screens.
 */
package com.torvabex.torvabex.screens.rooms

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.Room
import com.torvabex.torvabex.utils.ScreensUtil
import rx.subjects.PublishSubject

class RoomsAdapter(val rooms: List<Room>, val context: Context, val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Being a PublishSubject, it keeps no press, so a new subscriber sees only later presses.
     */
    val roomPressedSubject = PublishSubject.create<Room>()
    /**
     * Holds the room id as text; it can be set from outside or by a tap, and null means no row is
     * highlighted.
     */
    var selectedRoom: String? = null

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = vh as RoomsHolder

        val room = rooms[position]

        if (selectedRoom != null && room.id.toString() == selectedRoom) {
            setSelectionColor(viewHolder, true)
        } else {
            setSelectionColor(viewHolder, false)
        }
        viewHolder.tvName.text = room.name
        viewHolder.tvPresentationsCount.text = room.presentationCounts
        viewHolder.itemView.setOnClickListener {
            roomPressedSubject.onNext(room)
            selectedRoom = room.id.toString()
            this.notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return rooms.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_row_room, parent, false)
        return RoomsHolder(view)
    }


    /**
     * On other screens this does nothing, so rows keep the colors from their layout.
     */
    private fun setSelectionColor(vh: RoomsHolder, isSelected: Boolean) {
        if (ScreensUtil.isScreenLarge(activity)) {
            if (isSelected) {
                vh.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_selected_background))
                vh.tvName.setTextColor(Color.WHITE)
                vh.tvPresentationsCount.setTextColor(Color.WHITE)
            } else {
                vh.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
                vh.tvName.setTextColor(ContextCompat.getColor(context, R.color.color_gray_darker))
                vh.tvPresentationsCount.setTextColor(ContextCompat.getColor(context, R.color.color_gray_light))
            }
        }
    }

    /**
     * Returns the position of the room whose id equals roomId parsed as an Int, or 0 when roomId
     * is null. For example, ids [3, 5, 9] and "9" give 2. A non-numeric id, or one that matches no
     * room, throws.
     */
    fun getRoomPosition(roomId: String?): Int {
        if(roomId == null){
            return 0
        }

        return rooms.indexOf(rooms.filter { it.id == roomId.toInt()}.first())
    }
}
