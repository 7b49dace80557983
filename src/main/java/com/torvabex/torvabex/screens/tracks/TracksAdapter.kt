/*
 * Binds a fixed list of tracks into rows, marks one of them as selected and reports row presses.
 * Each press emits the track on trackPressedSubject, stores its id as a string in selectedTrack
 * and rebinds every row. The rebind clears the old highlight and draws the new one. The highlight
 * itself is drawn only on large screens.
 */
package com.torvabex.torvabex.screens.tracks

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.utils.ScreensUtil
import rx.subjects.PublishSubject

class TracksAdapter(val tracks : List<Track>,
                    val context: Context,
                    val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * PublishSubject keeps no press, so a new subscriber sees only later presses.
     */
    val trackPressedSubject = PublishSubject.create<Track>()
    var selectedTrack: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_row_track, parent, false)
        return TrackHolder(v)
    }

    override fun getItemCount(): Int {
        return tracks.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val vh : TrackHolder = holder as TrackHolder

        val track : Track  = tracks[position]

        // Look for colors
        if(selectedTrack!=null && track.id.toString() == selectedTrack){
            setSelectionColor(vh, true)
        } else {
            setSelectionColor(vh, false)
        }

        // The stripe colour is looked up by name from the track order: for example, order 3 looks
        // up color_track_3. If no such colour exists, getIdentifier returns 0 and the background
        // is removed.
        val resID = context.resources.getIdentifier("color_track_" + track.trackOrder,
                "color", context.packageName)
        vh.colorView.setBackgroundResource(resID)
        vh.tvTitle.text = track.trackOrder.toString() + ". " + track.trackName
        vh.tvOrganizers.text = track.organizers.joinToString("\n")

        vh.itemView.setOnClickListener {

            trackPressedSubject.onNext(track)
            selectedTrack = track.id.toString()
            notifyDataSetChanged()
        }

    }

    /**
     * On screens that are not large nothing is recoloured, so rows keep whatever colours they
     * already have.
     */
    private fun setSelectionColor(vh: TrackHolder, isSelected: Boolean){
        if(ScreensUtil.isScreenLarge(activity)){
            if(isSelected){
                vh.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_selected_background))
                vh.tvTitle.setTextColor(Color.WHITE)
                vh.tvOrganizers.setTextColor(Color.WHITE)
            } else {
                vh.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
                vh.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.color_gray_darker))
                vh.tvOrganizers.setTextColor(ContextCompat.getColor(context, R.color.color_gray))
            }
        }
    }

    /**
     * Returns the index of the track whose numeric id matches trackId. A non-numeric id throws
     * NumberFormatException, and an id not in the list throws NoSuchElementException from first().
     * A null id returns 1.
     */
    fun getTrackPosition(trackId: String?): Int{
        if(trackId != null){
            val track: Track = tracks.filter { it.id == trackId.toInt()}.first()
            return tracks.indexOf(track)
        } else {
            return 1
        }
    }


}
