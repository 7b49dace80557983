/*
 * Splits the screen into two child routers: the left pane lists favorites, and each presentation
 * it emits opens its details in the right pane. The subscription to the left pane's selections is
 * held in a CompositeSubscription, which is released when the view is rebuilt and in onDestroy.
 */
package com.torvabex.torvabex.screens.favorite

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router

import rx.subscriptions.CompositeSubscription

class FavoriteBigScreenController : Controller() {

    /**
     * Filled in onCreateView; showPresentationDetailsScreen asserts it is non-null, so it must not
     * run before the view exists.
     */
    var isScreenLarge: Boolean? = null

    var subscription: CompositeSubscription? = null

    lateinit var databaseManager: DatabaseManager

    private var leftRouter: Router? = null
    private var rightRouter: Router? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_split_screen, container, false)


        isScreenLarge = ScreensUtil.isScreenLarge(applicationContext!!)

        // The subscription of an earlier view is released before it is replaced.
        subscription?.unsubscribe()
        subscription = CompositeSubscription()

        databaseManager = DatabaseManager(applicationContext as Context)

        val leftContainer = view.findViewById<ChangeHandlerFrameLayout>(R.id.controller_left)
        // Back presses do not pop the last controller out of this pane.
        leftRouter = getChildRouter(leftContainer, null).setPopsLastView(false)

        val rightContainer = view.findViewById<ChangeHandlerFrameLayout>(R.id.controller_right)
        rightRouter = getChildRouter(rightContainer, null).setPopsLastView(false)

        showFavoriteScreen()

        return view
    }

    fun showFavoriteScreen() {
        // Each Presentation emitted by the favorites list opens its details on the right.
        subscription?.add(ScreensUtil.showFavorite(leftRouter).subscribe { showPresentationDetailsScreen(it) })
    }

    fun showPresentationDetailsScreen(presentation: Presentation) {
        ScreensUtil.showPresentationDetails(rightRouter, presentation, isScreenLarge!!)
    }


    override fun onDestroy() {
        // Unsubscribed before super so no selection reaches the routers after destruction.
        subscription?.unsubscribe()
        super.onDestroy()
    }
}
