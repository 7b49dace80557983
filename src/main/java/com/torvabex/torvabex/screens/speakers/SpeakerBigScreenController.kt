/*
 * Splits the screen into two child routers: speakers on the left and the chosen speaker's
 * presentations on the right. onCreateView sets up the routers, the subscription composite and the
 * database manager, then shows the speaker list. Each speaker it emits loads and shows that
 * speaker's presentations, and presentation presses are republished on presentationClicks.
 * onDestroy ends every subscription and clears the shared selected speaker id.
 */
package com.torvabex.torvabex.screens.speakers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.screens.main.MainController
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.jakewharton.rxrelay.PublishRelay
import rx.Observable
import rx.subscriptions.CompositeSubscription

class SpeakerBigScreenController : Controller() {
    private var leftRouter: Router? = null
    private var rightRouter: Router? = null

    var main: String? = null
    var subscription: CompositeSubscription? = null
    lateinit var databaseManager: DatabaseManager
    private val onClickSubject = PublishRelay.create<Presentation>()

    /**
     * onCreateView sets this, and showPresentationsScreen unwraps it with !!, so that method must
     * not run before the view is created.
     */
    var isScreenLarge: Boolean? = null

    var session: Session? = null

    val presentationClicks: Observable<Presentation>
        get() = onClickSubject


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_split_screen, container, false)
        isScreenLarge = ScreensUtil.isScreenLarge(applicationContext!!)
        subscription = CompositeSubscription()
        databaseManager = DatabaseManager(applicationContext!!)
        // With setPopsLastView(false), neither pane's router pops its last controller, so a pane
        // is never left empty by back.
        leftRouter = getChildRouter(view.findViewById<ChangeHandlerFrameLayout>(R.id.controller_left), null).setPopsLastView(false)
        rightRouter = getChildRouter(view.findViewById<ChangeHandlerFrameLayout>(R.id.controller_right), null).setPopsLastView(false)

        // This has to run after both routers and databaseManager are assigned, because it uses
        // them.
        showSpeakersScreen()

        return view
    }

    fun showSpeakersScreen() {
        subscription?.add(ScreensUtil.showSpeakers(leftRouter)
                .subscribe {
                    showPresentationsScreen(it)
                })
    }

    fun showPresentationsScreen(speaker: Speaker) {
        // Keeps the presentations whose speakerIds contains the speaker's id as a string, and
        // orders them by startTime.
        val presentations = databaseManager.fetchPresentations()
                .filter { it.speakerIds.contains(speaker.id.toString()) }
                .sortedBy { it.startTime }

        // Every speaker pick adds another subscription to the composite. They build up until
        // onDestroy unsubscribes them all.
        subscription?.add(ScreensUtil.showPresentations(rightRouter, speaker, presentations, isScreenLarge!!)
                .subscribe {
                    onClickSubject.call(it)
                })
    }

    override fun onDestroy() {
        subscription?.unsubscribe()
        // Clearing this shared field means the next speaker screen starts with no speaker
        // selected.
        MainController.selectedSpeakerId = null
        super.onDestroy()
    }
}
