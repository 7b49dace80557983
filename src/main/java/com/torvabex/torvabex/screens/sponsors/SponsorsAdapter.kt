/*
 * Flattens sponsor groups into one row per sponsor and shows each sponsor's logo in a list with
 * sticky group headers. setItems replaces the whole flat list and redraws every row. Header id and
 * header binding both read the group of the row at a given position, so neighbouring rows of one
 * group share a header. Row clicks go into a relay that callers reach through getSelection.
 */
package com.torvabex.torvabex.screens.sponsors

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter

import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.Sponsor
import com.torvabex.torvabex.data.pojo.SponsorGroup
import com.jakewharton.rxrelay.PublishRelay

import kotlin.math.roundToInt

import rx.Observable

class SponsorsAdapter(
        val context: Context
) : RecyclerView.Adapter<SponsorHolder>(),
        StickyHeaderAdapter<SponsorGroupHolder> {

    /**
     * Stays empty until setItems runs, so the list shows no rows and no headers before then.
     */
    private var items: List<SponsorListItem> = emptyList()

    /**
     * Emits the sponsor on each row click and replays nothing to later subscribers.
     */
    private val selectionSubject = PublishRelay.create<Sponsor>()
    fun setItems(sponsorGroups: List<SponsorGroup>) {
        // Example: group A with two sponsors and group B with one give the rows A1, A2, B1. A
        // group with no sponsors adds no row, so it never gets a header.
        items = sponsorGroups.flatMap { group ->
            group.sponsors.map { sponsor ->
                SponsorListItem (sponsor, group)
            }
        }

        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SponsorHolder, position: Int) {
        val item = items[position]

        holder.logoImageView.setImageResource(item.sponsor.logo)

        holder.itemView.apply {
            val density = this@SponsorsAdapter.context.resources.displayMetrics.density
            // Long logos get less horizontal padding
            val horSpace: Int = ((if (item.sponsor.hasLongLogo) 16 else 64) * density).roundToInt()
            // Vertical padding is the same for every row: 32 px at density 2.0.
            val verSpace = (16 * density).roundToInt()
            this.setPadding(horSpace, verSpace, horSpace, verSpace)

            // Each bind sets a new listener in place of the old one, so a recycled row reports the
            // sponsor it shows now.
            setOnClickListener {
                selectionSubject.call(item.sponsor)
            }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SponsorHolder {
        val inflater = LayoutInflater.from(parent.context)

        val rowView = inflater.inflate(R.layout.layout_row_sponsor, parent, false)

        return SponsorHolder(rowView)
    }
    fun getSelection(): Observable<Sponsor> {
        return selectionSubject
    }

    override fun getHeaderId(position: Int): Long {
        // Neighbouring rows share one header while their groups' hash codes match. The Int hash is
        // widened to Long.
        return items[position].group.hashCode().toLong()
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?): SponsorGroupHolder {
        val inflater = LayoutInflater.from(parent!!.context)

        val rowView = inflater.inflate(R.layout.layout_row_sponsor_group, parent, false)

        return SponsorGroupHolder(rowView)
    }

    override fun onBindHeaderViewHolder(viewHolder: SponsorGroupHolder, position: Int) {
        val item = items[position]

        viewHolder.tvTitle.text = item.group.name
    }
}
