/*
 * Wraps the controller's inflated layout and owns its presentations adapter. It exposes two
 * lambdas that FavoriteController binds to the view model's list and loading streams.
 */
package com.torvabex.torvabex.screens.favorite

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration
import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.screens.presentations.PresentationsAdapter
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.Router

class FavoriteView(private val content: View, private val router: Router) {
    /**
     * Built once per FavoriteView, so once per onCreateView; router.activity!! requires the router
     * to have an activity at that point.
     */
    val adapter: PresentationsAdapter = PresentationsAdapter(PresentationsAdapter.TYPE_ROOM_SCHEDULE_ADAPTER,
            TorvabexApplication.applicationContext!!, router.activity!!)

    /**
     * Each call refills the adapter and configures the RecyclerView again; for an empty list the
     * no-favorites text is shown and the list is hidden.
     */
    val populateFavoriteList: (List<Presentation>) -> Unit = { list ->
        adapter.attachPresentations(list)
        if (list.isEmpty()) {
            content.findViewById<TextView>(R.id.tv_no_favorite).visibility = View.VISIBLE
            content.findViewById<RecyclerView>(R.id.favorite_presentation_rv).visibility = View.GONE
        }
        val headersDecor = StickyHeaderDecoration(adapter)
        content.findViewById<RecyclerView>(R.id.favorite_presentation_rv).setAdapter(adapter)
        content.findViewById<RecyclerView>(R.id.favorite_presentation_rv).addItemDecoration(headersDecor)
        content.findViewById<RecyclerView>(R.id.favorite_presentation_rv).
                setLayoutManager(LinearLayoutManager(TorvabexApplication.applicationContext))
        content.findViewById<RecyclerView>(R.id.favorite_presentation_rv).setHasFixedSize(true)
        // On large screens the first presentation is clicked automatically
        if (ScreensUtil.isScreenLarge(TorvabexApplication.applicationContext!!)) {
            // post defers the click until after layout, when the holder at position 0 exists; with
            // no rows the safe calls make it a no-op.
            content.findViewById<RecyclerView>(R.id.favorite_presentation_rv)?.post({
                content.findViewById<RecyclerView>(R.id.favorite_presentation_rv).
                        findViewHolderForAdapterPosition(0)?.itemView?.callOnClick()
            })
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden progress bar takes no layout space.
     */
    val showLoading: (Boolean) -> Unit = { show ->
        content.findViewById<ProgressBar>(R.id.favorite_progressbar).visibility = if
        (show) View.VISIBLE else View.GONE
    }
}
