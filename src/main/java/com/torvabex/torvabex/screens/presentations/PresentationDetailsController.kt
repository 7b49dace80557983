/*
 * Shows one conference presentation in a Conductor controller and handles its calendar, PDF
 * download and attendee-count actions. onCreateView reads the presentation field, which must be
 * assigned or restored before it runs, looks up rooms, speakers, authors and other presentations
 * through DatabaseManager, fills the layout, and builds a new PresentationDetailsView and
 * PresentationDetailsViewModel. onAttach binds the view and view model streams and registers for
 * EventBus events; onDetach releases both, so posted download, calendar and attendee events reach
 * this screen only while it is attached. Network calls run on the io scheduler and report back on
 * the main thread. Their subscriptions, like the adapters' click subscriptions, are kept in
 * subscriptions until onDestroy.
 */
package com.torvabex.torvabex.screens.presentations

import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.CalendarButtonClickedEvent
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.data.eventbusevents.DownloadButtonClickedEvent
import com.torvabex.torvabex.data.eventbusevents.EditAttendeesCountClickedEvent
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.ErrorResponse
import com.torvabex.torvabex.data.pojo.Plenary
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.PresentationAuthor
import com.torvabex.torvabex.data.pojo.Room
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.screens.author.AuthorsAdapter
import com.torvabex.torvabex.screens.author.SpeakersAdapter
import com.torvabex.torvabex.screens.main.MainController
import com.torvabex.torvabex.utils.DateUtil
import com.torvabex.torvabex.utils.DialogUtil
import com.torvabex.torvabex.utils.NonScrollingTextView
import com.torvabex.torvabex.utils.PermissionsManager
import com.torvabex.torvabex.utils.ScreensUtil
import com.torvabex.torvabex.utils.bind
import com.torvabex.torvabex.utils.to
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import es.dmoral.toasty.Toasty

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subscriptions.CompositeSubscription

class PresentationDetailsController : Controller() {

    /**
     * Replaced on every onCreateView. The isInitialized checks there and in onDestroy disconnect
     * the previous instance, and skip that step before the first view exists.
     */
    private lateinit var viewModel: PresentationDetailsViewModel
    private lateinit var presentationView: PresentationDetailsView

    /**
     * Assigned in onCreateView only when an author list is shown. The show-all toggle below calls
     * it again, so it must be set before that listener fires.
     */
    lateinit var authorsAdapter: AuthorsAdapter

    /**
     * Assigned in onCreateView only when adapterSpeakersList is non-empty. The toggle listener
     * that uses it exists only when that list has more than three entries, so the adapter is
     * always set by then.
     */
    lateinit var speakersAdapter: SpeakersAdapter

    /**
     * Every part of the screen is derived from this object, so it must be assigned before
     * onCreateView. It is also rebuilt from JSON in both restore methods at the end of the class.
     */
    lateinit var presentation: Presentation

    lateinit var session: Session

    /**
     * Taken from presentation.authors if that list has entries, else from a database lookup by the
     * joined author string, else from the raw presentationAuthors entries.
     */
    lateinit var adapterAuthorsList: List<PresentationAuthor>

    lateinit var adapterSpeakersList: List<Speaker>

    /**
     * Kept from onCreateView so that onEditAttendeesCount can inflate its dialog layout later,
     * outside the view creation call.
     */
    lateinit var layoutInflater: LayoutInflater

    lateinit var layoutContainer: ViewGroup

    /**
     * The last view made by onCreateView. showLoading reads the loading text from its resources,
     * and the message is null while no view has been made.
     */
    var vi: View? = null

    /**
     * Starts as the application context and is set again at the top of onCreateView. Adapters,
     * colour lookups and the calendar dialog all use this context, never an activity.
     */
    var context: Context = TorvabexApplication.applicationContext as Context

    lateinit var databaseManager: DatabaseManager

    /**
     * Bound in onCreateView before setCalendarButton is called. Calling setCalendarButton earlier
     * would throw, because the lateinit field is still unset.
     */
    lateinit var btnCalendar: ImageView

    @JvmField var calendarButton = false

    /**
     * Holds the stream bindings made in onAttach. onDetach unsubscribes it, so each attach builds
     * a new set and never adds to an old one.
     */
    private lateinit var subscriptionVM: CompositeSubscription

    /**
     * Replaced each time the calendar dialog opens. Every dialog's subject gets its own
     * CalendarButtonListener subscription, added to subscriptions.
     */
    lateinit var dialogInteractionSubject: BehaviorSubject<Boolean>

    /**
     * The dialog shown by showLoading(true). Each call with true replaces the reference, so
     * showLoading(false) dismisses only the most recent dialog.
     */
    private var mainProgress: ProgressDialog? = null

    /**
     * Collects subscriptions that should live until onDestroy. After unsubscribe() a
     * CompositeSubscription unsubscribes at once anything added to it later.
     */
    val subscriptions = CompositeSubscription()

    /**
     * These flags live on the controller, not on the view, so onCreateView reads them to rebuild
     * the lists expanded or collapsed as the user last left them.
     */
    var fullAuthorsListVisible = false

    var fullSpeakersListVisible = false

    /**
     * The synopsis counterpart of the two flags above. This controller is handed to
     * PreDrawReadMoreListener, which has access to the flag.
     */
    var fullSynopsisVisible = false

    /**
     * Fills the whole screen from the presentation field in one pass. The order matters in two
     * places: btnCalendar is bound before setCalendarButton, and the view model is rebuilt only
     * after the layout is ready, so onAttach can bind it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        context = TorvabexApplication.applicationContext as Context
        layoutInflater = inflater
        layoutContainer = container
        setHasOptionsMenu(true)
        val v = inflater.inflate(R.layout.presentation_details, container, false)
        vi = v
        // A new DatabaseManager is made for each view. Each lookup below calls its fetch methods
        // again instead of caching their results.
        databaseManager = DatabaseManager(applicationContext!!)
        // Speaker ids are resolved against the local database; unknown ids become empty names
        var speakersList: String = presentation.speakerIds.map { Integer.parseInt(it) }.map { id -> databaseManager.fetchSpeakers().firstOrNull { it.id == id } }.map { speaker -> if (speaker != null) speaker.firstName + " " + speaker.lastName else "" }.joinToString(separator = "\n")

        // This repeats the lookup above but keeps the Speaker objects. Ids missing from the
        // database are dropped. Each id must be a decimal integer string, or parseInt throws
        // NumberFormatException.
        adapterSpeakersList = presentation.speakerIds.map { Integer.parseInt(it) }.mapNotNull { id -> databaseManager.fetchSpeakers().firstOrNull { it.id == id } }.ifEmpty { emptyList() }

        // Built from each entry's toString joined by " & ", so ["A", "B"] gives "A & B". The
        // result is compared with speakersList and is also the key for fetchAuthors.
        var authorsList: String = presentation.presentationAuthors.joinToString(" & ", "", "")

        // The schedule line starts empty. It gets day and hour only when the room is found and is
        // not a poster room, so posters and unknown rooms show no time.
        var date = ""
        var room: Room? = databaseManager.fetchRooms().firstOrNull { it.id == presentation.roomId }
        if (room != null) {
            if (!databaseManager.fetchRooms().first { it.id == presentation.roomId }.isPosterRoom) {
                date = DateUtil.getFormattedDayFromDate(presentation.startTime) + " @ " + DateUtil.getFormattedHourFromDate(presentation.startTime)
            }
        }
        // Junior papers ignore their own start time. They use the first presentation of subtype
        // JuniorConference instead, which replaces any date set above, or leave the line empty
        // when no such presentation exists.
        if(presentation.presentationSubtype == "JuniorPaper"){
            var juniorConf = databaseManager.fetchPresentations().firstOrNull { it.presentationSubtype == "JuniorConference" }
            date = if(juniorConf != null) DateUtil.convertISODateToDay(juniorConf.startTime) + " @ " + DateUtil.convertISODateToTime(juniorConf.startTime) else ""
        }

        // The room name is appended even when no date was set. With an empty date and roomName
        // "R1" the line reads " in R1".
        if(presentation.roomName != "") {
            date =date + " in " +presentation.roomName
        }

        btnCalendar = v.findViewById(R.id.btn_toggle_calendar)

        // A positive numeric trackOrder picks a colour resource by name, so "3" looks up
        // color_track_3. Panels keep the layout's default colours. A non-numeric, non-empty
        // trackOrder makes parseInt throw.
        if (presentation.trackOrder != "" && Integer.parseInt(presentation.trackOrder) > 0 && presentation.presentationSubtype != "Panel") {
            val colorResId = context.resources.getIdentifier("color_track_" + presentation.trackOrder, "color", context.packageName)
            v.findViewById<View>(R.id.presentation_detail_view_stripe).setBackgroundResource(colorResId)
            v.findViewById<TextView>(R.id.presentation_detail_text_hint_attendees_count).setTextColor(ContextCompat.getColor(context, colorResId))
            v.findViewById<TextView>(R.id.presentation_detail_text_hint_scheduled_on).setTextColor(ContextCompat.getColor(context, colorResId))
            v.findViewById<TextView>(R.id.presentation_detail_text_hint_authors).setTextColor(ContextCompat.getColor(context, colorResId))
            v.findViewById<TextView>(R.id.presentation_detail_text_hint_speaker).setTextColor(ContextCompat.getColor(context, colorResId))
            v.findViewById<TextView>(R.id.presentation_detail_text_hint_description).setTextColor(ContextCompat.getColor(context, colorResId))
        }

        // The number is rendered in bold before the title. Number "P12" with title "Intro" becomes
        // the HTML "<b>P12</b> Intro".
        if (presentation.presentationNumber != "") {
            v.findViewById<TextView>(R.id.presentation_detail_text_title).setText(Html.fromHtml("<b>" + presentation.presentationNumber + "</b> " + presentation.presentationTitle))
        } else {
            v.findViewById<TextView>(R.id.presentation_detail_text_title).setText(presentation.presentationTitle)
        }
        // The attendee count and its header are always hidden here, whatever the presentation
        // holds.
        v.findViewById<View>(R.id.presentation_detail_text_attendees_count).setVisibility(View.GONE)
        v.findViewById<View>(R.id.presentation_detail_text_hint_attendees_count).setVisibility(View.GONE)
        v.findViewById<TextView>(R.id.presentation_detail_text_scheduled_on).setText(date)
        // The speaker section is hidden when no speaker name was resolved, or when the
        // newline-joined speaker names equal the author string. For example, one speaker "Ann Lee"
        // and one author whose toString is "Ann Lee".
        if (speakersList.equals("") || speakersList == authorsList) {
            v.findViewById<View>(R.id.presentation_detail_text_hint_speaker).setVisibility(View.GONE)
            v.findViewById<View>(R.id.rv_speakers).setVisibility(View.GONE)
        }
        // Unless the user expanded the list earlier, at most the first three speakers are
        // attached.
        if (adapterSpeakersList.isNotEmpty()) {

            v.findViewById<RecyclerView>(R.id.rv_speakers).layoutManager = LinearLayoutManager(context)

            speakersAdapter = SpeakersAdapter(context)
            if (fullSpeakersListVisible) {
                speakersAdapter.attachSpeakers(adapterSpeakersList)
            } else {
                if (adapterSpeakersList.size > 3) {
                    speakersAdapter.attachSpeakers(adapterSpeakersList.subList(0, 3))
                } else {
                    speakersAdapter.attachSpeakers(adapterSpeakersList)
                }
            }

            v.findViewById<RecyclerView>(R.id.rv_speakers).adapter = speakersAdapter

            // Each onCreateView adds another subscription here for the new adapter. All of them
            // stay in subscriptions until onDestroy.
            subscriptions.add(
                    speakersAdapter.speakerPressedSubject.subscribe { speaker ->
                        showSpeakerBioScreen(speaker)
                    }
            )

        } else {
            v.findViewById<TextView>(R.id.presentation_detail_text_hint_speaker).setVisibility(View.GONE)
        }

        // The toggle row appears only for more than three entries. Its label carries the full
        // count, so five speakers read "View All (5)".
        if (adapterSpeakersList.size > 3) {
            v.findViewById<RelativeLayout>(R.id.view_more_speakers_layout).visibility = View.VISIBLE
            if (fullSpeakersListVisible) {
                v.findViewById<ImageView>(R.id.iv_arrow_speakers_view_more).setImageResource(R.drawable.ic_arrow_up)
                v.findViewById<TextView>(R.id.tv_speaker_view_more).text = resources!!.getString(R.string.hide)
            } else {
                v.findViewById<ImageView>(R.id.iv_arrow_speakers_view_more).setImageResource(R.drawable.ic_arrow_down)
                v.findViewById<TextView>(R.id.tv_speaker_view_more).text = "View All (" + adapterSpeakersList.size + ")"
            }
            // Each tap flips fullSpeakersListVisible and swaps the adapter between the first three
            // speakers and all of them. The label and arrow are updated to match.
            v.findViewById<ImageView>(R.id.iv_arrow_speakers_view_more).setOnClickListener {
                if (fullSpeakersListVisible) {
                    fullSpeakersListVisible = false
                    speakersAdapter.attachSpeakers(adapterSpeakersList.subList(0, 3))
                    v.findViewById<TextView>(R.id.tv_speaker_view_more).text = "View All (" + adapterSpeakersList.size + ")"
                    v.findViewById<ImageView>(R.id.iv_arrow_speakers_view_more).setImageResource(R.drawable.ic_arrow_down)
                } else {
                    fullSpeakersListVisible = true
                    speakersAdapter.attachSpeakers(adapterSpeakersList)
                    v.findViewById<TextView>(R.id.tv_speaker_view_more).text = resources!!.getString(R.string.hide)
                    v.findViewById<ImageView>(R.id.iv_arrow_speakers_view_more).setImageResource(R.drawable.ic_arrow_up)
                }
            }
        } else {
            v.findViewById<RelativeLayout>(R.id.view_more_speakers_layout).visibility = View.GONE
        }

        if (presentation.presentationDescription != "") {
            // The listener is added before the text is set. It fires at pre-draw, by which time
            // the text set below has been laid out, collapses a long synopsis and wires the toggle.
            v
                    .findViewById<NonScrollingTextView>(R.id.presentation_detail_text_description)
                    .viewTreeObserver.addOnPreDrawListener(PreDrawReadMoreListener(v, this))

            v.findViewById<NonScrollingTextView>(R.id.presentation_detail_text_description).setText(presentation.presentationDescription)
        } else {
            // With no description, the header, text and read-more row are all hidden, and no
            // pre-draw listener is added.
            v.findViewById<TextView>(R.id.presentation_detail_text_hint_description).visibility = View.GONE
            v.findViewById<View>(R.id.presentation_detail_text_description).visibility = View.GONE
            v.findViewById<View>(R.id.read_more_presentation_layout).visibility = View.GONE
        }
        // Posters get no calendar button. Every other subtype shows it, whatever the layout's
        // default.
        if (presentation.presentationSubtype == "Poster") {
            v.findViewById<View>(R.id.btn_toggle_calendar).visibility = View.GONE
        } else {
            v.findViewById<View>(R.id.btn_toggle_calendar).visibility = View.VISIBLE
        }
        if (presentation.authors.isNotEmpty()) {
            adapterAuthorsList = presentation.authors
        } else {
            // fetchAuthors receives the " & "-joined string built above. When it returns nothing,
            // each presentationAuthors entry's text becomes the second constructor argument of a
            // PresentationAuthor whose other fields are empty.
            adapterAuthorsList = databaseManager.fetchAuthors(authorsList)
            if (adapterAuthorsList.isEmpty())
                adapterAuthorsList = presentation.presentationAuthors.map { PresentationAuthor("", it.toString(), "", "", "") }
        }

        // The author list is shown only when the joined author string is non-empty too. Otherwise
        // only the authors header is hidden here.
        if (adapterAuthorsList.isNotEmpty() && authorsList != "") {
            v.findViewById<RecyclerView>(R.id.rv_authors).layoutManager = LinearLayoutManager(context)

            authorsAdapter = AuthorsAdapter(context)
            if (fullAuthorsListVisible) {
                authorsAdapter.attachAuthors(adapterAuthorsList)
            } else {
                if (adapterAuthorsList.size > 3) {
                    authorsAdapter.attachAuthors(adapterAuthorsList.subList(0, 3))
                } else {
                    authorsAdapter.attachAuthors(adapterAuthorsList)
                }
            }
            v.findViewById<RecyclerView>(R.id.rv_authors).adapter = authorsAdapter
            // Like the speaker subscription, a new one is added on every view creation and
            // released only in onDestroy.
            subscriptions.add(
                    authorsAdapter.authorPressedSubject.subscribe { author ->
                        showAuthorBioScreen(author)
                    }
            )
        } else {
            v.findViewById<TextView>(R.id.presentation_detail_text_hint_authors).visibility = View.GONE
        }

        // Same more-than-three toggle as for speakers, driven by fullAuthorsListVisible and
        // attachAuthors.
        if (adapterAuthorsList.size > 3) {
            v.findViewById<RelativeLayout>(R.id.view_more_authors_layout).visibility = View.VISIBLE
            if (fullAuthorsListVisible) {
                v.findViewById<ImageView>(R.id.iv_arrow_authors_view_more).setImageResource(R.drawable.ic_arrow_up)
                v.findViewById<TextView>(R.id.tv_author_view_more).text = resources!!.getString(R.string.hide)
            } else {
                v.findViewById<ImageView>(R.id.iv_arrow_authors_view_more).setImageResource(R.drawable.ic_arrow_down)
                v.findViewById<TextView>(R.id.tv_author_view_more).text = "View All (" + adapterAuthorsList.size + ")"
            }
            v.findViewById<ImageView>(R.id.iv_arrow_authors_view_more).setOnClickListener {
                if (fullAuthorsListVisible) {
                    fullAuthorsListVisible = false
                    authorsAdapter.attachAuthors(adapterAuthorsList.subList(0, 3))
                    v.findViewById<TextView>(R.id.tv_author_view_more).text = "View All (" + adapterAuthorsList.size + ")"
                    v.findViewById<ImageView>(R.id.iv_arrow_authors_view_more).setImageResource(R.drawable.ic_arrow_down)
                } else {
                    fullAuthorsListVisible = true
                    authorsAdapter.attachAuthors(adapterAuthorsList)
                    v.findViewById<TextView>(R.id.tv_author_view_more).text = resources!!.getString(R.string.hide)
                    v.findViewById<ImageView>(R.id.iv_arrow_authors_view_more).setImageResource(R.drawable.ic_arrow_up)
                }
            }
        } else {
            v.findViewById<RelativeLayout>(R.id.view_more_authors_layout).visibility = View.GONE
        }



        // A positive calendarId is read as "already in the calendar" and selects the added icon.
        // Later changes arrive through CalendarButtonClickedEvent.
        setCalendarButton(presentation.calendarId > 0)

        // The log row is made visible only for a non-empty log message.
        if (presentation.logDetails != null && !presentation.logDetails?.logMessage.isNullOrEmpty()) {
            v.findViewById<LinearLayout>(R.id.log_message_layout).visibility = View.VISIBLE
            val logMessage = presentation.logDetails?.logMessage?.trim()
            // "Title: detail; detail" messages are split into a header and an expandable details list
            if (logMessage != null && logMessage.matches("(.*): (.*)".toRegex())) {
                // The whole-string regex needs ": " on a single line, and split(…, 2) cuts only at
                // its first occurrence. "Rejected: missing (abstract); late" gives the header
                // "Rejected:" and details "missing abstract\nlate".
                val messageParts = logMessage.split(": ".toRegex(), 2)
                val message = messageParts[1].replace("\\(".toRegex(), "").replace("\\)".toRegex(), "").replace("; ".toRegex(), "\n")
                v.findViewById<TextView>(R.id.presentation_detail_text_log_message).text = messageParts[0] + ":"
                val detailMessage = v.findViewById<TextView>(R.id.presentation_detail_text_log_details)
                detailMessage.text = message
                // The expand icon's visibility doubles as the collapsed-state flag read by the
                // listeners below. It is switched on only when there are details to show.
                if(message.isNotEmpty()) v.findViewById<AppCompatImageButton>(R.id.expand_icon).visibility = View.VISIBLE
                
            } else {
                // Messages without ": ", or spanning several lines, are shown whole as the header.
                // The expand icon is left as the layout has it.
                v.findViewById<TextView>(R.id.presentation_detail_text_log_message).text = logMessage

            }

        }

        // A visible expand icon means collapsed, so a tap expands. A hidden icon with an open
        // container means expanded, so a tap collapses. Any other state leaves things unchanged.
        v.findViewById<LinearLayout>(R.id.log_message_layout).setOnClickListener {
            if(v.findViewById<AppCompatImageButton>(R.id.expand_icon).visibility == View.VISIBLE) {
                v.findViewById<AppCompatImageButton>(R.id.expand_icon).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.details_log_container).visibility = View.VISIBLE
            } else if (v.findViewById<AppCompatImageButton>(R.id.expand_icon).visibility == View.GONE && v.findViewById<LinearLayout>(R.id.details_log_container).visibility == View.VISIBLE) {
                v.findViewById<AppCompatImageButton>(R.id.expand_icon).visibility = View.VISIBLE
                v.findViewById<LinearLayout>(R.id.details_log_container).visibility = View.GONE
            } 
        }
        
       // The icons, the container and the details text each give a shortcut to one direction of
       // the same toggle. All of them keep the icon visibility and container visibility opposite.
       v.findViewById<AppCompatImageButton>(R.id.expand_icon).setOnClickListener { 
           it.visibility = View.GONE
           v.findViewById<LinearLayout>(R.id.details_log_container).visibility = View.VISIBLE
       }

        v.findViewById<AppCompatImageButton>(R.id.collapse_icon).setOnClickListener {
            v.findViewById<AppCompatImageButton>(R.id.expand_icon).visibility = View.VISIBLE
            v.findViewById<LinearLayout>(R.id.details_log_container).visibility = View.GONE
        }

        v.findViewById<LinearLayout>(R.id.details_log_container).setOnClickListener {
            v.findViewById<AppCompatImageButton>(R.id.expand_icon).visibility = View.VISIBLE
            it.visibility = View.GONE
        }
        
        v.findViewById<TextView>(R.id.presentation_detail_text_log_details).setOnClickListener {
            v.findViewById<AppCompatImageButton>(R.id.expand_icon).visibility = View.VISIBLE
            v.findViewById<LinearLayout>(R.id.details_log_container).visibility = View.GONE
        }


        // The view and view model must exist before onAttach binds their streams. The view model
        // is connected here and disconnected in onDestroy, or here when a recreated view replaces
        // it.
        presentationView = PresentationDetailsView(v, context, router, parentController?.router)
        if (this::viewModel.isInitialized) viewModel.disconnect()
        viewModel = PresentationDetailsViewModel(ApiService, Schedulers.io(), context, presentation)
        viewModel.connect()

        // With calendar permission the dialog opens at once. Otherwise the permission request is
        // sent, and onRequestPermissionsResult opens the dialog after it is granted.
        v.findViewById<ImageView>(R.id.btn_toggle_calendar).setOnClickListener {
            if (PermissionsManager.hasCalendarPermission(activity!!)) {
                dialogInteractionSubject = DialogUtil.showCalendarDialog(presentation, context, activity!!, databaseManager)
                subscriptions.add(dialogInteractionSubject.subscribe(CalendarButtonListener(this)))
            } else {
                requestPermissions(PermissionsManager.CALENDAR_PERMISSIONS, PermissionsManager.MY_PERMISSIONS_REQUEST_READ_WRITE_CALENDAR)
            }
        }

        return v
    }

    /**
     * true shows the added-event icon, false the add-event icon. btnCalendar must already be bound
     * by onCreateView.
     */
    fun setCalendarButton(status: Boolean) {
        if (status) {
            btnCalendar.setImageResource(R.drawable.added_event)
        } else {
            btnCalendar.setImageResource(R.drawable.add_event)
        }
    }

    override fun onAttach(view: View) {
        // This hides the activity's day spinner while the screen is attached.
        val daySpinner = router?.activity?.findViewById<Spinner>(R.id.spinner_days)
        daySpinner?.visibility = View.GONE

        // The first pair carries view clicks into the view model; the other five carry view model
        // outputs to the view. The combined subscription is released in onDetach.
        subscriptionVM = bind(
                presentationView.favoriteClicks.to(viewModel.favoriteClicks),
                viewModel.showLogin.to(presentationView.showLogin),
                viewModel.addFavoriteVisible.to(presentationView.addFavoriteVisible),
                viewModel.showMessage.to(presentationView.showMessage),
                viewModel.showLoading.to(presentationView.showLoading),
                viewModel.showStatusMessage.to(presentationView.showStatusMessage)
        )

        super.onAttach(view)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        // The presentation title goes on the app_bar toolbar and is also set as the action bar
        // title, while the action bar's own title display is turned off.
        router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.setTitle(presentation.presentationTitle)
        val actionbar = (activity as AppCompatActivity).supportActionBar
        actionbar?.title = presentation.presentationTitle
        // onAttach runs on every attach, and EventBus throws if the same subscriber registers
        // twice. onDetach unregisters, so a screen covered by another one takes no menu events.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Posted after registering, so this controller is already subscribed when other parts
        // react to the change.
        EventBus.getDefault().post(ControllerChangedEvent())
    }

    override fun onDetach(view: View) {

        // Relies on onAttach having run first, since the lateinit subscriptionVM is set only
        // there.
        subscriptionVM.unsubscribe()
        EventBus.getDefault().unregister(this)
        super.onDetach(view)
    }

    override fun onDestroy() {
        subscriptions.unsubscribe()
        if (this::viewModel.isInitialized) viewModel.disconnect()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == PermissionsManager.MY_PERMISSIONS_REQUEST_READ_WRITE_CALENDAR) {
            // The dialog opens only when at least two results come back and the first two are both
            // granted. Any denial leaves the screen unchanged.
            if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                dialogInteractionSubject = DialogUtil.showCalendarDialog(presentation, context, activity!!, databaseManager)
                subscriptions.add(dialogInteractionSubject.subscribe(CalendarButtonListener(this)))
            }
        }
    }

    fun showAuthorBioScreen(author: PresentationAuthor) {
        ScreensUtil.showAuthorsBio(router, author)
    }

    fun showSpeakerBioScreen(speaker: Speaker) {
        ScreensUtil.showSpeakerBio(router, speaker)
    }

    // This method will be called when a Download_Button Event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DownloadButtonClickedEvent) {
        // authToken stays null for plenaries: their PDF URL comes from the stored plenary record.
        // Papers are fetched from the API with the user's token.
        var authToken: String? = null
        var downloadPDFUrl: String? = null
        // Without a stored user nothing is downloaded, and the login screen is shown instead.
        if (databaseManager.userExist()) {
            showLoading(true)
            if (presentation.presentationSubtype.equals("Plenary", true)) {
                val plenaryList = databaseManager.fetchPlenaries()
                // A plenary matches when its id equals presentationId. With no match,
                // downloadPDFUrl stays null and the else branch below only hides the loading
                // dialog.
                val matchingPlenaries: List<Plenary> = plenaryList.filter { plenary: Plenary -> plenary.id == presentation.presentationId }
                downloadPDFUrl = matchingPlenaries.map { it.pdfUrl }.firstOrNull()

            } else {
                authToken = databaseManager.getUser()?.authToken
                downloadPDFUrl = "${ApiService.API_PATH}downloads?by_paper=${presentation.presentationId}"
            }
            if (downloadPDFUrl != null) {
                // On success the loading dialog is hidden and the file is opened as a PDF. On
                // error a toast is shown, and onErrorResumeNext turns the error into a value,
                // because the bare subscribe() call has no error handler.
                var downloadSubscription: Subscription? = ApiService.downloadFile(authToken, downloadPDFUrl)
                        ?.subscribeOn(Schedulers.io())
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.doOnNext { file ->
                            showLoading(false)
                            ScreensUtil.openPdfFile(file, TorvabexApplication.applicationContext!!)
                        }
                        ?.doOnError { error ->
                            showLoading(false)
                            try {
                                // The error message is parsed as an ErrorResponse JSON body. A
                                // null message gives a null response and the generic text, and
                                // text that isn't valid JSON for it lands in the catch block.
                                val errorResponse = Gson().fromJson(error?.message, ErrorResponse::class.java)
                                Toasty.error(TorvabexApplication.applicationContext as Context, errorResponse?.message ?: "Invalid download URL", Toast.LENGTH_LONG).show()
                                Log.e("Eroare", error.toString())
                            } catch (ex: JsonSyntaxException) {
                                Toasty.error(TorvabexApplication.applicationContext as Context, "Invalid download URL", Toast.LENGTH_LONG).show()
                                Log.e("Eroare", error.toString())
                            }
                        }
                        ?.map {}
                        ?.onErrorResumeNext {
                            showLoading(false)
                            Observable.just(Unit)
                        }?.subscribe()
                subscriptions.add(downloadSubscription)
            } else {
                // No plenary entry gives a URL, so nothing starts that would hide the dialog.
                showLoading(false)
            }
        } else {
            // A direct MainController parent supplies the login router. In any other case the
            // grandparent's router is used, and that may be null if no such controller exists.
            var loginRouter: Router? = null
            if (parentController is MainController) {
                loginRouter = parentController?.router
            } else {
                loginRouter = parentController?.parentController?.router
            }
            ScreensUtil.showLoginForDownload(loginRouter)
        }
    }

    /**
     * true opens a new indeterminate ProgressDialog on the router's activity. false dismisses the
     * one stored in mainProgress, and does nothing if none was ever shown.
     */
    internal fun showLoading(shouldShowLoading: Boolean) {
        if (shouldShowLoading) {
            mainProgress = ProgressDialog.show(router.activity, null,
                    this.vi?.resources?.getString(R.string.loading_message), true)
        } else {
            if (mainProgress != null) {
                mainProgress!!.dismiss()
            }
        }
    }

    // This method will be called when a Calendar_Btn_Event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CalendarButtonClickedEvent) {
        // The view is null while the controller has no view, and then the event changes nothing.
        val calBtnImg = view?.findViewById<ImageView>(R.id.btn_toggle_calendar)

        if (event.status) {
            calBtnImg?.setImageResource(R.drawable.added_event)
        } else {
            calBtnImg?.setImageResource(R.drawable.add_event)
        }
    }

    // This method will be called when an EditAttendeesCountClickedEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEditAttendeesCount(event: EditAttendeesCountClickedEvent) {
        // The dialog layout is inflated against the container saved in onCreateView, without being
        // attached to it.
        val innerView = layoutInflater.inflate(R.layout.dialog_edit_atendees, layoutContainer, false)

        // noShowValue is shared by the switch listener and onPositive: 0 means show and 1 means
        // no-show. It stays 0 until the switch is toggled.
        var noShowValue = 0
        innerView.findViewById<Switch>(R.id.no_show_switch).setOnClickListener {
            if (innerView.findViewById<Switch>(R.id.no_show_switch).isChecked) {
                noShowValue = 1
                innerView.findViewById<TextView>(R.id.tv_no_show).text = context.getString(R.string.no_show)
                innerView.findViewById<NumberPicker>(R.id.number_picker).isEnabled = false
            } else {
                noShowValue = 0
                innerView.findViewById<TextView>(R.id.tv_no_show).text = context.getString(R.string.show)
                innerView.findViewById<NumberPicker>(R.id.number_picker).isEnabled = true
            }
        }

        // The picker offers counts from 0 to 1000, and with wrapping on, scrolling past 1000
        // returns to 0.
        innerView.findViewById<NumberPicker>(R.id.number_picker).minValue = 0
        innerView.findViewById<NumberPicker>(R.id.number_picker).maxValue = 1000
        innerView.findViewById<NumberPicker>(R.id.number_picker).wrapSelectorWheel = true


        MaterialDialog.Builder(activity!!)
                .title(R.string.edit_attendees_dialog_title)
                .customView(innerView, false)
                .positiveText(R.string.dialog_save)
                .negativeText(R.string.dialog_cancel)
                .onPositive { dialog, _ ->
                    val customView = dialog.getCustomView()
                    // The picker value is read when Save is pressed. It is sent even when the
                    // no-show switch has disabled the picker, together with noShowValue 1.
                    val numberValue = customView?.findViewById<NumberPicker>(R.id.number_picker)?.value ?: 0
                    if (databaseManager.userExist()) {
                        // The update runs only for a stored user and sends the presentation, the
                        // count, the user's token and noShowValue. Success shows a confirmation
                        // dialog, and errors show a toast and are then swallowed.
                        var updateAttendeesCountSubscription: Subscription? = ApiService.updateAtendeesCount(presentation, numberValue, databaseManager.getUser()?.authToken, noShowValue)
                                ?.subscribeOn(Schedulers.io())
                                ?.observeOn(AndroidSchedulers.mainThread())
                                ?.doOnNext {
                                    DialogUtil.showDialog(context, activity!!, null, "Updated attendees count", {}, null, null, null)
                                }?.doOnError { error ->
                                    Toasty.error(activity!!, error.message ?: "Error trying to update the attendees count", Toast.LENGTH_LONG).show()
                                }?.map { }
                                ?.onErrorResumeNext {
                                    Observable.just(Unit)
                                }?.subscribe()
                        subscriptions.add(updateAttendeesCountSubscription)
                    }
                }
                .onNegative { dialog, _ ->
                    dialog.dismiss()
                }.show()
    }

    /**
     * Only the attendee-count item can be switched on here. The other three are hidden on this
     * screen every time the menu is built.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // These are the toolbar items MainController inflated; its onPrepareOptionsMenu then sets
        // search, download and refresh for this screen.
        val item = menu.findItem(R.id.action_search)
        val downloadItem = menu.findItem(R.id.action_download)
        val refreshItem = menu.findItem(R.id.action_refresh)
        val editItem = menu.findItem(R.id.action_edit_attendees_count)
        item.isVisible = false
        downloadItem.isVisible = false
        refreshItem.isVisible = false
        if (databaseManager.userExist()) {
            val user = databaseManager.getUser()
            val userRoleLevel = user?.roleLevel ?: 0
            val userSessionIds = user?.sessionIds
            // The item appears when the user's sessionIds contain this presentation's session, or
            // when roleLevel is above ROLE_TRACK_ORGANIZER. A missing user role counts as 0.
            if ((userSessionIds?.contains(presentation.sessionId) == true) || userRoleLevel > Presentation.ROLE_TRACK_ORGANIZER) {
                editItem.isVisible = true
            }
        }

    }

    /**
     * The presentation is stored as Gson JSON under "presentation". onRestoreInstanceState reads
     * it back with the same key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("presentation", Gson().toJson(presentation))
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        presentation = Gson().fromJson("" + savedInstanceState.getString("presentation"), Presentation::class.java)
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * The view state keeps a second JSON copy under its own key, "presentation_out", which
     * onRestoreViewState parses back into the field.
     */
    override fun onSaveViewState(view: View, outState: Bundle) {
        outState.putString("presentation_out", Gson().toJson(presentation))
        super.onSaveViewState(view, outState)
    }

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        presentation = Gson().fromJson("" + savedViewState.getString("presentation_out"), Presentation::class.java)
        super.onRestoreViewState(view, savedViewState)
    }


}
