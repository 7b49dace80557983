/*
 * Splits the tracks screen into two panes, each driven by its own child router. The left pane
 * lists tracks. A pressed track normally opens its sessions in the right pane, but track orders 1
 * and 15 instead push a presentation list onto this controller's own router. Session presses from
 * the right pane are relayed through onClickSubject to whoever subscribes via getSessionClicks.
 * All subscriptions go into one CompositeSubscription, which is created in onCreateView and ended
 * in onDestroy.
 */
package com.torvabex.torvabex.screens.tracks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torvabex.torvabex.R
import com.torvabex.torvabex.screens.presentations.PresentationBigScreenController
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.screens.main.MainController
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.jakewharton.rxrelay.PublishRelay
import rx.Observable
import rx.subscriptions.CompositeSubscription

class TracksBigScreenController : Controller() {

    private var leftRouter: Router? = null
    private var rightRouter: Router? = null
    var subscription: CompositeSubscription? = null
    var isScreenLarge: Boolean? = null
    lateinit var databaseManager: DatabaseManager
    private val onClickSubject = PublishRelay.create<Session>()
    private val onSpecialTrackClickSubject = PublishRelay.create<List<Presentation>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {

        val view: View = inflater.inflate(R.layout.controller_split_screen, container, false)

        isScreenLarge = ScreensUtil.isScreenLarge(applicationContext!!)
        subscription = CompositeSubscription()
        databaseManager = DatabaseManager(applicationContext!!)

        val leftContainer: ViewGroup = view.findViewById<ChangeHandlerFrameLayout>(R.id.controller_left)
        // With popsLastView set to false, the child router does not remove its last controller on
        // back, so each pane keeps its content.
        leftRouter = getChildRouter(leftContainer, null).setPopsLastView(false)

        val rightContainer: ViewGroup = view.findViewById<ChangeHandlerFrameLayout>(R.id.controller_right)
        rightRouter = getChildRouter(rightContainer, null).setPopsLastView(false)


        showTracksScreen()

        return view
    }

    fun showTracksScreen(){
        subscription?.add(ScreensUtil.showTracks(leftRouter)
                .subscribe({
                    //Handle item click
                    if(it.trackOrder != 1 && it.trackOrder != 15){

                        showSessionsScreen(it)
                    } else {
                        if(it.trackOrder == 1){
                            val plenaries: List<Presentation> = databaseManager.fetchPresentations()
                                    .filter { it.presentationSubtype == "Plenary" }
                            ScreensUtil.showPresentationsForBigScreen(router, plenaries, PresentationBigScreenController.CONTROLLER_TYPE_PLENARIES)

                        } else if(it.trackOrder == 15){
                            val youngAuthors: List<Presentation> = databaseManager.fetchPresentations()
                                    .filter { it.presentationSubtype == "JuniorPaper" }
                            ScreensUtil.showPresentationsForBigScreen(router, youngAuthors, PresentationBigScreenController.CONTROLLER_TYPE_JUNIOR_PAPERS)
                        }
                    }
                }))
    }

    fun showSessionsScreen(track: Track) {
        // isScreenLarge is set only in onCreateView, so this must not run before the view is
        // created.
        subscription?.add(ScreensUtil.showSessions(rightRouter, track, isScreenLarge!!)
                .subscribe({
                    onClickSubject.call(it)
                }))
    }

    fun showPresentationsScreen(presentations: List<Presentation>){
        subscription?.add(ScreensUtil.showPresentations(rightRouter, presentations, "", true)
                .subscribe())
    }

    fun getSessionClicks(): Observable<Session> {
        return onClickSubject
    }

    /**
     * Clears the shared selected track id and ends every subscription added to subscription. The
     * !! requires onCreateView to have run.
     */
    override fun onDestroy() {
        super.onDestroy()
        MainController.selectedTrackId = null
        subscription!!.unsubscribe()
    }

}
