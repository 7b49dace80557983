/*
 * Shows each plenary as a RecyclerView row with its title, its schedule, an avatar loaded through
 * Glide and a comma-joined author line. Clicking a row's PDF button emits that plenary on a relay
 * that callers observe through getPositionClicks. The click also stores that row's progress bar
 * and button in loadingView and downloadView. setPlenariesList must run before the list is counted
 * or bound, since plenaries is lateinit and reading it earlier throws. It also reads presentations
 * from the database, used only to log each plenary's start time.
 */
package com.torvabex.torvabex.screens.plenaries

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Plenary
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jakewharton.rxrelay.PublishRelay
import rx.Observable

class PlenaryAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private lateinit var plenaries: List<Plenary>
    var loadingView: View? = null
        private set
    var downloadView: View? = null
        private set
    /**
     * Relay of clicked plenaries; being a relay, it never sends an error or completion to its
     * observers.
     */
    private val onClickSubject = PublishRelay.create<Plenary>()

    fun setPlenariesList(plenariesList: List<Plenary>) {
        // A plenary with no presentation of the same id logs a null start time.
        val presentations = DatabaseManager(context).fetchPresentations()
        plenaries = plenariesList
        plenariesList.map { plenary ->
            val startDate = presentations.filter { it.presentationId == plenary.id }.firstOrNull()?.startTime
            Log.e("DATE", "$startDate${plenary.title}")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder: PlenaryHolder = holder as PlenaryHolder

        val plenaryItem = plenaries[position]

        var imageUrl: String = ""
        var authors: String = ""

        // Names "A" "B" with affiliation "X" give "A B (X)"; the next author follows after ", ".
        for (author in plenaryItem.authors) {
            if (authors != "") authors += ", "
            authors += "${author.firstName} ${author.lastName}"
            if (author.affiliation != "")
                authors += " (${author.affiliation})"
        }

        holder.tvTitle.text = plenaryItem.title
        holder.tvScheduledOn.text = plenaryItem.scheduledOn
        // Cancels any load still pending for this recycled holder, so an image meant for an
        // earlier row does not land on this one.
        Glide.clear(holder.ivImage)
        // Placeholder avatars are relative paths on the server
        imageUrl = if (plenaryItem.imageUrl.contains("/assets/avatars/thumb/missing.png") || plenaryItem.imageUrl.contains("/assets/missing_avatar.png")) {
            ApiService.SERVER_PATH + plenaryItem.imageUrl
        } else {
            plenaryItem.imageUrl
        }
        Glide.with(context).load(imageUrl)
            .animate(android.R.anim.fade_in)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
            .into(holder.ivImage)
        holder.tvAuthors.text = authors

        holder.btnDownload.setOnClickListener {
            // The plenary is emitted before the row's views are stored, and the stored views
            // always belong to whichever row was clicked last.
            onClickSubject.call(plenaryItem)
            loadingView = holder.progressBar
            downloadView = holder.btnDownload
        }
    }

    override fun getItemCount(): Int {
        return plenaries.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.layout_row_plenary, parent, false)
        return PlenaryHolder(view)
    }

    fun getPositionClicks(): Observable<Plenary> {
        // Returned typed as Observable, so callers can subscribe but cannot push plenaries into
        // it.
        return onClickSubject
    }
}
