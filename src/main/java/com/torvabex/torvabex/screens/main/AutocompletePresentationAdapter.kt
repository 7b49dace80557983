/*
 * Shows presentations in an autocomplete dropdown, but only those held in filteredPresentations,
 * not the full list given to the constructor. getCount, getItem and getView all read
 * filteredPresentations, so they stay in step. getFilter hands the full list and this adapter to a
 * new PresentationsFilter on each call.
 */
package com.torvabex.torvabex.screens.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.Presentation

class AutocompletePresentationAdapter(context: Context, val presentations: List<Presentation>) : ArrayAdapter<Presentation>(context, 0,presentations) {

    /**
     * Starts empty, so getCount returns 0 until this list is filled.
     */
    val filteredPresentations: ArrayList<Presentation> = ArrayList()

    override fun getCount(): Int {
        return filteredPresentations.size
    }

    override fun getItem(position: Int): Presentation {
        return filteredPresentations[position]
    }

    override fun getItemId(position: Int): Long {
        // The position is used as the id, so ids shift whenever the filtered list changes.
        return position.toLong()
    }

    override fun getFilter(): Filter {
        return PresentationsFilter(this, presentations) // adaugam filtrul sa functioneze legat de lista noastra de obiecte
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val presentation : Presentation = filteredPresentations[position]
        // A new row is inflated on every call, because convertView is never reused.
        val res = LayoutInflater.from(context).inflate(R.layout.presentation_item_layout,parent,false)
        val presentationName : TextView = res.findViewById(R.id.tv_presentation_name)
        presentationName.text = presentation.presentationTitle

        return res

    }

}
