/*
 * Shows a list of presentations in a RecyclerView with sticky headers, works out which one is
 * running now, scrolls to it and, on large screens inside PresentationBigScreenController, clicks
 * the nearest item that is not a break or static entry. The filter fields (room, session, speaker,
 * track, day, main, query) and presentations are read when the view is created and attached.
 * onAttach sets the toolbar title from the first filter that is set, and wires the adapter's event
 * streams once per view. Calendar presses pass through a permission check and a dialog, then an
 * EventBus event that onMessageEvent uses to redraw the icon. PDF clicks download and open the
 * file, and every Rx subscription lives in subscriptions until onDestroy.
 */
package com.torvabex.torvabex.screens.presentations

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration

import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.CalendarButtonClickedEvent
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.data.eventbusevents.ScheduleSelectedEvent
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.Room
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.utils.DateUtil
import com.torvabex.torvabex.utils.DialogUtil
import com.torvabex.torvabex.utils.PermissionsManager
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.Controller
import com.google.gson.Gson
import com.jakewharton.rxrelay.PublishRelay

import es.dmoral.toasty.Toasty

import java.util.Calendar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class PresentationController : Controller {
  var room: Room? = null
  var session: Session? = null
  var speaker: Speaker? = null
  var track: Track? = null
  var day: String? = null
  var main: String? = null
  /**
   * An empty query with no other filter set gives the title "Presentation list"; any other value
   * gives a search-results title.
   */
  var query = ""
  /**
   * Replaced on the io thread in onCreateView by a copy without presentationId 0 entries. All
   * positions computed there refer to that filtered list.
   */
  var presentations: List<Presentation> = emptyList()
  /**
   * Passed to the adapter constructor and kept across state save and restore.
   */
  var adaptorType = PresentationsAdapter.TYPE_PRESENTATIONS_ADAPTER
  lateinit var subscriptions: CompositeSubscription
  /**
   * The current time, captured when the view is created; every "is it running now" comparison uses
   * this value.
   */
  var scheduleTimeCalendar: Calendar? = null
  lateinit var adapter: PresentationsAdapter
  lateinit var presentationRecycler: RecyclerView
  lateinit var databaseManager: DatabaseManager
  /**
   * Emits only presentations whose type is not "Static", relayed from the adapter's press stream.
   */
  private val onClickSubject = PublishRelay.create<Presentation>()
  val presentationClicks: Observable<Presentation>
    get() = onClickSubject
  /**
   * Set by the adapter's add stream. The calendar button handler and the permission result both
   * read it, so that stream must emit before either runs.
   */
  lateinit var presentationToAddToCalendar: Presentation
  /**
   * Stops onAttach from subscribing to the same adapter twice when the view is attached again.
   * onCreateView resets it because it builds a new adapter.
   */
  private var created: Boolean = false


  constructor() : super() {
  }

  protected override fun onCreateView(inflater: LayoutInflater, container: ViewGroup,
                             savedViewState: Bundle?): View {
    // A new adapter is built below, so its streams must be wired again on the next attach.
    created = false

    val view = inflater.inflate(R.layout.controller_presentations, container, false)


    presentationRecycler = view.findViewById(R.id.presentations_recycler)

    scheduleTimeCalendar = DateUtil.getCalendarFromDateTimeString(DateUtil.getCurrentTime())

    databaseManager = DatabaseManager(applicationContext!!)
    subscriptions = CompositeSubscription()

    // Tested before the id-0 filter runs, so a list holding only id-0 entries still shows the
    // recycler.
    if (presentations.isEmpty()) {
      view.findViewById<View>(R.id.tv_no_presentations).visibility = View.VISIBLE
      view.findViewById<View>(R.id.presentations_recycler).visibility = View.GONE
    }

    adapter = PresentationsAdapter(adaptorType, applicationContext!!, activity!!)

    adapter.attachPresentations(presentations)
    val sectionItemDecoration = StickyHeaderDecoration(adapter)
    view.findViewById<RecyclerView>(R.id.presentations_recycler).addItemDecoration(sectionItemDecoration)

    view.findViewById<RecyclerView>(R.id.presentations_recycler).layoutManager = LinearLayoutManager(
        applicationContext)
    view.findViewById<RecyclerView>(R.id.presentations_recycler).setHasFixedSize(true)
    view.findViewById<RecyclerView>(R.id.presentations_recycler).setItemViewCacheSize(10)
    view.findViewById<RecyclerView>(R.id.presentations_recycler).isDrawingCacheEnabled = true
    view.findViewById<RecyclerView>(R.id.presentations_recycler).drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
    adapter.setHasStableIds(true)
    view.findViewById<RecyclerView>(R.id.presentations_recycler).adapter = adapter

    // Returns the index of the current presentation, or 0 when none matches. It runs on the io
    // thread and delivers the index on the main thread.
    val obs = Observable.fromCallable {
      //detect if exist currently session
      var currentPos = 0
      presentations = presentations
          .filter { it.presentationId != 0 }

      for (i in presentations.indices) {
        val startTime = presentations[i].startTime
        val endTime = presentations[i].endTime
        // Only for the last entry. The value is the millisecond difference between the last
        // start's day calendar and today's, cut to Int, so 0 means the last entry starts today; an
        // empty start gives -1. If it starts today and now is after its start, the last entry is
        // chosen.
        if (i == presentations.size - 1) {
          val diffLastStartDayWithToday = if (presentations?.last()?.startTime.isNullOrEmpty()) -1 else ((DateUtil.getCalendarFromDateString(presentations?.last()?.startTime!!).timeInMillis
              - DateUtil.getCalendarFromDateString(DateUtil.getCurrentTime()).timeInMillis)).toInt()
          if (diffLastStartDayWithToday == 0 && scheduleTimeCalendar!!.compareTo(
                  DateUtil.getCalendarFromDateTimeString(
                      presentations?.last()?.startTime!!)) > 0) {
            currentPos = presentations.size - 1
            break
          }
        }
        // Pairwise checks need the current start and end and the next start and end to be
        // non-empty. Entries failing this are skipped, not treated as current.
        if (i < presentations.size - 1 && startTime != null && !startTime.isEmpty() && endTime != null && !endTime.isEmpty() && !presentations[i + 1].startTime.isNullOrEmpty() && !presentations[i + 1].endTime.isNullOrEmpty()) {
          val currentEndCalendar = DateUtil.getCalendarFromDateTimeString(presentations[i].endTime!!)
          val nextStartCalendar = DateUtil.getCalendarFromDateTimeString(presentations[i + 1].startTime!!)
          val nextEndCalendar = DateUtil.getCalendarFromDateTimeString(presentations[i + 1].endTime!!)
          // Positive when this entry ends after the next one starts (overlap), negative when there
          // is a gap, 0 when the next one starts as this one ends; a gap and back-to-back entries
          // share the second branch.
          val diffEndWithStartNext = currentEndCalendar.compareTo(nextStartCalendar)

          val sectionDate = presentations.get(i).startTime
          // 0L only when this entry's start parses to the same day calendar as the current time;
          // entries on other days are never chosen here.
          val diffStartDayWithToday = if (sectionDate.isNullOrEmpty()) -1L else (DateUtil.getCalendarFromDateString(presentations?.get(i)?.startTime!!).timeInMillis
              - DateUtil.getCalendarFromDateString(DateUtil.getCurrentTime()).timeInMillis)
          if (diffStartDayWithToday == 0L) {
            val startCalendar = DateUtil.getCalendarFromDateTimeString(startTime)

            // Overlap case: this entry is chosen only when now is strictly after its start and
            // strictly before its end.
            if (diffEndWithStartNext > 0) {
              val endCalendar = DateUtil.getCalendarFromDateTimeString(endTime)

              val diffCurrentWithStart = scheduleTimeCalendar!!.compareTo(startCalendar)
              val diffCurrentWithEnd = endCalendar.compareTo(scheduleTimeCalendar)
              if (diffCurrentWithStart > 0 && diffCurrentWithEnd > 0) {
                currentPos = i
                break
              }
            } else if (diffEndWithStartNext <= 0) {
              val diffCurrentStartWithStartNext = scheduleTimeCalendar!!.compareTo(currentEndCalendar)
              val diffCurrentEndWithEndNext = nextStartCalendar.compareTo(scheduleTimeCalendar)
              val diffCurrentWithStartNext = scheduleTimeCalendar!!.compareTo(nextStartCalendar)
              val diffCurrentWithEndNext = nextEndCalendar.compareTo(scheduleTimeCalendar)
              val endCalendar = DateUtil.getCalendarFromDateTimeString(endTime)
              val diffCurrentWithStart = scheduleTimeCalendar!!.compareTo(startCalendar)
              val diffCurrentWithEnd = endCalendar.compareTo(scheduleTimeCalendar)

              if (diffCurrentStartWithStartNext > 0 && diffCurrentEndWithEndNext > 0) {
                currentPos = i + 1
                break
              } else if (diffCurrentWithStartNext > 0 && diffCurrentWithEndNext > 0) {
                currentPos = i + 1
                break
              } else if (diffCurrentWithStart > 0 && diffCurrentWithEnd > 0) {
                currentPos = i
                break
              }
            }
          }
        }
      }
      // Stays 0 when no branch breaks, so the list is left at its top.
      currentPos
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())


    // Runs on the main thread with the index found above.
    subscriptions.add(obs.doOnNext { currentPosition ->
      if (ScreensUtil.isScreenLarge(applicationContext!!) && parentController is PresentationBigScreenController) {
        // The adapter's header id for that position divided by 8, cut to Int, is used as the
        // scroll offset.
        val offset = adapter.getHeaderId(currentPosition) / 8

        // Posted on the recycler's queue with a 300 ms delay. The lambda reads the view captured
        // when the view was created.
        view?.findViewById<RecyclerView>(R.id.presentations_recycler)?.postDelayed({

          val layoutManager = view.findViewById<RecyclerView>(R.id.presentations_recycler).layoutManager as LinearLayoutManager
          layoutManager.scrollToPositionWithOffset(currentPosition, offset.toInt())
        }, 300)
        // Repeats the outer condition, so it is always true at this point.
        if (ScreensUtil.isScreenLarge(applicationContext!!) && parentController is PresentationBigScreenController) {
          var currPresPosition: Int = currentPosition
          // The same filter as in the callable, so currentPosition indexes this list the same way.
          val currPresentation = presentations.filter { it.presentationId != 0 }[currentPosition]

          // For a break or static entry, the target is the first later entry outside that set. If
          // none is found, the search runs backward from currentPosition; if that also fails, the
          // current entry itself is clicked. Example: Lunch at 4 with a talk at 5 gives 5.
          if (currPresentation.presentationSubtype == "JAVA JAM" ||
              currPresentation.presentationSubtype == "Fireside Cheer" ||
              currPresentation.presentationSubtype == "Dinner" ||
              currPresentation.presentationSubtype == "Hosted Reception" ||
              currPresentation.presentationSubtype == "Tutorial" ||
              currPresentation.presentationSubtype == "Practice" ||
              currPresentation.presentationSubtype == "Lunch" ||
              currPresentation.presentationSubtype == "Concluding Dinner" ||
              currPresentation.presentationType == "Static") {
            //position next
            for (i in currentPosition..presentations.size - 1) {
              if (presentations[i].presentationSubtype == "JAVA JAM" ||
                  presentations[i].presentationSubtype == "Fireside Cheer" ||
                  presentations[i].presentationSubtype == "Dinner" ||
                  presentations[i].presentationSubtype == "Hosted Reception" ||
                  presentations[i].presentationSubtype == "Tutorial" ||
                  presentations[i].presentationSubtype == "Practice" ||
                  presentations[i].presentationSubtype == "Lunch" ||
                  presentations[i].presentationSubtype == "Concluding Dinner" ||
                  presentations[i].presentationType == "Static") {
                continue
              }
              currPresPosition = i
              break
            }
            //position previous
            if (currPresPosition == currentPosition) {
              for (i in currentPosition downTo 0) {
                if (presentations[i].presentationSubtype == "JAVA JAM" ||
                    presentations[i].presentationSubtype == "Fireside Cheer" ||
                    presentations[i].presentationSubtype == "Dinner" ||
                    presentations[i].presentationSubtype == "Hosted Reception" ||
                    presentations[i].presentationSubtype == "Tutorial" ||
                    presentations[i].presentationSubtype == "Practice" ||
                    presentations[i].presentationSubtype == "Lunch" ||
                    presentations[i].presentationSubtype == "Concluding Dinner" ||
                    presentations[i].presentationType == "Static") {
                  continue
                }
                currPresPosition = i
                break
              }
            }
          }


          // Runs at 400 ms, after the 300 ms scroll. If no holder is laid out at that position,
          // nothing is clicked.
          view?.findViewById<RecyclerView>(R.id.presentations_recycler)?.postDelayed({
            val viewHolder = presentationRecycler.
                findViewHolderForAdapterPosition(currPresPosition)
            viewHolder?.itemView?.performClick()
          }, 400)
        }
      } else if (currentPosition != 0 && !ScreensUtil.isScreenLarge(applicationContext!!) && parentController !is PresentationBigScreenController) {
        val offset = adapter.getHeaderId(currentPosition) / 8

        view?.findViewById<RecyclerView>(R.id.presentations_recycler)?.postDelayed({

          val layoutManager = view.findViewById<RecyclerView>(R.id.presentations_recycler).layoutManager as LinearLayoutManager
          layoutManager.scrollToPositionWithOffset(currentPosition, offset.toInt())
        }, 300)
      }
    }
        .doOnError {
          Log.e("Eroare", it.toString())
        }
        .map { }
        .onErrorResumeNext { _ ->
          Observable.just(Unit)
        }.subscribe())

    return view
  }

  override fun onAttach(view: View) {
    // onAttach runs on every attach; the check avoids a second registration, which EventBus
    // rejects.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this)
    }

    // Hidden by default; only the main case below shows it again.
    router?.activity?.findViewById<Spinner>(R.id.spinner_days)?.visibility = View.GONE
    (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
    super.onAttach(view)
    // Only the first non-null filter in this order decides the title.
    if (main != null) {
      router?.activity?.findViewById<Spinner>(R.id.spinner_days)?.visibility = View.VISIBLE
      (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
      router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title = ""

    } else if (session != null) {
      // Pads the order to two digits: trackOrder 3 with sessionOrder 7 gives "3.07 " followed by
      // the session name.
      var order = session!!.sessionOrder.toString()
      if (session!!.sessionOrder < 10)
        order = "0" + order

      router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title =
          session!!.trackOrder.toString() + "." + order + " " + session!!.sessionName
    } else if (speaker != null) {
      router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title =
          speaker!!.firstName + " " + speaker!!.lastName
    } else if (room != null) {
      router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title = room!!.name + " room"
    } else if (day != null) {
      router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title =
          "Schedule for " + day!!
    } else if (track != null) {
      router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title =
          track?.trackOrder.toString() + ". " + track?.trackName
    } else if (query == "") {
      router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title =
          "Presentation list"
    } else {
      router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title =
          "Search results: " + query
    }
    // Wired once per adapter. The inner subscriptions also go into subscriptions, so onDestroy
    // ends them.
    if (!created) {
      subscriptions.addAll(
          adapter.presentationPressedSubject.subscribe { presentation ->
            if (presentation.presentationType != "Static")
              onClickSubject.call(presentation)
          },
          adapter.presentationToAddSubject.subscribe { presentation ->
            presentationToAddToCalendar = presentation
          },
          adapter.btnCalendarPressedSubject.subscribe {
            // With permission, the dialog runs now. Without it, the request's result is handled in
            // onRequestPermissionsResult.
            if (PermissionsManager.hasCalendarPermission(activity!!)) {
              val addToCalendarObservable = DialogUtil
                  .showCalendarDialog(presentationToAddToCalendar, applicationContext!!,
                      activity!!, databaseManager)
              // After the dialog reports, the adapter's copy is replaced and the status is posted;
              // onMessageEvent receives it to set the icon.
              subscriptions.add(addToCalendarObservable
                  .subscribe { status ->
                    adapter.replacePresentation(presentationToAddToCalendar)
                    EventBus.getDefault().post(CalendarButtonClickedEvent(status))
                  })
            } else {
              requestPermissions(PermissionsManager.CALENDAR_PERMISSIONS,
                  PermissionsManager.MY_PERMISSIONS_REQUEST_READ_WRITE_CALENDAR)
            }
          },
          adapter.getPositionClicks()
              .switchMap {
                // A non-empty URL shows the loading view, downloads on the io thread and opens the
                // file on the main thread.
                if (!it.pdfUrl!!.isEmpty()) {
                  showDownload(true)
                  ApiService.downloadFile(null,
                      it.pdfUrl!!)
                      ?.subscribeOn(Schedulers.io())
                      ?.observeOn(AndroidSchedulers.mainThread())
                      ?.doOnNext { file ->
                        showDownload(false)
                        ScreensUtil.openPdfFile(
                            file, TorvabexApplication.applicationContext!!)
                      }
                      ?.doOnError { error ->
                        showDownload(false)
                        Toasty.error(
                            TorvabexApplication.applicationContext!!,
                            "Invalid download URL", Toast.LENGTH_LONG).show()
                        Log.e("Eroare", error.toString())
                      }
                      ?.map { }
                      ?.onErrorResumeNext { _ ->
                        showDownload(false)
                        Observable.just(Unit)
                      }
                } else {
                  showDownload(false)
                  Toasty.warning(applicationContext!!,
                      "No download URL for this plenary",
                      Toast.LENGTH_SHORT).show()
                  Observable.just(Unit)
                }
              }
              .subscribe()
      )
      created = true
    }

    // Posted on every attach, not only the first.
    EventBus.getDefault().post(ScheduleSelectedEvent())
    EventBus.getDefault().post(ControllerChangedEvent())
  }

  override fun onDetach(view: View) {
    super.onDetach(view)
  }

  override fun onDestroy() {
    // Both checks guard against onDestroy running before onCreateView has set these fields.
    if (::subscriptions.isInitialized)
      subscriptions.unsubscribe()
    if (::presentationRecycler.isInitialized)
      // Clearing the adapter lets the recycler release its view holders.
      presentationRecycler.adapter = null
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }

  /**
   * Only the calendar request code is handled; other codes are ignored.
   */
  override fun onRequestPermissionsResult(requestCode: Int,
                                 permissions: Array<String>,
                                 grantResults: IntArray) {
    when (requestCode) {
      PermissionsManager.MY_PERMISSIONS_REQUEST_READ_WRITE_CALENDAR -> {
        // Both of the first two results must be granted. Otherwise nothing is added and no message
        // is shown. An interrupted request delivers an empty results array, which the size check
        // rejects.
        if (grantResults.size > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
            (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
          // Permissions were granted
          val addToCalendarObservable = DialogUtil
              .showCalendarDialog(presentationToAddToCalendar, applicationContext!!,
                  activity!!, databaseManager)

          // Unlike the button path, this one does not post CalendarButtonClickedEvent, so the icon
          // handler is not triggered from here.
          subscriptions.add(addToCalendarObservable
              .subscribe { status -> adapter.replacePresentation(presentationToAddToCalendar) })

        }
        return
      }
    }
  }

  /**
   * Runs on the main thread. It looks up the holder at the adapter's selected position; if that
   * row is off screen the lookup is null and nothing changes.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageEvent(event: CalendarButtonClickedEvent) {
    var viewHolder = view?.findViewById<RecyclerView>(R.id.presentations_recycler)?.
        findViewHolderForAdapterPosition(adapter.getSelectedPosition())
    if (viewHolder != null) {
      // The cast assumes every holder this recycler produces is a PresentationHolder.
      val ivCalendar = (viewHolder as PresentationHolder).ivCalendar
      if (event.status)
        ivCalendar.setImageResource(R.drawable.added_event)
      else
        ivCalendar.setImageResource(R.drawable.add_event)
    }
  }

  /**
   * The loading and download views always take opposite states. INVISIBLE keeps their layout
   * space, and a null view is skipped.
   */
  internal fun showDownload(show: Boolean) {
    if (adapter.loadingView != null)
      adapter.loadingView!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
    if (adapter.downloadView != null)
      adapter.downloadView!!.visibility = if (show) View.INVISIBLE else View.VISIBLE
  }

  /**
   * Only day, main, adaptorType and room are saved; room is stored as JSON via Gson. Session,
   * speaker, track, query and presentations are not written here.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    outState.putString("day", day)
    outState.putString("main", main)
    outState.putInt("adaptorType", adaptorType)
    if (room != null)
      outState.putString("room", Gson().toJson(room))
    super.onSaveInstanceState(outState)
  }

  /**
   * Reads back the keys written in onSaveInstanceState. Room is parsed only when its key is
   * present, so a missing key leaves the current value.
   */
  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    day = savedInstanceState.getString("day")
    main = savedInstanceState.getString("main")
    adaptorType = savedInstanceState.getInt("adaptorType")
    val roomString = savedInstanceState.getString("room")
    if (roomString != null) {
      room = Gson().fromJson(roomString, Room::class.java)
    }
    super.onRestoreInstanceState(savedInstanceState)
  }
}
