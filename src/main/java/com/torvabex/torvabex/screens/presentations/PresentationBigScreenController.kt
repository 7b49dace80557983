/*
 * Runs a two-pane screen in which a list of presentations fills the left child router and the
 * chosen presentation's details fill the right one. controllerType picks which list to build, and
 * the presentationsList, main or session fields it needs must be set before the view is created,
 * because onCreateView reads them with !!. Each show method adds to the shared
 * CompositeSubscription a subscription to the observable that ScreensUtil returns. That
 * subscription sends each emitted presentation to showPresentationDetailsScreen, and onDestroy
 * releases them all.
 */
package com.torvabex.torvabex.screens.presentations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import rx.subscriptions.CompositeSubscription

class PresentationBigScreenController : Controller {

    lateinit var databaseManager: DatabaseManager
    private var leftRouter: Router? = null
    private var rightRouter: Router? = null

    /**
     * Must match one of the CONTROLLER_TYPE constants, because the when in onCreateView has no
     * else branch: a null or unknown value leaves both panes empty.
     */
    var controllerType: Int? = null
    var session: Session? = null
    var presentationsList : List<Presentation>? = null
    var main: String? = null
    var subscription: CompositeSubscription? = null
    /**
     * Set only in onCreateView, and read with !! in showPresentationDetailsScreen, so details can
     * be shown only once a view has been created.
     */
    var isScreenLarge: Boolean? = null

    companion object {
        val CONTROLLER_TYPE_SCHEDULE = 1
        val CONTROLLER_TYPE_FROM_SESSION = 2
        val CONTROLLER_TYPE_PRESENTATIONS = 3
        val CONTROLLER_TYPE_PLENARIES = 4
        val CONTROLLER_TYPE_JUNIOR_PAPERS = 5
    }

    constructor() : super()
    
    override fun onCreateView (inflater:LayoutInflater, container: ViewGroup, savedViewState:Bundle?):View {

        val view = inflater.inflate(R.layout.controller_split_screen, container, false)

        this.isScreenLarge = ScreensUtil.isScreenLarge(applicationContext!!)
        // The show methods do nothing while this is null, so they only take effect from
        // onCreateView onwards. A recreated view keeps the same composite, so the earlier view's
        // subscriptions are still released in onDestroy.
        this.subscription = this.subscription ?: CompositeSubscription()

        // A new manager is built on every view creation, and only the session overload of
        // showPresentationsScreen uses it.
        databaseManager = DatabaseManager(applicationContext!!)

        // Left pane holds the list, right pane holds the selected presentation's details
        leftRouter = getChildRouter(view.findViewById<ChangeHandlerFrameLayout>(R.id.controller_left), null).setPopsLastView(false)
        // With setPopsLastView(false), neither router pops its last controller on back, so a pane
        // is not left empty that way.
        rightRouter = getChildRouter(view.findViewById<ChangeHandlerFrameLayout>(R.id.controller_right), null).setPopsLastView(false)

        when(controllerType){
            // Schedule mode always passes a null day, and it needs both presentationsList and main
            // to be set.
            CONTROLLER_TYPE_SCHEDULE -> showPresentationsForDay(null, presentationsList!!, main!!)
            CONTROLLER_TYPE_FROM_SESSION -> showPresentationsScreen(session!!)
            CONTROLLER_TYPE_PRESENTATIONS -> showPresentationsScreen(presentationsList!!)
            CONTROLLER_TYPE_PLENARIES -> showPlenariesPresentationsScreen(presentationsList!!, null)
            CONTROLLER_TYPE_JUNIOR_PAPERS -> showJuniorPaperPresentationsScreen(presentationsList!!, null)
        }

        return view

    }

    override fun onAttach(view: View) {
        super.onAttach(view)


    }

    fun showPresentationsForDay(day:String?, presentations: List<Presentation>, main: String) {

        if (subscription != null) {
            val presentationsObservable = ScreensUtil.showDaySchedule(this.leftRouter, day, presentations, main)

            subscription!!.add(
                    presentationsObservable.subscribe { presentation -> showPresentationDetailsScreen(presentation) })
        }
    }

    fun showPresentationsScreen(session: Session) {

        // Keeps presentations whose sessionId string equals the session id as text, drops the
        // Poster subtype, then sorts by startTime. For example, session id 7 matches sessionId "7"
        // but not "07".
        val presentations = this.databaseManager.fetchPresentations().filter { t -> t.sessionId == session.id.toString() }.filter {t -> t.presentationSubtype != "Poster"}.sortedBy {it.startTime  }

        if (subscription != null) {

            val presentationsObservable = ScreensUtil.showPresentationsBig(this.leftRouter, session,presentations)

            subscription!!.add(presentationsObservable.subscribe { presentation -> showPresentationDetailsScreen(presentation) })
        }
    }

    /**
     * onCreateView always passes a null track, and other callers can pass one through to
     * ScreensUtil unchanged.
     */
    fun showPlenariesPresentationsScreen(presentations: List<Presentation>, track:Track?) {

        if (subscription != null) {

            val presentationsObservable = ScreensUtil.showPlenaryPresentations(this.leftRouter, presentations, track)

            subscription!!.add(presentationsObservable.subscribe({ presentation -> showPresentationDetailsScreen(presentation) }))

        }
    }

    /**
     * Every list selection from any of the show methods ends here, always targeting the right-hand
     * router.
     */
    fun showPresentationDetailsScreen(presentation: Presentation) {
        ScreensUtil.showPresentationDetails(this.rightRouter, presentation, isScreenLarge!!)
    }


    /**
     * Unlike the session overload, this one shows the list as given, with no filtering or sorting
     * here.
     */
    fun showPresentationsScreen(presentations: List<Presentation>) {


        if (subscription != null) {
            val presentationsObservable = ScreensUtil.showPresentations(this.leftRouter, presentations, "", false)

            subscription!!.add(
                    presentationsObservable.subscribe { presentation -> showPresentationDetailsScreen(presentation) })

        }
    }

    /**
     * Follows the same pattern as the plenaries method, and onCreateView gives it a null track
     * too.
     */
    fun showJuniorPaperPresentationsScreen(presentations: List<Presentation>, track: Track?) {

        if (subscription != null){
            val presentationsObservable = ScreensUtil.showJuniorPapersPresentations(this.leftRouter, presentations, track)

            subscription!!.add(presentationsObservable.subscribe ({ presentation-> showPresentationDetailsScreen(presentation) }))

        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops every list-to-details link. The subscription is still null if onCreateView never
        // ran.
        subscription?.unsubscribe()
    }


}
