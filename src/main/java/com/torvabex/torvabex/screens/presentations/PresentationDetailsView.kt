/*
 * Wraps the presentation detail screen's views. It exposes UI actions as function values and
 * favorite-button taps as an observable, so a caller can bind them to streams. Loading uses a
 * modal progress dialog kept in one field: showing creates a new dialog, and hiding dismisses the
 * last one. Favorite state is shown by swapping the button's star drawable.
 */
package com.torvabex.torvabex.screens.presentations

import android.app.ProgressDialog
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.torvabex.torvabex.R
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.Router
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jakewharton.rxbinding.internal.VoidToUnit
import com.jakewharton.rxbinding.view.RxView
import es.dmoral.toasty.Toasty
import rx.Observable

class PresentationDetailsView(
    private val content: View,
    private val context: Context,
    private val router: Router,
    private val parentRouter: Router?
) {
    /**
     * Only the most recent dialog is kept, so each showLoading(true) should be matched by one
     * showLoading(false).
     */
    private var loadingProgress: ProgressDialog? = null

    val showLogin: (Unit) -> Unit = {
        ScreensUtil.showLoginForDownload(parentRouter)
    }

    val addFavoriteVisible: (Boolean) -> Unit = { isFavorite ->
        addOrRemoveFavorite(isFavorite)
    }

    val showMessage: (String) -> Unit = { error ->
        Toasty.error(context, error, Toast.LENGTH_SHORT, true).show()
    }

    /**
     * This resolves to the private method below, not to this property, because a member function
     * wins over invoking a property of function type.
     */
    val showLoading: (Boolean) -> Unit = {
        showLoading(it)
    }

    val showStatusMessage: (String) -> Unit = { message ->
        Toasty.info(context, message, Toast.LENGTH_SHORT, true).show()
    }

    /**
     * Each click emits Void, and VoidToUnit maps it to Unit. The button must already be in content
     * when this view is built.
     */
    val favoriteClicks: Observable<Unit> = RxView.clicks(
        content.findViewById<FloatingActionButton>(R.id.presentation_detail_favorite_button)
    )
        .map(VoidToUnit)

    private fun showLoading(show: Boolean) {
        if (show) {
            val message = content.resources.getString(R.string.loading_message)
            // Indeterminate dialog with no title, attached to the router's activity.
            loadingProgress = ProgressDialog.show(
                router.activity, null,
                message, true
            )
        } else {
            loadingProgress?.dismiss()
        }
    }

    private fun addOrRemoveFavorite(isFavorite: Boolean) {
        val favoriteButton =
            content.findViewById<FloatingActionButton>(R.id.presentation_detail_favorite_button)
        // The safe call skips a missing button silently. true selects ic_star_border and false
        // selects ic_star.
        favoriteButton?.setImageDrawable(
            ResourcesCompat.getDrawable(
                context.resources,
                if (isFavorite) R.drawable.ic_star_border else R.drawable.ic_star,
                null
            )
        )
    }
}
