/*
 * Hosts the app's main screen: a toolbar with a day spinner and search, a navigation drawer, and a
 * child router that swaps in the schedule, rooms, tracks, speakers, favourites and other screens.
 * onCreateView loads all presentations from the local database, builds the list of days and picks
 * today's day, or the last day once all days are past. It then shows that day's schedule off the
 * main thread, unless a notification flag asks for the volunteer, feedback or favourites screen
 * instead. Each show method pushes a screen through ScreensUtil and adds its click subscription to
 * one shared CompositeSubscription, so that clicks lead on to the details screen; onDestroy
 * releases them all. The integer controllerType records which screen is on top, and
 * onPrepareOptionsMenu reads it to set up the menu items, spinners, drawer and back arrow.
 * onCreateView must run before anything else, because databaseManager, isScreenLarge and
 * childRouter are later used without null checks.
 */
package com.torvabex.torvabex.screens.main

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.data.eventbusevents.DownloadButtonClickedEvent
import com.torvabex.torvabex.data.eventbusevents.EditAttendeesCountClickedEvent
import com.torvabex.torvabex.data.eventbusevents.ScheduleSelectedEvent
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.Room
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.screens.bigskylogistics.BigSkyLogisticsController
import com.torvabex.torvabex.screens.favorite.FavoriteBigScreenController
import com.torvabex.torvabex.screens.favorite.FavoriteController
import com.torvabex.torvabex.screens.feedback.FeedbackController
import com.torvabex.torvabex.screens.login.LoginController
import com.torvabex.torvabex.screens.map.MapController
import com.torvabex.torvabex.screens.plenaries.PlenariesController
import com.torvabex.torvabex.screens.presentations.PresentationBigScreenController
import com.torvabex.torvabex.screens.presentations.PresentationController
import com.torvabex.torvabex.screens.presentations.PresentationDetailsController
import com.torvabex.torvabex.screens.qr.QrController
import com.torvabex.torvabex.screens.rooms.RoomsBigScreenController
import com.torvabex.torvabex.screens.rooms.RoomsController
import com.torvabex.torvabex.screens.sessions.SessionsController
import com.torvabex.torvabex.screens.speakers.SpeakerBigScreenController
import com.torvabex.torvabex.screens.speakers.SpeakersController
import com.torvabex.torvabex.screens.splash.SplashController
import com.torvabex.torvabex.screens.sponsors.SponsorsController
import com.torvabex.torvabex.screens.stream.StreamController
import com.torvabex.torvabex.screens.tracks.TracksBigScreenController
import com.torvabex.torvabex.screens.tracks.TracksController
import com.torvabex.torvabex.screens.volunteer.VolunteerController
import com.torvabex.torvabex.utils.DateUtil
import com.torvabex.torvabex.utils.ScreensUtil
import com.torvabex.torvabex.utils.reminder.Reminder
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.navigation.NavigationView
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class MainController constructor() : Controller(), NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener {
    //region const
    private val CONTROLLER_TYPE_MAIN = 1
    private val CONTROLLER_TYPE_PRESENTATION = 2
    private val CONTROLLER_TYPE_FAVOURITE = 3
    private val CONTROLLER_TYPE_FEEDBACK = 4
    private val CONTROLLER_TYPE_LOGIN = 5
    private val CONTROLLER_TYPE_MAP = 6
    private val CONTROLLER_TYPE_PLENARIES = 7
    private val CONTROLLER_TYPE_PRESENTATION_DETAILS = 8
    private val CONTROLLER_TYPE_ROOMS = 9
    private val CONTROLLER_TYPE_SESSIONS = 10
    private val CONTROLLER_TYPE_SPEAKERS = 11
    private val CONTROLLER_TYPE_SPLASH = 12
    private val CONTROLLER_TYPE_SPONSORS = 13
    private val CONTROLLER_TYPE_STREAM = 14
    private val CONTROLLER_TYPE_TRACKS = 15
    private val CONTROLLER_TYPE_VOLUNTEER = 16
    private val CONTROLLER_TYPE_PRESENTATIONS_BIG_SCREEN_SCHEDULE = 17
    private val CONTROLLER_TYPE_PRESENTATIONS_BIG_SCREEN = 18
    private val CONTROLLER_TYPE_TRACKS_BIG_SCREEN = 19
    private val CONTROLLER_TYPE_ROOMS_BIG_SCREEN = 20
    private val CONTROLLER_TYPE_SPEAKERS_BIG_SCREEN = 21
    private val CONTROLLER_TYPE_FAVORITE_BIG_SCREEN = 22
    /**
     * These codes are only compared with each other for equality, so they need to be distinct but
     * not contiguous or ordered.
     */
    private val CONTROLLER_TYPE_BIG_SKY_LOGISTICS = 123
    private val CONTROLLER_TYPE_QR = 124
    //endregion

    //region lateinit var
    lateinit var databaseManager: DatabaseManager
    //endregion

    //region var
    private var childRouter: Router? = null
    /**
     * Stays null until onCreateView sets it to CONTROLLER_TYPE_MAIN; a null value matches no
     * branch in onPrepareOptionsMenu, so the menu keeps its inflated defaults.
     */
    private var controllerType: Int? = null
    private var drawerLayout: DrawerLayout? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    private var favoriteMenu: MenuItem? = null
    private var loginMenu: MenuItem? = null
    /**
     * Holds only the most recent dialog; showLoading(true) called twice replaces the reference,
     * and only the newer dialog can then be dismissed.
     */
    private var mainProgress: ProgressDialog? = null
    private var qrMenu: MenuItem? = null
    /**
     * Shared by onCreateView, which fills it from the current time to choose the initial day, and
     * updateDownloadItem, which overwrites it with the current date.
     */
    private var scheduleTimeCalendar: Calendar? = null
    /**
     * Root of the inflated layout, used by the menu and drawer code to find the spinners, drawer
     * and toolbar after onCreateView returns.
     */
    private var vi: View? = null
    /**
     * Decides between the big-screen and phone variants of every screen; it is dereferenced with
     * !! throughout, so it must be set in onCreateView before any show method runs.
     */
    var isScreenLarge: Boolean? = null
    /**
     * The three notification flags are set from outside before the view is created and are read
     * once, in the first load in onCreateView, where only the flag that wins is reset.
     */
    var notificationFavourite: Boolean = false
    var notificationFeedback: Boolean = false
    var notificationVolunteer: Boolean = false
    /**
     * Latest day's filtered schedule; the Schedule drawer item shows it again without filtering
     * anew.
     */
    var presentationsList: List<Presentation>? = null
    var subscription: CompositeSubscription? = null
    //endregion

    //region lateinit var
    lateinit var searchView: SearchView.SearchAutoComplete
    //endregion

    private var databasePresentations: List<Presentation> = emptyList()

    /**
     * Builds the view and, when the child router has no root yet, starts the first schedule load.
     * Every step after the inflate depends on databaseManager and databasePresentations, which are
     * set here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        // Must come first: the show methods called later in this method read isScreenLarge with
        // !!.
        isScreenLarge = ScreensUtil.isScreenLarge(applicationContext!!)
        // The check avoids a second registration when the view is created again for the same
        // controller instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // A recreated view keeps the same composite, so what the earlier view subscribed to is still
        // released in onDestroy.
        subscription = subscription ?: CompositeSubscription()
        // The database is read once per view creation; search, rooms, tracks and speakers all
        // filter this same snapshot in databasePresentations.
        databaseManager = DatabaseManager(applicationContext!!)
        databasePresentations = databaseManager.fetchPresentations()
        val view = inflater.inflate(R.layout.controller_main, container, false)
        vi = view
        // Per the comment below, only the date part is kept, so the day-matching loop compares
        // whole days.
        scheduleTimeCalendar = DateUtil.getCalendarFromDateString(DateUtil.getCurrentTime())
        setHasOptionsMenu(true)
        (getActivity() as MainActivity).setSupportActionBar(view.findViewById(R.id.app_bar) as Toolbar)
        // With setPopsLastView(false) the child router keeps its last controller on back instead
        // of popping it, so the root screen stays in place.
        childRouter = getChildRouter(view.findViewById(R.id.controller_main) as ViewGroup, null).setPopsLastView(false)
        val sortedPresentation = databasePresentations
                .filter { it.startTime != null }
                .sortedBy { it.startTime }
        // Chronological, de-duplicated day labels; they fill the spinner, and their indices are
        // the same indices the selection loop picks from calendars.
        val dates = sortedPresentation
                .map { DateUtil.convertISODateToDay(it.startTime) }
                .distinct()
        // One entry per distinct day too: getCalendarFromDateString reads only the date, so two
        // talks at different hours on the same day give one calendar, as they give one date.
        val calendars = sortedPresentation
                .filter { !it.startTime.isNullOrEmpty() }
                .map { DateUtil.getCalendarFromDateString(it.startTime) }
                .distinct()
        val adapter = ArrayAdapter(router.activity!!, R.layout.layout_spinner, dates)
        adapter.setDropDownViewResource(R.layout.layout_spinner)
        view.findViewById<Spinner>(R.id.spinner_days)?.setAdapter(adapter)
        // Set only by a real touch, so selections made in code, such as the one below, do not
        // trigger a reload.
        var select = false
        // Returning false leaves the touch unconsumed, so the spinner still opens its dropdown as
        // usual.
        view.findViewById<Spinner>(R.id.spinner_days)?.setOnTouchListener { view, event ->
            select = true
            false
        }
        view.findViewById<Spinner>(R.id.spinner_days)?.setSelection(Integer.MIN_VALUE, false);
        // The listener is attached in a posted runnable, after this method's own setSelection
        // calls, so those initial selections do not reach it.
        view.findViewById<Spinner>(R.id.spinner_days)?.post {
            view.findViewById<Spinner>(R.id.spinner_days)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                    // Only a touch-driven pick reloads; the flag is cleared afterwards so the next
                    // programmatic change is ignored again.
                    if (select) {
                        // Re-filters the sorted list by comparing each day label with the label at
                        // the chosen position.
                        val dayPresentations = sortedPresentation
                                .filter {
                                    it.startTime != null &&
                                            DateUtil.convertISODateToDay(it.startTime) == dates[position]
                                }
                        presentationsList = dayPresentations
                        showPresentationsForDay(dates[position], dayPresentations, "main")
                        // Tells the handler below to reset controllerType to CONTROLLER_TYPE_MAIN.
                        EventBus.getDefault().post(ScheduleSelectedEvent())
                        select = false
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        controllerType = CONTROLLER_TYPE_MAIN
        // selection starts at 0, so the first entry is kept unless the loop finds a better index.
        var selection = 0
        // Picks the spinner index for today. With days 1, 2 and 3 and today being day 2, diff is 0
        // at i = 1, so selection is 1. With today being day 5, every diff is negative and at the
        // last index selection becomes 2. With today being day 0, or a day without talks that
        // falls between two days with talks, no branch matches at the last index and selection
        // stays 0.
        for (i in calendars.indices) {
            val diff = calendars[i].timeInMillis - scheduleTimeCalendar!!.timeInMillis
            if (diff == 0L) {
                selection = i
                break
            } else if (diff < 0 && i == calendars.size - 1) {
                selection = calendars.size - 1
            }
        }
        view.findViewById<Spinner>(R.id.spinner_days)?.setSelection(selection)
        // A child router that already has a root keeps its current screen, so the load and the
        // notification handling run only on the first creation.
        if (!childRouter!!.hasRootController()) {
            showLoading(true)

            // Runs on the io scheduler; with no dated presentations, dates is empty and
            // dates[selection] throws here, which ends in the doOnError step.
            val filterObservable = Observable.fromCallable {
                val filteredPresentations = sortedPresentation
                        .filter {
                            it.startTime != null &&
                                    DateUtil.convertISODateToDay(it.startTime) == dates[selection]
                        }
                presentationsList = filteredPresentations
                filteredPresentations
            }

            // Errors are printed and then swapped for an empty stream, so subscribe() with no
            // error handler does not throw. The loading dialog is dismissed in the map step that
            // follows doOnNext, or in doOnError when the filter or the display step fails.
            subscription?.add(
                    filterObservable
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext { newFilteredPresentations ->
                                when {
                                    // The flags are tested in this order, and only the first one
                                    // that is true is acted on and reset; if volunteer and
                                    // feedback are both set, the volunteer screen opens and the
                                    // feedback flag stays true.
                                    notificationVolunteer -> {
                                        controllerType = CONTROLLER_TYPE_VOLUNTEER
                                        ScreensUtil.showVolunteer(childRouter)
                                        val drawer = view.findViewById<NavigationView>(R.id.drawer)
                                        val mainMenu = drawer?.getMenu()
                                        val menuItem = mainMenu?.findItem(R.id.menu_committee_volunteer)
                                        // Checks the matching drawer item so that the drawer
                                        // highlights the screen opened by the notification.
                                        menuItem?.isChecked = true
                                        notificationVolunteer = false
                                    }

                                    notificationFeedback -> {
                                        controllerType = CONTROLLER_TYPE_FEEDBACK
                                        ScreensUtil.showEvaluation(childRouter)
                                        val drawer = view.findViewById<NavigationView>(R.id.drawer)
                                        val mainMenu = drawer?.getMenu()
                                        val menuItem = mainMenu?.findItem(R.id.menu_evaluation)
                                        menuItem?.isChecked = true
                                        notificationFeedback = false
                                    }

                                    notificationFavourite -> {
                                        // On a phone the favourites list emits clicks that open
                                        // details; the big-screen variant returns no stream here.
                                        if (isScreenLarge == false) {
                                            controllerType = CONTROLLER_TYPE_FAVOURITE
                                            subscription?.add(ScreensUtil.showFavorite(childRouter).subscribe {
                                                showPresentationDetailsScreen(it, isScreenLarge!!)
                                            })
                                            val drawer = view.findViewById<NavigationView>(R.id.drawer)
                                            val mainMenu = drawer?.getMenu()
                                            val menuItem = mainMenu?.findItem(R.id.menu_favorites)
                                            menuItem?.isChecked = true
                                            notificationFavourite = false
                                        } else {
                                            controllerType = CONTROLLER_TYPE_FAVORITE_BIG_SCREEN
                                            ScreensUtil.showFavoriteForBigScreen(childRouter)
                                            val drawer = view.findViewById<NavigationView>(R.id.drawer)
                                            val mainMenu = drawer?.getMenu()
                                            val menuItem = mainMenu?.findItem(R.id.menu_favorites)
                                            menuItem?.isChecked = true
                                            notificationFavourite = false
                                        }
                                    }
                                    else -> {
                                        // This path passes an empty day label, while the spinner
                                        // path passes the chosen label.
                                        showPresentationsForDay("", newFilteredPresentations, "main")
                                        EventBus.getDefault().post(ScheduleSelectedEvent())
                                        select = false
                                    }
                                }
                            }
                            .doOnError { err ->
                                err.printStackTrace()
                                showLoading(false)
                            }
                            .map { showLoading(false) }
                            .onErrorResumeNext { throwable -> Observable.empty() }
                            .subscribe()
            )
        }

        return view
    }

    /**
     * Marks the item, closes the drawer and routes to the screen for the item. Returning false
     * tells NavigationView not to mark the item itself, which is done manually on the first line
     * instead.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        item.isChecked = true
        hideDrawer()
        when (item.itemId) {
            R.id.menu_favorites -> showFavouriteScreen()
            R.id.menu_rooms -> showRoomsScreen()
            R.id.menu_tracks -> showTracksScreen()
            R.id.menu_speakers -> showSpeakersScreen()
            R.id.menu_schedule -> {
                (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
                router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title = ""
                // Falls back to an empty list when no day has been loaded yet.
                showPresentationsForDay(null, presentationsList ?: listOf(), "main")
            }
            R.id.menu_plenary -> ScreensUtil.showPlenary(childRouter)
            R.id.menu_sponsors -> ScreensUtil.showSponsors(childRouter)
            R.id.menu_evaluation -> ScreensUtil.showEvaluation(childRouter)
            R.id.menu_stream -> ScreensUtil.showStream(childRouter)
            R.id.menu_big_sky_logistics -> ScreensUtil.showBigSkyLogistics(childRouter)
            R.id.menu_map -> ScreensUtil.showMap(childRouter)
            R.id.menu_committee_volunteer -> ScreensUtil.showVolunteer(childRouter)
            R.id.menu_qr -> ScreensUtil.showQr(childRouter)
            R.id.menu_login -> {
                // The title works as login state: showDrawer sets it to "Logout" when a user
                // exists, and the logout branch sets it back.
                if (item.title == "Login") {
                    ScreensUtil.showLogin(router)
                } else {
                    databaseManager.deleteUser()
                    // Alarms are cancelled before deleteFavorites, because afterwards
                    // fetchFavorites would no longer return the ids they are keyed by.
                    for (favorite in databaseManager.fetchFavorites()) {
                        Reminder.cancelAlarm(favorite.presentationId)
                    }
                    databaseManager.deleteFavorites()
                    item.title = "Login"
                    favoriteMenu?.isVisible = false
                    // Uses the parent router rather than childRouter, so the whole main screen is
                    // rebuilt for the logged-out state.
                    ScreensUtil.showMain(router)
                }
            }
            R.id.menu_privacy_policy -> showPrivacyPolicy()
        }
        return false
    }

    /**
     * Inflates the toolbar menu and wires its items. Download and edit-attendees clicks are only
     * broadcast on the EventBus for other screens to handle, while refresh and search are handled
     * here.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        val searchItem = menu.findItem(R.id.action_search)
        val action_download = menu.findItem(R.id.action_download)
        val refresh = menu.findItem(R.id.action_refresh)
        val edit_attendees_count = menu.findItem(R.id.action_edit_attendees_count)
        refresh.setOnMenuItemClickListener {
            val splash = SplashController()
            // The refresh signal is sent on the new splash controller's subject before it replaces
            // this controller in the parent router.
            splash.refreshSubject.onNext(Unit)
            router?.replaceTopController(RouterTransaction.with(splash))
            true
        }

        action_download.setOnMenuItemClickListener {
            EventBus.getDefault().post(DownloadButtonClickedEvent())
            true
        }

        edit_attendees_count.setOnMenuItemClickListener {
            EventBus.getDefault().post(EditAttendeesCountClickedEvent())
            true
        }

        val searchActionView = searchItem.actionView as SearchView
        // The inner autocomplete text field is fetched by its id so that it can be given a
        // dropdown adapter of presentations.
        this.searchView = searchActionView.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
        this.searchView.setDropDownBackgroundResource(R.drawable.background_white)
        // The suggestions come from the presentation snapshot loaded in onCreateView.
        this.searchView.setAdapter(AutocompletePresentationAdapter(applicationContext!!, databasePresentations))
        this.searchView.setOnItemClickListener { parent, _, position, _ ->
            showPresentationDetailsScreen(parent.getItemAtPosition(position) as Presentation, false)
            searchActionView.clearFocus()
            searchActionView.setIconified(true)
            searchActionView.onActionViewCollapsed()
        }
        searchActionView.setOnQueryTextListener(this)
    }

    /**
     * Runs after each invalidateOptionsMenu and sets items, spinners and drawer or back arrow from
     * controllerType. CONTROLLER_TYPE_LOGIN and CONTROLLER_TYPE_SPLASH have no branch, so the menu
     * is left as it was for those.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val search = menu.findItem(R.id.action_search)
        val download = menu.findItem(R.id.action_download)
        val refresh = menu.findItem(R.id.action_refresh)

        when (controllerType) {
            CONTROLLER_TYPE_MAIN,
            CONTROLLER_TYPE_TRACKS,
            CONTROLLER_TYPE_SPEAKERS,
            CONTROLLER_TYPE_ROOMS,
            CONTROLLER_TYPE_PLENARIES,
            CONTROLLER_TYPE_MAP,
            CONTROLLER_TYPE_STREAM,
            CONTROLLER_TYPE_SPONSORS,
            CONTROLLER_TYPE_FAVOURITE,
            CONTROLLER_TYPE_BIG_SKY_LOGISTICS,
            CONTROLLER_TYPE_QR -> {
                search.setVisible(true)
                download.setVisible(false)
                refresh.setVisible(true)
                if (controllerType == CONTROLLER_TYPE_MAIN || controllerType == CONTROLLER_TYPE_PRESENTATIONS_BIG_SCREEN_SCHEDULE) {
                    vi?.findViewById<Spinner>(R.id.spinner_days)?.setVisibility(View.VISIBLE)
                } else {
                    vi?.findViewById<Spinner>(R.id.spinner_days)?.setVisibility(View.GONE)
                }
                if (controllerType == CONTROLLER_TYPE_MAP) {
                    vi?.findViewById<Spinner>(R.id.spinner_maps)?.setVisibility(View.VISIBLE)
                } else {
                    vi?.findViewById<Spinner>(R.id.spinner_maps)?.setVisibility(View.GONE)
                }
                // showDrawer runs on each menu preparation for these screens, unlocking the drawer
                // that showBackButton may have locked.
                showDrawer()
            }
            CONTROLLER_TYPE_SESSIONS,
            CONTROLLER_TYPE_PRESENTATION -> {
                search.setVisible(true)
                download.setVisible(false)
                refresh.setVisible(false)
                vi?.findViewById<Spinner>(R.id.spinner_days)?.setVisibility(View.GONE)
                vi?.findViewById<Spinner>(R.id.spinner_maps)?.setVisibility(View.GONE)
                // Detail-level screens swap the drawer toggle for a back arrow and lock the drawer
                // closed.
                showBackButton(true)
            }
            CONTROLLER_TYPE_PRESENTATIONS_BIG_SCREEN,
            CONTROLLER_TYPE_PRESENTATION_DETAILS,
            CONTROLLER_TYPE_PRESENTATIONS_BIG_SCREEN_SCHEDULE -> {
                when (controllerType) {
                    CONTROLLER_TYPE_PRESENTATION_DETAILS -> {
                        search.setVisible(true)
                        // Download visibility for these screens depends on the logged-in user's
                        // role and download window, not only on the screen type.
                        updateDownloadItem(download)
                        refresh.setVisible(false)
                        vi?.findViewById<Spinner>(R.id.spinner_days)?.setVisibility(View.GONE)
                        vi?.findViewById<Spinner>(R.id.spinner_maps)?.setVisibility(View.GONE)
                        showBackButton(true)
                    }
                    CONTROLLER_TYPE_PRESENTATIONS_BIG_SCREEN_SCHEDULE -> {
                        search.setVisible(true)
                        updateDownloadItem(download)
                        refresh.setVisible(true)
                        vi?.findViewById<Spinner>(R.id.spinner_days)?.setVisibility(View.VISIBLE)
                        vi?.findViewById<Spinner>(R.id.spinner_maps)?.setVisibility(View.GONE)
                        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
                        router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title = ""
                        showDrawer()
                    }
                    CONTROLLER_TYPE_PRESENTATIONS_BIG_SCREEN -> {
                        search.setVisible(true)
                        updateDownloadItem(download)
                        refresh.setVisible(false)
                        vi?.findViewById<Spinner>(R.id.spinner_days)?.setVisibility(View.GONE)
                        vi?.findViewById<Spinner>(R.id.spinner_maps)?.setVisibility(View.GONE)
                        showBackButton(true)
                    }
                }
            }
            CONTROLLER_TYPE_VOLUNTEER,
            CONTROLLER_TYPE_FEEDBACK -> {
                search.setVisible(false)
                download.setVisible(false)
                refresh.setVisible(false)
                vi?.findViewById<Spinner>(R.id.spinner_days)?.setVisibility(View.GONE)
                vi?.findViewById<Spinner>(R.id.spinner_maps)?.setVisibility(View.GONE)
                showDrawer()
            }
            CONTROLLER_TYPE_TRACKS_BIG_SCREEN,
            CONTROLLER_TYPE_ROOMS_BIG_SCREEN,
            CONTROLLER_TYPE_SPEAKERS_BIG_SCREEN -> {
                search.setVisible(true)
                download.setVisible(false)
                refresh.setVisible(true)
                vi?.findViewById<Spinner>(R.id.spinner_days)?.setVisibility(View.GONE)
                vi?.findViewById<Spinner>(R.id.spinner_maps)?.setVisibility(View.GONE)
                showDrawer()
            }
            CONTROLLER_TYPE_FAVORITE_BIG_SCREEN -> {
                search.setVisible(true)
                updateDownloadItem(download)
                refresh.setVisible(false)
                vi?.findViewById<Spinner>(R.id.spinner_days)?.setVisibility(View.GONE)
                vi?.findViewById<Spinner>(R.id.spinner_maps)?.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Shows download only to a logged-in user, inside their download window. A registered user
     * skips the role and field checks, while any other user needs a role above
     * ROLE_TRACK_ORGANIZER and both window dates present.
     */
    private fun updateDownloadItem(download: MenuItem) {
        if (databaseManager.userExist()) {
            val user = databaseManager.getUser()
            // registered users skip the role and interval checks
            if (user == null || !user.registered) {
                // A user that getUser cannot return counts as role level -1, and a missing
                // interval also hides the item, so the user!! further down is only reached with a
                // user present.
                if (((user?.roleLevel ?: -1) <= Presentation.ROLE_TRACK_ORGANIZER) || (user?.downloadInterval == null)) {
                    download.setVisible(false)
                    return
                }
                if (user.downloadInterval?.dateIn == null || user.downloadInterval?.dateIn.isNullOrEmpty()) {
                    download.setVisible(false)
                    return
                }
                if (user.downloadInterval?.dateOut == null || user.downloadInterval?.dateOut.isNullOrEmpty()) {
                    download.setVisible(false)
                    return
                }
            }
            val dateIn = user!!.downloadInterval?.dateIn
            val dateOut = user.downloadInterval?.dateOut
            // Replaces the shared calendar with today's date, which the options menu also relies
            // on.
            scheduleTimeCalendar = DateUtil.getCalendarFromDateString(DateUtil.getCurrentDate())
            val calendarDateIn = DateUtil.getCalendarFromDateString(dateIn)
            val calendarDateOut = DateUtil.getCalendarFromDateString(dateOut)
            val dateInSignum = scheduleTimeCalendar!!.compareTo(calendarDateIn)
            val dateOutSignum = calendarDateOut!!.compareTo(scheduleTimeCalendar!!)
            // Both bounds are strict. With dateIn on day 10, dateOut on day 12 and today being day
            // 11, both signums are 1 and the item shows; on day 10 itself dateInSignum is 0 and
            // the item stays hidden.
            download.setVisible(dateInSignum > 0 && dateOutSignum > 0)
        } else {
            download.setVisible(false)
        }
    }

    /**
     * Matches the query, ignoring case, as a substring of the title or description, or of any
     * author; an author match only counts when presentationId is neither -1 nor 0.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        val presentations = databasePresentations
                .filter { presentation ->
                    val presentationTitle = presentation.presentationTitle
                    val presentationTopic = presentation.presentationDescription
                    presentationTitle.toLowerCase().contains(query.toString().toLowerCase()) ||
                            presentationTopic.toLowerCase().contains(query.toString().toLowerCase()) ||
                            (presentation.presentationAuthors.any { author -> author.toString().toLowerCase().contains(query.toString().toLowerCase()) } &&
                                    presentation.presentationId != -1 && presentation.presentationId != 0)
                }
                .sortedBy { it.presentationTitle }
                .sortedBy { it.sessionId }
                .sortedBy { it.startTime }
        showPresentationsScreen(presentations, query)
        searchView.clearFocus()
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Typing does nothing; results appear only on submit or through the autocomplete dropdown.
        return true
    }

    private fun hideDrawer() {
        drawerLayout?.closeDrawer(Gravity.START)
    }

    /**
     * An open drawer is closed first. Otherwise the back press goes to the superclass and a
     * ControllerChangedEvent is posted afterwards, so the handler reads the backstack after the
     * pop.
     */
    override fun handleBack(): Boolean {
        return if (drawerLayout != null) {
            if (drawerLayout!!.isDrawerOpen(Gravity.START)) {
                hideDrawer()
                true
            } else {
                val back = super.handleBack()
                EventBus.getDefault().post(ControllerChangedEvent())
                back
            }
        } else {
            val back =  super.handleBack()
            EventBus.getDefault().post(ControllerChangedEvent())
            back
        }
    }

    /**
     * Attaches the drawer toggle and listener and sets the login, favourites and QR items from
     * whether a user exists. The favourites item is hidden when there is no user, but is never
     * made visible again here.
     */
    fun showDrawer() {
        val drawer = vi?.findViewById<NavigationView>(R.id.drawer)
        val drawerLayout = vi?.findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout != null) {
            // The toggle of an earlier call is removed, so toggles do not pile up on the drawer.
            this.drawerToggle?.let { this.drawerLayout?.removeDrawerListener(it) }
            this.drawerLayout = drawerLayout
            this.drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            this.drawerToggle = ActionBarDrawerToggle(this.activity, this.drawerLayout, vi?.findViewById<Toolbar>(R.id.app_bar), R.string.drawer_opened, R.string.drawer_closed)
            this.drawerLayout!!.addDrawerListener(this.drawerToggle!!)
            this.drawerToggle!!.syncState()
        }
        drawer?.setNavigationItemSelectedListener(this)
        favoriteMenu = drawer?.menu?.findItem(R.id.menu_favorites)
        loginMenu = drawer?.menu?.findItem(R.id.menu_login)
        qrMenu = drawer?.menu?.findItem(R.id.menu_qr)
        if (databaseManager.userExist()) {
            loginMenu?.title = "Logout"
            qrMenu?.isVisible = true
        } else {
            favoriteMenu?.isVisible = false
            qrMenu?.isVisible = false
        }
    }

    /**
     * Locks the drawer closed so a swipe cannot open it while the back arrow is shown; showDrawer
     * unlocks it.
     */
    fun lockDrawer() {
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ControllerChangedEvent) {
        if (childRouter!!.backstack.isNotEmpty()) {
            when (childRouter!!.backstack.last().controller) {
                is MainController -> {
                    controllerType = CONTROLLER_TYPE_MAIN
                }
                is FavoriteController -> {
                    controllerType = CONTROLLER_TYPE_FAVOURITE
                }
                is FeedbackController -> {
                    controllerType = CONTROLLER_TYPE_FEEDBACK
                }
                is LoginController -> {
                    controllerType = CONTROLLER_TYPE_LOGIN
                }
                is MapController -> {
                    controllerType = CONTROLLER_TYPE_MAP
                }
                is PlenariesController -> {
                    controllerType = CONTROLLER_TYPE_PLENARIES
                }
                is PresentationController -> {
                    // A presentation list as the only entry is the root day schedule, so it gets
                    // the main screen's menu.
                    if (childRouter!!.backstack.size == 1) {
                        controllerType = CONTROLLER_TYPE_MAIN
                    } else {
                        controllerType = CONTROLLER_TYPE_PRESENTATION
                    }
                }
                is PresentationDetailsController -> {
                    controllerType = CONTROLLER_TYPE_PRESENTATION_DETAILS
                }
                is RoomsController -> {
                    controllerType = CONTROLLER_TYPE_ROOMS
                }
                is SessionsController -> {
                    controllerType = CONTROLLER_TYPE_SESSIONS
                }
                is SpeakersController -> {
                    controllerType = CONTROLLER_TYPE_SPEAKERS
                }
                is SplashController -> {
                    controllerType = CONTROLLER_TYPE_SPLASH
                }
                is SponsorsController -> {
                    controllerType = CONTROLLER_TYPE_SPONSORS
                }
                is StreamController -> {
                    controllerType = CONTROLLER_TYPE_STREAM
                }
                is TracksController -> {
                    controllerType = CONTROLLER_TYPE_TRACKS
                }
                is VolunteerController -> {
                    controllerType = CONTROLLER_TYPE_VOLUNTEER
                }
                is PresentationBigScreenController -> {
                    // Only the schedule type and the four listed list types map to a code; any
                    // other type of this controller leaves the previous value unchanged.
                    if (((childRouter!!.backstack.last().controller) as PresentationBigScreenController).controllerType == PresentationBigScreenController.CONTROLLER_TYPE_SCHEDULE) {
                        controllerType = CONTROLLER_TYPE_PRESENTATIONS_BIG_SCREEN_SCHEDULE
                    } else if (((childRouter!!.backstack.last().controller) as PresentationBigScreenController).controllerType == PresentationBigScreenController.CONTROLLER_TYPE_FROM_SESSION ||
                            ((childRouter!!.backstack.last().controller) as PresentationBigScreenController).controllerType == PresentationBigScreenController.CONTROLLER_TYPE_PRESENTATIONS ||
                            ((childRouter!!.backstack.last().controller) as PresentationBigScreenController).controllerType == PresentationBigScreenController.CONTROLLER_TYPE_PLENARIES ||
                            ((childRouter!!.backstack.last().controller) as PresentationBigScreenController).controllerType == PresentationBigScreenController.CONTROLLER_TYPE_JUNIOR_PAPERS) {
                        controllerType = CONTROLLER_TYPE_PRESENTATIONS_BIG_SCREEN
                    }
                }
                is TracksBigScreenController -> {
                    controllerType = CONTROLLER_TYPE_TRACKS_BIG_SCREEN
                }
                is RoomsBigScreenController -> {
                    controllerType = CONTROLLER_TYPE_ROOMS_BIG_SCREEN
                }
                is SpeakerBigScreenController -> {
                    controllerType = CONTROLLER_TYPE_SPEAKERS_BIG_SCREEN
                }
                is FavoriteBigScreenController -> {
                    controllerType = CONTROLLER_TYPE_FAVORITE_BIG_SCREEN
                }
                is BigSkyLogisticsController -> {
                    controllerType = CONTROLLER_TYPE_BIG_SKY_LOGISTICS
                }
                is QrController -> {
                    controllerType = CONTROLLER_TYPE_QR
                }
            }
            // Triggers onPrepareOptionsMenu, which applies the new controllerType.
            activity!!.invalidateOptionsMenu()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ScheduleSelectedEvent) {
        controllerType = CONTROLLER_TYPE_MAIN
    }

    fun showLoading(show: Boolean) {
        if (show) {
            val message = vi?.getResources()?.getString(R.string.loading_message)
            // The dialog is indeterminate and has no title; it is attached to the router's
            // activity.
            mainProgress = ProgressDialog.show(router.activity, null, message, true)
        } else {
            mainProgress?.dismiss()
        }
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
    }

    /**
     * Unsubscribing releases all screen click chains and the first load, and unregistering stops
     * event delivery before the controller is gone.
     */
    override fun onDestroy() {
        subscription?.unsubscribe()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Replaces the drawer toggle with a back arrow; a tap on the arrow goes to the parent router's
     * back handling.
     */
    fun showBackButton(show: Boolean) {
        val toolbar = router.activity?.findViewById(R.id.app_bar) as Toolbar?
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(show)
        (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material)
        lockDrawer()
        toolbar?.setNavigationOnClickListener { router.handleBack() }
    }

    /**
     * Held in the companion object, so these ids are shared by all instances and outlive a single
     * controller.
     */
    companion object {
        var selectedRoomId: String? = null
        var selectedTrackId: String? = null
        var selectedSpeakerId: String? = null
    }

    /**
     * Only the phone variant returns a click stream that leads on to details.
     */
    fun showFavouriteScreen() {
        if (isScreenLarge!!) {
            ScreensUtil.showFavoriteForBigScreen(childRouter)
        } else {
            subscription?.add(ScreensUtil.showFavorite(childRouter).subscribe { presentation -> showPresentationDetailsScreen(presentation, isScreenLarge!!) })
        }
    }

    fun showPrivacyPolicy() {
        val uri = Uri.parse(resources?.getString(R.string.privacy_policy_url))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK is set because the activity is started from the application context, which has
        // no task of its own.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        applicationContext?.startActivity(intent)
    }

    fun showRoomsScreen() {
        if (isScreenLarge!!) {
            // The big-screen rooms view opens details with false as the screen flag, because
            // !isScreenLarge is false in this branch.
            subscription?.add(ScreensUtil.showRoomsForBigScreen(childRouter).subscribe { presentation -> showPresentationDetailsScreen(presentation, !isScreenLarge!!) })
        } else {
            subscription?.add(
                    ScreensUtil.showRooms(childRouter)
                            .subscribe { room ->
                                var presentations: List<Presentation>
                                // For the room with id 9 presentations without a start time are
                                // kept; every other room drops those whose startTime is an empty
                                // string. Both lists are sorted by start time.
                                if (room.id == 9) {
                                    presentations = databasePresentations
                                            .filter { presentation ->
                                                presentation.roomId != -1 && presentation.roomId == room.id
                                            }
                                            .sortedBy { it.startTime }
                                } else {
                                    presentations = databasePresentations
                                            .filter { presentation ->
                                                (presentation.startTime != "") && presentation.roomId != -1 && presentation.roomId == room.id
                                            }
                                            .sortedBy { it.startTime }
                                }
                                showPresentationsForRoom(room, presentations)
                            }
            )
        }
    }

    fun showSpeakersScreen() {
        if (isScreenLarge!!) {
            subscription?.add(ScreensUtil.showSpeakersForBigScreen(childRouter).subscribe { presentation -> showPresentationDetailsScreen(presentation, !isScreenLarge!!) })
        } else {
            subscription?.add(
                    ScreensUtil.showSpeakers(childRouter)
                            .subscribe { speaker -> showPresentationsScreen(speaker) }
            )
        }
    }

    /**
     * On a big screen the schedule is shown with no click subscription. On a phone the day
     * schedule's clicks open details, and the child backstack is then popped back to its root.
     */
    fun showPresentationsForDay(day: String?, presentations: List<Presentation>, main: String) {
        if (isScreenLarge!!) {
            ScreensUtil.showScheduleForBigScreen(childRouter, presentations)
        } else {
            subscription?.add(
                    ScreensUtil.showDaySchedule(childRouter, day, presentations, main)
                            .subscribe { presentation -> showPresentationDetailsScreen(presentation, isScreenLarge!!) }
            )
            childRouter?.popToRoot()
        }
    }

    fun showTracksScreen() {
        if (isScreenLarge!!) {
            val tracksController = ScreensUtil.showTracksForBigScreen(childRouter)
            subscription?.add(tracksController
                    .getSessionClicks()
                    .subscribe { session ->
                        val presentations = databasePresentations.filter { it.sessionId == session.id.toString() }
                        // A session with presentations opens the big presentation list; one with
                        // none opens the plain list with the empty result.
                        if (presentations.isNotEmpty()) {
                            ScreensUtil.showPresentationsForBigScreen(childRouter, session)
                        } else {
                            ScreensUtil.showPresentations(childRouter, session, presentations)
                        }
                    })
        } else {
            subscription?.add(
                    ScreensUtil.showTracks(childRouter)
                            .subscribe { track ->
                                if (track.trackOrder == 1 || track.trackOrder == 15) {
                                    if (track.trackOrder == 1) {
                                        val presentations = databasePresentations.filter { it.presentationSubtype == "Plenary" }
                                        showPlenariesPresentationsScreen(presentations, track)
                                    } else if (track.trackOrder == 15) {
                                        val presentations = databasePresentations
                                                .filter { it.presentationSubtype == "JuniorPaper" }
                                                .sortedBy { it.presentationTitle }
                                        showJuniorPapersPresentations(presentations, track)
                                    }
                                } else {
                                    showSessionsScreen(track)
                                }
                            }
            )
        }
    }

    fun showSessionsScreen(track: Track) {
        subscription?.add(
                ScreensUtil.showSessions(childRouter, track, isScreenLarge!!)
                        .subscribe { session -> showPresentationsScreen(session) }
        )
    }

    /**
     * Matches on the session id as a string, leaves out the "Poster" subtype and sorts by start
     * time; both screen variants route their clicks to details.
     */
    fun showPresentationsScreen(session: Session) {
        val sessionPresentations = databasePresentations.filter { it.sessionId == session.id.toString() }
        val filtered = sessionPresentations.filter { it.presentationSubtype != "Poster" }
        val presentations = filtered.sortedBy { it.startTime }
        subscription?.add(
                if (isScreenLarge!!) {
                    ScreensUtil.showPresentationsBig(childRouter, session, presentations)
                            .subscribe { presentation -> showPresentationDetailsScreen(presentation, isScreenLarge!!) }
                } else {
                    ScreensUtil.showPresentations(childRouter, session, presentations)
                            .subscribe { presentation -> showPresentationDetailsScreen(presentation, isScreenLarge!!) }
                }
        )
    }

    /**
     * Keeps the presentations whose speakerIds contain the speaker's id as a string, sorted by
     * start time.
     */
    fun showPresentationsScreen(speaker: Speaker) {
        val presentations = databasePresentations
                .filter { presentation ->
                    val speakerId: Int = speaker.id
                    presentation.speakerIds.contains(speakerId.toString())
                }
                .sortedBy { it.startTime }
        subscription?.add(
                ScreensUtil.showPresentations(childRouter, speaker, presentations, isScreenLarge!!)
                        .subscribe { presentation -> showPresentationDetailsScreen(presentation, isScreenLarge!!) }
        )
    }

    fun showPlenariesPresentationsScreen(presentations: List<Presentation>, track: Track) {
        subscription?.add(
                ScreensUtil.showPlenaryPresentations(childRouter, presentations, track)
                        .subscribe { presentation -> showPresentationDetailsScreen(presentation, isScreenLarge!!) }
        )
    }

    fun showPresentationsForRoom(room: Room, presentations: List<Presentation>) {
        subscription?.add(
                ScreensUtil.showRoomSchedule(childRouter, room, presentations, isScreenLarge!!)
                        .subscribe { presentation -> showPresentationDetailsScreen(presentation, isScreenLarge!!) }
        )
    }

    /**
     * On a big screen the results are shown with no click subscription; on a phone their clicks
     * open details.
     */
    fun showPresentationsScreen(presentations: List<Presentation>, query: String?) {
        if (isScreenLarge!!) {
            ScreensUtil.showPresentationsForBigScreen(childRouter, presentations, PresentationBigScreenController.CONTROLLER_TYPE_PRESENTATIONS)
        } else {
            subscription?.add(
                    ScreensUtil.showPresentations(childRouter, presentations, query, false)
                            .subscribe { presentation -> showPresentationDetailsScreen(presentation, isScreenLarge!!) }
            )
        }
    }

    fun showJuniorPapersPresentations(presentations: List<Presentation>, track: Track) {
        subscription?.add(
                ScreensUtil.showJuniorPapersPresentations(childRouter, presentations, track)
                        .subscribe { presentation -> showPresentationDetailsScreen(presentation, isScreenLarge!!) }
        )
    }

    /**
     * Every click chain in this class ends here, pushing the details screen onto the child router.
     */
    fun showPresentationDetailsScreen(presentation: Presentation, isScreenLarge: Boolean) {
        ScreensUtil.showPresentationDetails(childRouter, presentation, isScreenLarge)
    }

    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
    }

    /**
     * Clearing after super drops everything written to outState, including what the superclass put
     * there, so onRestoreInstanceState gets no saved values back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }
}
