/*
 * Feeds a RecyclerView of conference presentations with sticky section headers, whose grouping and
 * header text depend on adapterType. attachPresentations must run before any binding or counting.
 * It loads plenaries, speakers and all stored presentations from DatabaseManager, filters and
 * sorts the incoming list, and builds headerIds with one header id per row. onBindViewHolder then
 * builds each row's colors, title, speaker line, times, room and plenary image from that state and
 * the optional session. User actions leave through relays for row taps, calendar taps and plenary
 * download taps, and the selected presentation id survives rebinds so its row can be recolored on
 * large screens.
 */
package com.torvabex.torvabex.screens.presentations

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Plenary
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.utils.DateUtil
import com.torvabex.torvabex.utils.ScreensUtil
import com.torvabex.torvabex.utils.strike
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jakewharton.rxrelay.PublishRelay
import rx.Observable

/**
 * One adapter serves several screens; adapterType picks how headers are grouped and titled, and
 * context is used for resources, Glide and the database while activity is only passed to
 * ScreensUtil.isScreenLarge.
 */
class PresentationsAdapter(val adapterType: Int, val context: Context, val activity: Activity) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        StickyHeaderAdapter<RecyclerView.ViewHolder> {

    /**
     * Values for adapterType: types 1 and 2 group rows by day, type 3 by start time, and types 4
     * and 5 put every row under one fixed-title header.
     */
    companion object {
        val TYPE_ROOM_SCHEDULE_ADAPTER: Int = 1
        val TYPE_PRESENTATIONS_ADAPTER: Int = 2
        val TYPE_SCHEDULE_ADAPTER: Int = 3
        val TYPE_PLENARIES_PRESENTATIONS_ADAPTER: Int = 4
        val TYPE_JUNIOR_PAPERS: Int = 5
    }


    /**
     * A PublishRelay keeps no press, so a screen that subscribes again on its next attach sees only
     * later presses.
     */
    val presentationPressedSubject = PublishRelay.create<Presentation>()
    /**
     * Emits true on every calendar icon tap, right after presentationToAddSubject has emitted the
     * tapped presentation.
     */
    val btnCalendarPressedSubject = PublishRelay.create<Boolean>()
    /**
     * Holds the calendar icon of whichever row was bound most recently, so setCalendarButton acts
     * on that row only.
     */
    lateinit var btnCalendar: ImageView
    val presentationToAddSubject = PublishRelay.create<Presentation>()
    /**
     * Replaced with a new DatabaseManager on each attachPresentations call.
     */
    private var databaseManager: DatabaseManager? = null

    /**
     * Nullable, unlike speakers and juniorPresentations, so a null fetch only means plenary rows
     * get no image or download action.
     */
    private var plenaries: List<Plenary>? = null
    private lateinit var presentations: List<Presentation>
    private lateinit var speakers: List<Speaker>
    private lateinit var juniorPresentations: List<Presentation>
    /**
     * Stores a presentationId, not a list position, so the selection stays on the same
     * presentation when rows move.
     */
    private var selectedPresentation: Int? = null
    /**
     * Set only when a plenary download icon is tapped, so whoever handles getPositionClicks can
     * show progress on that row's loader and icon.
     */
    var loadingView: View? = null
        private set
    var downloadView: View? = null
        private set
    private val onClickSubject = PublishRelay.create<Plenary>()

    /**
     * When set, rows without a presentationNumber get a composed number built from the track, the
     * session order and the presentation id.
     */
    var session: Session? = null
        set


    /**
     * Must be called before the RecyclerView counts or binds rows, because presentations,
     * speakers, juniorPresentations and headerIds are lateinit and only get their values here.
     */
    fun attachPresentations(list: List<Presentation>) {
        databaseManager = DatabaseManager(context)

        this.plenaries = databaseManager?.fetchPlenaries()
        this.speakers = databaseManager!!.fetchSpeakers()
        this.juniorPresentations = databaseManager!!.fetchPresentations()

        // Entries with presentationId 0 are dropped before headers are computed, so header ids
        // refer to positions in the filtered list.
        this.presentations = list.filter { it.presentationId != 0 }

        // Starts from an empty list on every call, so the header ids always match the list just
        // attached.
        headerIds = arrayListOf()

        // Only the plenaries type is sorted by start time; the other types keep the caller's
        // order, and their grouping below relies on rows of one day or time already being next to
        // each other.
        if (adapterType == TYPE_PLENARIES_PRESENTATIONS_ADAPTER) {
            this.presentations = this.presentations.sortedBy { it.startTime }
        }

        var fromDate = ""

        // Seeds fromDate with the first row's day so that row opens the first group without
        // counting as a change.
        if (adapterType == TYPE_ROOM_SCHEDULE_ADAPTER || adapterType == TYPE_PRESENTATIONS_ADAPTER) {
            if (this.presentations.isNotEmpty()) {
                if (this.presentations.firstOrNull() != null && this.presentations.first().startTime != null) {
                    fromDate = DateUtil.convertISODateToDay(this.presentations.firstOrNull()!!.startTime)!!
                }
            }

        } else if (adapterType == TYPE_ROOM_SCHEDULE_ADAPTER) {
            if (this.presentations.firstOrNull() != null) {
                fromDate = DateUtil.convertISODateToTime(this.presentations.first().startTime)!!
            }
        }

        var position = 0
        val itemCount = this.presentations.size

        // Each row gets the index of the first row of its run of equal day (or time) values as its
        // header id. For example, days A, A, B, B, A give ids 0, 0, 2, 2, 4, so a day that comes
        // back later starts a new header.
        for (i in 0..itemCount - 1) {
            if (adapterType == TYPE_ROOM_SCHEDULE_ADAPTER || adapterType == TYPE_PRESENTATIONS_ADAPTER) {
                val currentDate = DateUtil.convertISODateToDay(this.presentations[i].startTime)
                if (currentDate == fromDate) {
                    headerIds.add(position.toLong())
                } else {
                    headerIds.add(i.toLong())
                    position = i
                    fromDate = DateUtil.convertISODateToDay(this.presentations[i].startTime)!!
                }
            } else if (adapterType == TYPE_SCHEDULE_ADAPTER) {
                val currentDate = DateUtil.convertISODateToTime(this.presentations[i].startTime)
                if (currentDate == fromDate) {
                    headerIds.add(position.toLong())
                } else {
                    headerIds.add(i.toLong())
                    position = i
                    fromDate = DateUtil.convertISODateToTime(this.presentations[i].startTime)!!
                }

            } else if (adapterType == TYPE_PLENARIES_PRESENTATIONS_ADAPTER || adapterType == TYPE_JUNIOR_PAPERS) {
                // Every row shares header id 0, so the whole list sits under a single header.
                headerIds.add(0)
            }
        }
    }


    /**
     * Clears the Glide request and images so a recycled row does not show a previous row's author
     * photo or calendar icon.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as PresentationHolder
        Glide.clear(viewHolder.ivAuthor)
        viewHolder.ivAuthor.setImageDrawable(null)
        viewHolder.ivCalendar.setImageDrawable(null)
        super.onViewRecycled(holder)
    }

    /**
     * One entry per row, filled by attachPresentations and read by getHeaderId.
     */
    private lateinit var headerIds: MutableList<Long>

    /**
     * Positions beyond headerIds fall back to 0, the first header group.
     */
    override fun getHeaderId(position: Int): Long {
        if (position <= headerIds.size - 1)
            return headerIds[position]

        return 0
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent!!.context)
                .inflate(R.layout.layout_row_presentation_group, parent, false)
        return PresentationGroupHolder(itemView)
    }

    /**
     * Titles the header from the row at the given position, its day for types 1 and 2 or its start
     * time for type 3. The title view is hidden when DateUtil returns null or "N/A".
     */
    override fun onBindHeaderViewHolder(viewholder: RecyclerView.ViewHolder?, position: Int) {
        // setup holder
        val holder = viewholder as PresentationGroupHolder

        // setup info
        if (position <= presentations.size - 1) {
            val presentation = presentations[position]

            if (adapterType == TYPE_ROOM_SCHEDULE_ADAPTER || adapterType == TYPE_PRESENTATIONS_ADAPTER) {
                var isoStartDate = DateUtil.convertISODateToDay(presentation.startTime)
                if (isoStartDate != null && isoStartDate != "N/A") {
                    holder.tvTitle.text = isoStartDate
                } else {
                    holder.tvTitle.visibility = View.GONE
                }
            } else if (adapterType == TYPE_SCHEDULE_ADAPTER) {
                val fromTo = DateUtil.convertISODateToTime(presentation.startTime)
                if (fromTo != null && fromTo != "N/A") {
                    holder.tvTitle.text = fromTo
                } else {
                    holder.tvTitle.visibility = View.GONE
                }
            } else if (adapterType == TYPE_PLENARIES_PRESENTATIONS_ADAPTER) {
                holder.tvTitle.text = "Plenaries"
            } else if (adapterType == TYPE_JUNIOR_PAPERS) {
                holder.tvTitle.text = "Junior Papers"
            }

        }
    }

    /**
     * Ids are list positions, so they change when rows are replaced or reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Counts header ids, which is one per row for the five listed types rather than the number of
     * distinct headers.
     */
    fun getHeadersCount(): Int {
        return headerIds.size
    }

    /**
     * Fills every part of the row on each bind, including resetting visibility, listeners and
     * strike-through, because holders are reused for different presentations.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as PresentationHolder
        if (position <= presentations.size - 1) {
            val presentation = presentations[position]

            // setup color
            val trackColorId = context.resources.getIdentifier("color_track_" + presentation.trackOrder, "color", context.packageName)
            // Names a color resource from the subtype, camel-case words split, lowercased with
            // spaces turned into underscores. For example, "Hosted Reception" becomes
            // color_presentation_hosted_reception, and "JuniorConference" becomes
            // color_presentation_junior_conference. getIdentifier returns 0 when no such resource
            // exists, and a 0 background resource clears the background.
            var typeColorId = context.resources.getIdentifier(
                    "color_presentation_" + presentation.presentationSubtype
                            .replace(Regex("(\\p{Ll})(\\p{Lu})"), "$1 $2").toLowerCase()
                            .replace(" ", "_"), "color", context.packageName)

            // JuniorPaper rows use color_presentation_junior in place of the name derived above.
            if (presentation.presentationSubtype == "JuniorPaper") {
                typeColorId = context.resources.getIdentifier(
                        "color_presentation_junior", "color", context.packageName)
            }


            // schedule
            var number = presentation.presentationTitle
            // Example: trackOrder 3, sessionOrder 2, presentationId 7 and title "X" give
            // "3.0207X", with sessionOrder and presentationId each padded to two digits.
            if (session != null) {
                var sessionOrder = session!!.sessionOrder.toString()
                if (sessionOrder.length < 2) {
                    sessionOrder = "0${sessionOrder}"
                }
                var presentationId: String = presentation.presentationId.toString()
                if (presentation.presentationId < 10) {
                    presentationId = "0${presentation.presentationId}"
                }

                number = "${presentation.trackOrder}.${sessionOrder}${presentationId}${presentation.presentationTitle}"
            }

            // if not panel set color
            if (presentation.presentationSubtype != "Panel") {
                // Panel rows leave colorView with whatever background it had before.
                holder.colorView.setBackgroundResource(trackColorId)
            }

            // On large screens the type color is kept off the selected row, which is colored by
            // setSelectionColor below.
            if (selectedPresentation == null || presentation.presentationId != selectedPresentation || !ScreensUtil.isScreenLarge(activity)) {
                holder.itemView.setBackgroundResource(typeColorId)
            }

            var tempTitle: String = ""

            if (presentation.roomId == 9) {
                tempTitle = "Electronic Presentation: "
            }

            // setup texts
            if (presentation.presentationNumber != "") {
                // A non-empty presentationNumber is shown in bold ahead of the title, and the
                // composed number above is then not used.
                holder.tvTitle.text = Html.fromHtml("<b>" + presentation.presentationNumber + "</b> " + tempTitle + presentation.presentationTitle)
            } else {
                holder.tvTitle.text = number
            }


            // build speakers text
            val speakerIds = presentation.speakerIds.map { it.toInt() }

            // Maps each speaker id to a fetched Speaker, giving null when no speaker matches.
            val speakers = speakerIds.map { speakerId: Int ->
                speakers.firstOrNull { it.id == speakerId }
            }

            // If even one speaker id has no match, the whole speaker line is dropped and the
            // author fallback below is used.
            var speakersFullName: String = if (!speakers.contains(null)) {
                speakers.map { "${it?.firstName ?: ""} ${it?.lastName ?: ""}" }.joinToString("\n")
            } else {
                ""
            }

            if (speakersFullName != "") {
                holder.tvSpeaker.visibility = View.VISIBLE
                holder.tvSpeaker.text = speakersFullName
            } else {
                // Author fallback: posters and keynotes join all authors with " & ", junior papers
                // show the first author's text before its first hyphen (or the whole text when it
                // has none), and other subtypes show an empty but visible line.
                if (presentation.presentationAuthors.isNotEmpty()) {
                    holder.tvSpeaker.visibility = View.VISIBLE
                    if (presentation.presentationSubtype == "Poster" || presentation.presentationSubtype == "Keynote") {
                        holder.tvSpeaker.text = presentation.presentationAuthors.joinToString(" & ")
                    } else if (presentation.presentationSubtype == "JuniorPaper") {
                        if (presentation.presentationAuthors.firstOrNull() != null) {
                            var fullName = presentation.presentationAuthors.firstOrNull().toString()
                            fullName = fullName.split("-").firstOrNull()
                                    ?: fullName
                            holder.tvSpeaker.text = fullName
                        } else {
                            holder.tvSpeaker.text = ""
                        }
                    } else {
                        holder.tvSpeaker.text = ""
                    }
                } else {
                    holder.tvSpeaker.visibility = View.GONE
                }
            }


            // A non-null bestPaperOn shows a badge such as "<value> Best Paper"; a null hides it.
            presentation.bestPaperOn?.let {
                holder.tvBestPaper.text = presentation.bestPaperOn + " Best Paper"
                holder.tvBestPaper.visibility = View.VISIBLE
            } ?: run {
                holder.tvBestPaper.visibility = View.GONE
            }


            // These subtypes and static presentations show no calendar action and no times.
            if (presentation.presentationSubtype == "JAVA JAM" || presentation.presentationSubtype == "Hosted Reception" ||
                    presentation.presentationSubtype == "Dinner" || presentation.presentationSubtype == "Fireside Cheer" ||
                    presentation.presentationSubtype == "JuniorPaper" || presentation.presentationSubtype == "Poster" ||
                    presentation.presentationType == "Static") {

                holder.ivCalendar.visibility = View.GONE
                holder.tvStartTime.visibility = View.GONE
                holder.tvEndTime.visibility = View.GONE

            } else {
                holder.ivCalendar.visibility = View.VISIBLE
                holder.tvStartTime.visibility = View.VISIBLE
                holder.tvEndTime.visibility = View.VISIBLE
            }

            // Junior papers show the date and time of the first stored JuniorConference
            // presentation, which makes the start time visible again after the hiding above.
            if (presentation.presentationSubtype == "JuniorPaper") {
                val tempPresentation = juniorPresentations.firstOrNull { it.presentationSubtype == "JuniorConference" }
                tempPresentation?.let {
                    holder.tvStartTime.text = (DateUtil.convertISODateToDay(it.startTime) + " @ " + DateUtil.convertISODateToTime(it.startTime))
                    holder.tvStartTime.visibility = View.VISIBLE
                } ?: run {
                    holder.tvStartTime.text = ""
                }
            } else {
                // Plenary rows put the day on a first line; the end time gets a leading newline so
                // it lines up with the time on the second line.
                if (presentation.startTime != null && presentation.endTime != null) {
                    if (presentation.presentationSubtype == "Plenary") {
                        holder.tvStartTime.text = DateUtil.getFormattedDayFromDate(presentation.startTime) + "\n" + DateUtil.convertISODateToTime(presentation.startTime) + "  -  "
                        holder.tvEndTime.text = "\n" + DateUtil.convertISODateToTime(presentation.endTime)
                    } else {
                        holder.tvStartTime.text = DateUtil.convertISODateToTime(presentation.startTime) + "  -  "
                        holder.tvEndTime.text = DateUtil.convertISODateToTime(presentation.endTime)
                    }
                } else {
                    holder.tvStartTime.text = ""
                    holder.tvEndTime.text = ""
                }
            }


            // An empty roomName hides the room line; otherwise it reads "in " plus the room name.
            if (presentation.roomName != "") {

                holder.tvRoomName.visibility = View.VISIBLE

                if (presentation.presentationSubtype == "Poster") {
                    holder.tvRoomName.text = "in " + presentation.roomName
                } else {
                    holder.tvRoomName.text = "in " + presentation.roomName
                }

            } else {
                holder.tvRoomName.visibility = View.GONE
            }

            // The icon shows the added state when calendarId is above 0.
            btnCalendar = holder.ivCalendar
            setCalendarButton(presentation.calendarId > 0)

            // setup interactions
            holder.ivCalendar.setOnClickListener {
                // Emits the row's presentation and then true on the second relay, in that order.
                presentationToAddSubject.call(presentation)
                btnCalendarPressedSubject.call(true)
            }

            holder.itemView.setOnClickListener {

                // Tapping one of these subtypes or a static presentation does nothing, so it is
                // neither emitted nor selected.
                if (presentation.presentationSubtype != "JAVA JAM" && presentation.presentationSubtype != "Fireside Cheer"
                        && presentation.presentationSubtype != "Dinner" && presentation.presentationSubtype != "Hosted Reception"
                        && presentation.presentationSubtype != "Tutorial" && presentation.presentationSubtype != "Practice"
                        && presentation.presentationSubtype != "Lunch" && presentation.presentationSubtype != "Concluding Dinner"
                        && presentation.presentationType != "Static") {

                    presentationPressedSubject.call(presentation)
                    // notifyDataSetChanged rebinds all rows, which takes the highlight off the
                    // previously selected row.
                    selectedPresentation = presentation.presentationId
                    notifyDataSetChanged()
                }
            }


            // plenaries
            holder.ivAuthor.visibility = View.GONE
            // Hidden and detached first so a reused holder keeps no image or download action from
            // an earlier plenary row.
            holder.ivDownload.visibility = View.GONE
            holder.ivDownload.setOnClickListener(null)

            if (presentation.presentationSubtype == "Plenary") {
                holder.ivAuthor.visibility = View.VISIBLE
                holder.ivDownload.visibility = View.VISIBLE

                // Plenaries are matched by their id against the presentationId; with no match the
                // image view stays visible but gets no load and no download action.
                val plenary = plenaries?.firstOrNull { it.id == presentation.presentationId }
                plenary?.let {

                    var imagePath: String? = it.imageUrl

                    // Only the two placeholder avatar paths get ApiService.SERVER_PATH prepended;
                    // every other URL is loaded as given.
                    if (imagePath != null && (imagePath.contains("/assets/avatars/thumb/missing.png")
                            || imagePath.contains("/assets/missing_avatar.png"))) {

                        imagePath = ApiService.SERVER_PATH + imagePath
                    }

                    Glide.with(context).load(imagePath)
                            .animate(android.R.anim.fade_in)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop().into(holder.ivAuthor)

                    // setup interactions
                    holder.ivDownload.setOnClickListener {
                        // The row's loader and download icon are stored before the plenary is
                        // emitted, so a subscriber reacting to the emission can already reach
                        // them.
                        loadingView = holder.loader
                        downloadView = holder.ivDownload
                        onClickSubject.call(plenary)
                    }
                }
            } else {
                holder.ivAuthor.visibility = View.GONE
            }


            // Strike-through is cleared on every bind because a reused holder may come from a
            // canceled row.
            holder.tvTitle.strike(false)
            holder.tvSpeaker.strike(false)
            holder.tvRoomName.strike(false)
            holder.tvStartTime.strike(false)
            holder.tvEndTime.strike(false)

            // strike if logs
            if (presentation.logDetails != null) {

                // Log details count only when logMessage is non-empty: canceled equal to "t" gives
                // the canceled background and a struck title, and any other value gives the
                // modified background. Either one replaces the type color set earlier.
                presentation.logDetails.logMessage?.let {
                    if (it.isNotEmpty()) {
                        if (!presentation.logDetails.canceled.isNullOrEmpty()
                                && presentation.logDetails.canceled == "t") {

                            holder.itemView.setBackgroundResource(R.color.color_presentation_canceled)
                            holder.tvTitle.strike(true)
                            holder.tvSpeaker.strike(false)
                            holder.tvRoomName.strike(false)
                            holder.tvStartTime.strike(false)
                            holder.tvEndTime.strike(false)

                        } else {
                            holder.itemView.setBackgroundResource(R.color.color_presentation_modified)
                            holder.tvTitle.strike(false)
                            holder.tvSpeaker.strike(false)
                            holder.tvRoomName.strike(false)
                            holder.tvStartTime.strike(false)
                            holder.tvEndTime.strike(false)
                        }
                    }
                }
            }


            // fix if tablet
            if (selectedPresentation != null && presentation.presentationId == selectedPresentation) {
                // Runs last, so on large screens the selected row's background and text colors win
                // over the type and log colors set above.
                setSelectionColor(holder, true)
            } else {
                setSelectionColor(holder, false)
            }
        }
    }


    /**
     * Reads the lateinit list, so it throws if called before attachPresentations.
     */
    override fun getItemCount(): Int {
        return presentations.size
    }


    /**
     * Every row uses the same layout whatever viewType is passed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_row_presentation, parent, false)
        return PresentationHolder(itemView)
    }

    /**
     * Swaps the icon between the added and not-added drawables on btnCalendar, which holds the
     * last bound row's calendar icon.
     */
    fun setCalendarButton(value: Boolean) {
        if (value) {
            btnCalendar.setImageResource(R.drawable.added_event)
        } else {
            btnCalendar.setImageResource(R.drawable.add_event)
        }
    }

    /**
     * Replaces the entry whose presentationId matches on a copy of the list and then redraws
     * everything; with no match nothing changes and nothing is redrawn.
     */
    fun replacePresentation(presentation: Presentation) {
        val tempPresentations = ArrayList(presentations)
        val tempPresentation = presentations.firstOrNull { it.presentationId == presentation.presentationId }
        tempPresentation?.let {
            tempPresentations.set(presentations.indexOf(it), presentation)
            presentations = tempPresentations
            notifyDataSetChanged()
        }
    }


    /**
     * Only recolors on large screens; on smaller screens text colors stay as the layout sets them.
     */
    private fun setSelectionColor(holder: PresentationHolder, isSelected: Boolean) {
        if (ScreensUtil.isScreenLarge(activity)) {
            if (isSelected) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_selected_background))
                holder.tvTitle.setTextColor(Color.WHITE)
                holder.tvSpeaker.setTextColor(Color.WHITE)
                holder.tvBestPaper.setTextColor(Color.WHITE)
                holder.tvStartTime.setTextColor(Color.WHITE)
                holder.tvEndTime.setTextColor(Color.WHITE)
                holder.tvRoomName.setTextColor(Color.WHITE)
            } else {
                holder.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.color_gray_darker))
                holder.tvSpeaker.setTextColor(ContextCompat.getColor(context, R.color.color_gray_darker))
                holder.tvBestPaper.setTextColor(ContextCompat.getColor(context, R.color.color_gray_darker))
                holder.tvStartTime.setTextColor(ContextCompat.getColor(context, R.color.color_gray_light))
                holder.tvEndTime.setTextColor(ContextCompat.getColor(context, R.color.color_gray_light))
                holder.tvRoomName.setTextColor(ContextCompat.getColor(context, R.color.color_gray_light))
            }
        }
    }

    /**
     * Returns the list index of the selected presentation, or 0 when nothing is selected or it is
     * no longer in the list.
     */
    fun getSelectedPosition(): Int {
        val selectedPresentationsFirst = presentations.firstOrNull { selectedPresentation != null && it.presentationId == selectedPresentation }
        selectedPresentationsFirst?.let {
            return presentations.indexOf(it)
        }

        return 0
    }

    /**
     * Emits the plenary whose download icon was tapped, after loadingView and downloadView have
     * been set.
     */
    fun getPositionClicks(): Observable<Plenary> {
        return onClickSubject
    }
}
