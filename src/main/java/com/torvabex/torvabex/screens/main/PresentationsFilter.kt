/*
 * Narrows presentations to those whose title, description or author text contains a query,
 * ignoring case, and hands them to the adapter's filteredPresentations. Android's Filter calls
 * performFiltering on a worker thread, then passes its FilterResults to publishResults, which
 * refills that list and refreshes the adapter.
 */
package com.torvabex.torvabex.screens.main

import android.widget.Filter

import com.torvabex.torvabex.data.pojo.Presentation

class PresentationsFilter(
    val adapter: AutocompletePresentationAdapter,
    private val originalList: List<Presentation>
) : Filter() {
    private var filteredList = ArrayList<Presentation>()

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        filteredList = ArrayList()
        val results = FilterResults()

        // An empty or null query yields every presentation in its original order, unsorted.
        if (constraint.isNullOrEmpty()) {
            filteredList.addAll(originalList)
        } else {
            val filterPattern = constraint.toString().lowercase().trim()

            for (item in originalList) {
                // Author matches only count for items whose presentationId is neither -1 nor 0;
                // title and description matches count for any item.
                if (item.presentationTitle.lowercase().contains(filterPattern) ||
                    item.presentationDescription.lowercase().contains(filterPattern) ||
                    (item.presentationAuthors.any { author ->
                        author.toString().lowercase().contains(filterPattern)
                    } && item.presentationId != -1 && item.presentationId != 0)
                ) {
                    filteredList.add(item)
                }
            }

            // Sort by presentation subtype
            filteredList = ArrayList(filteredList.sortedBy { it.presentationSubtype })

            // Sort by presentation number
            filteredList = ArrayList(filteredList.sortedBy { it.presentationNumber })

            // Sort by start time
            filteredList = ArrayList(filteredList.sortedBy { it.startTime })
        }

        // Each sortedBy is stable, so the last sort decides the order. Results come ordered by
        // start time, with ties broken by number and then by subtype.
        results.values = filteredList
        results.count = filteredList.size
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        adapter.filteredPresentations.clear()
        adapter.filteredPresentations.addAll(results?.values as ArrayList<Presentation>)
        adapter.notifyDataSetChanged()
    }
}
