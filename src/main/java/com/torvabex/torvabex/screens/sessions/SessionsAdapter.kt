/*
 * Binds sessions to track rows, colouring each row by its track. Each row is labelled with the
 * track and padded session numbers, the session name and its organizers. A tap on a row emits that
 * session on sessionPressedSubject.
 */
package com.torvabex.torvabex.screens.sessions

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.screens.tracks.TrackHolder
import rx.subjects.PublishSubject

class SessionsAdapter(val sessions: List<Session>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A PublishSubject keeps no press, so a new subscriber sees only later presses.
     */
    val sessionPressedSubject: PublishSubject<Session> = PublishSubject.create<Session>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TrackHolder).apply {
            val session = sessions[position]
            // getIdentifier returns 0 when no colour resource with that name exists, for example
            // color_track_9.
            val resourceId = context.resources.getIdentifier("color_track_${session.trackOrder}", "color", context.packageName)
            colorView.setBackgroundResource(resourceId)

            // Pad the session number to two digits
            val sessionOrder = session.sessionOrder.toString()
            // For trackOrder 2 and sessionOrder 5 the title reads "2.05 Name"; sessionOrder 12
            // stays "2.12".
            val order = if (sessionOrder.length < 2) "0${sessionOrder}" else sessionOrder
            tvTitle.text = "${session.trackOrder}.${order} ${session.sessionName}"

            // Puts each organizer on its own line.
            tvOrganizers.text = session.organizers.joinToString("\n")

            // Each bind replaces the listener, so a reused row emits the session at its current
            // position.
            layout.setOnClickListener { sessionPressedSubject.onNext(session) }
        }
    }

    override fun getItemCount(): Int {
        return sessions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_row_track, parent, false)
        return TrackHolder(view)
    }

}
