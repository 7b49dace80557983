/*
 * Navigation helpers that move the app between screens on a Conductor Router, plus a helper that
 * hands a downloaded document to an outside viewer app. Each show function builds a fresh
 * controller, sets its input fields, then either pushes it onto the router's back stack or
 * replaces the current top controller. Many of them return the new controller's click stream, so
 * the caller can subscribe and chain the next show call from the user's selection. The router is
 * nullable; with a null router the controller is still built and its stream returned, but it is
 * never shown. Callers pass the result of isScreenLarge into the functions that take an
 * isScreenLarge flag, and that flag picks between replacing and pushing.
 */
package com.torvabex.torvabex.utils

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider

import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.PresentationAuthor
import com.torvabex.torvabex.data.pojo.Room
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.screens.author.AuthorBioController
import com.torvabex.torvabex.screens.bigskylogistics.BigSkyLogisticsController
import com.torvabex.torvabex.screens.favorite.FavoriteBigScreenController
import com.torvabex.torvabex.screens.favorite.FavoriteController
import com.torvabex.torvabex.screens.feedback.FeedbackController
import com.torvabex.torvabex.screens.login.LoginController
import com.torvabex.torvabex.screens.main.MainController
import com.torvabex.torvabex.screens.map.MapController
import com.torvabex.torvabex.screens.plenaries.PlenariesController
import com.torvabex.torvabex.screens.presentations.PresentationBigScreenController
import com.torvabex.torvabex.screens.presentations.PresentationController
import com.torvabex.torvabex.screens.presentations.PresentationDetailsController
import com.torvabex.torvabex.screens.presentations.PresentationsAdapter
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
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler

import es.dmoral.toasty.Toasty

import java.io.File

import rx.Observable

/**
 * Stateless singleton: every helper builds what it needs from its arguments, so calls can be made
 * in any order from any screen.
 */
object ScreensUtil
{
    // Masks screenLayout down to its size bits and returns true only for LARGE or XLARGE; SMALL,
    // NORMAL and UNDEFINED all give false. On an xlarge tablet, for example, the masked value
    // equals SCREENLAYOUT_SIZE_XLARGE, so the second comparison returns true.
    fun isScreenLarge(context: Context): Boolean
    {
        return ((context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE)
    }

    // Pushes rather than replaces, so the splash goes on top of whatever stack the router already
    // has.
    fun showSplash(router: Router?)
    {
        router?.pushController(RouterTransaction.with(SplashController()))
    }

    fun showMain(router: Router?)
    {
        // Replacing the top controller takes the current screen (for example the splash) off the
        // stack, so Back does not return to it; the fade animates the swap.
        router?.replaceTopController(RouterTransaction.with(MainController())
                .pushChangeHandler(FadeChangeHandler())
        )
    }

    fun showMainFeedback(router: Router?)
    {
        val mainController = MainController()
        // The flag is set on the instance before it reaches the router, so it is already in place
        // when the controller is attached.
        mainController.notificationFeedback = true

        router?.replaceTopController(RouterTransaction.with(mainController)
                .pushChangeHandler(FadeChangeHandler())
        )
    }

    fun showMainVolunteer(router: Router?)
    {
        val mainController = MainController()
        // Same path as showMainFeedback, except that the volunteer flag is set instead.
        mainController.notificationVolunteer = true

        router?.replaceTopController(RouterTransaction.with(mainController)
                .pushChangeHandler(FadeChangeHandler())
        )
    }

    fun showMainFavourite(router: Router?)
    {
        val mainController = MainController()
        // Same path as showMainFeedback, except that the favourite flag is set instead.
        mainController.notificationFavourite = true

        router?.replaceTopController(RouterTransaction.with(mainController)
                .pushChangeHandler(FadeChangeHandler())
        )
    }

    fun showLogin(router: Router?)
    {
        // Replaces the top controller with an instant swap, so the previous screen is not kept for
        // Back.
        router?.replaceTopController(RouterTransaction.with(LoginController())
                .pushChangeHandler(SimpleSwapChangeHandler())
                .popChangeHandler(SimpleSwapChangeHandler()))
    }

    fun showLoginForDownload(router: Router?)
    {
        // Unlike showLogin, this pushes, so popping the login screen returns the user to the
        // screen that started the download.
        router?.pushController(RouterTransaction.with(LoginController())
                .pushChangeHandler(SimpleSwapChangeHandler())
                .popChangeHandler(SimpleSwapChangeHandler()))
    }

    // The adapter type picks the schedule layout; day, main and the list are handed through
    // unchanged from the caller.
    fun showDaySchedule(router: Router?, day: String?, presentations: List<Presentation>, main: String?): Observable<Presentation>
    {
        val controller = PresentationController()
        controller.day = day
        controller.main = main
        controller.presentations = presentations
        controller.adaptorType = PresentationsAdapter.TYPE_SCHEDULE_ADAPTER
        router?.replaceTopController(RouterTransaction.with(controller)
                .pushChangeHandler(SimpleSwapChangeHandler())
                .popChangeHandler(SimpleSwapChangeHandler()))
        // The caller subscribes to this stream to react when a presentation in the schedule is
        // tapped.
        return controller.presentationClicks
    }

    fun showTracks(router: Router?): Observable<Track>
    {
        val controller = TracksController()
        router?.replaceTopController(RouterTransaction.with(controller))
        return controller.getTrackClicks()
    }

    // Returns the controller itself rather than a click stream, so the caller works with the
    // controller directly.
    fun showTracksForBigScreen(router: Router?): TracksBigScreenController
    {
        val controller = TracksBigScreenController()
        router?.replaceTopController(RouterTransaction.with(controller))
        return controller
    }

    fun showSessions(router: Router?, track: Track, isScreenLarge: Boolean): Observable<Session>
    {
        val controller = SessionsController()
        controller.track = track

        // On a large screen the session list replaces the top controller without animation; on
        // smaller screens it is pushed with a horizontal slide, so Back pops it off again.
        if (isScreenLarge)
        {
            router?.replaceTopController(RouterTransaction.with(controller))
        }
        else
        {
            router?.pushController(RouterTransaction.with(controller)
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }

        return controller.sessionClicks
    }

    @SuppressLint("CheckResult")
    fun showPresentationsForBigScreen(router: Router?, session: Session)
    {
        val controller = PresentationBigScreenController()
        // The type constant tells the controller to show the presentations of the given session,
        // not a list passed in by the caller.
        controller.controllerType = PresentationBigScreenController.CONTROLLER_TYPE_FROM_SESSION
        controller.session = session
        router?.pushController(RouterTransaction.with(controller)
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
    }

    // Overload for a ready-made list; the caller chooses the controller type, where the session
    // overload fixes it.
    fun showPresentationsForBigScreen(router: Router?, presentations: List<Presentation>, type: Int)
    {
        val controller = PresentationBigScreenController()
        controller.controllerType = type
        controller.presentationsList = presentations
        router?.pushController(RouterTransaction.with(controller)
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
    }

    fun showScheduleForBigScreen(router: Router?, presentations: List<Presentation>)
    {
        val controller = PresentationBigScreenController()
        controller.controllerType = PresentationBigScreenController.CONTROLLER_TYPE_SCHEDULE
        controller.presentationsList = presentations
        // main is the literal "main" here, whereas showDaySchedule passes through whatever value
        // its caller gives.
        controller.main = "main"
        router?.replaceTopController(RouterTransaction.with(controller)
                .pushChangeHandler(SimpleSwapChangeHandler())
                .popChangeHandler(SimpleSwapChangeHandler()))
    }

    fun showPresentations(router: Router?, presentations: List<Presentation>, query: String?, isTrack: Boolean): Observable<Presentation>
    {
        val controller = PresentationController()
        controller.presentations = presentations
        // A null query becomes an empty string, so the controller always gets a non-null query.
        controller.query = query ?: ""

        // Non-track lists, such as search results, are pushed so Back returns to the previous
        // screen; track lists replace the top controller with no animation.
        if (!isTrack)
        {
            router?.pushController(RouterTransaction.with(controller)
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }
        else
        {
            router?.replaceTopController(RouterTransaction.with(controller))
        }

        return controller.presentationClicks
    }

    fun showJuniorPapersPresentations(router: Router?, presentations: List<Presentation>, track: Track?): Observable<Presentation>
    {
        val controller = PresentationController()
        controller.presentations = presentations
        controller.track = track
        // TYPE_JUNIOR_PAPERS makes PresentationsAdapter use the junior papers layout; otherwise
        // this matches showPlenaryPresentations.
        controller.adaptorType = PresentationsAdapter.TYPE_JUNIOR_PAPERS

        router?.pushController(RouterTransaction.with(controller)
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))

        return controller.presentationClicks
    }

    fun showPlenaryPresentations(router: Router?, presentations: List<Presentation>, track: Track?): Observable<Presentation>
    {
        val controller = PresentationController()
        controller.presentations = presentations
        controller.track = track
        // Only the adapter type differs from showJuniorPapersPresentations; both push with a
        // horizontal slide.
        controller.adaptorType = PresentationsAdapter.TYPE_PLENARIES_PRESENTATIONS_ADAPTER

        router?.pushController(RouterTransaction.with(controller)
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))

        return controller.presentationClicks
    }

    // Overload for a speaker's presentations, with the same large-screen rule as showSessions:
    // replace on large screens, push with a slide elsewhere.
    fun showPresentations(router: Router?,
                          speaker: Speaker,
                          presentations: List<Presentation>,
                          isScreenLarge: Boolean): Observable<Presentation>
    {
        val controller = PresentationController()
        controller.speaker = speaker
        controller.presentations = presentations

        if (isScreenLarge)
        {
            router?.replaceTopController(RouterTransaction.with(controller))
        }
        else
        {
            router?.pushController(RouterTransaction.with(controller)
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }

        return controller.presentationClicks
    }

    // Session variant for smaller screens; it always pushes so Back returns to the session list.
    fun showPresentations(router: Router?, session: Session, presentations: List<Presentation>): Observable<Presentation>
    {
        val controller = PresentationController()
        controller.session = session
        controller.presentations = presentations
        router?.pushController(RouterTransaction.with(controller)
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
        return controller.presentationClicks
    }

    // Large-screen version of the session overload above: same fields, but it replaces the top
    // controller with no change handler.
    fun showPresentationsBig(router: Router?, session: Session, presentations: List<Presentation>): Observable<Presentation>
    {
        val controller = PresentationController()
        controller.session = session
        controller.presentations = presentations
        router?.replaceTopController(RouterTransaction.with(controller))
        return controller.presentationClicks
    }

    // No stream is returned; the details screen is a leaf of this navigation. Replace versus push
    // follows the same large-screen rule as showSessions.
    fun showPresentationDetails(router: Router?, presentation: Presentation, isScreenLarge: Boolean)
    {
        val controller = PresentationDetailsController()
        controller.presentation = presentation
        if (isScreenLarge)
        {
            router?.replaceTopController(RouterTransaction.with(controller))
        }
        else
        {
            router?.pushController(RouterTransaction.with(controller)
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }
    }

    // AuthorBioController serves both biographies; this one sets only author, and showSpeakerBio
    // sets only speaker.
    fun showAuthorsBio(router: Router?, author: PresentationAuthor)
    {
        val controller = AuthorBioController()
        controller.author = author
        router?.pushController(RouterTransaction.with(controller)
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
    }

    fun showSpeakerBio(router: Router?, speaker: Speaker)
    {
        val controller = AuthorBioController()
        controller.speaker = speaker
        router?.pushController(RouterTransaction.with(controller)
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
    }

    // Replaces the top controller and returns speaker taps for the caller to route onward.
    fun showSpeakers(router: Router?): Observable<Speaker>
    {
        val controller = SpeakersController()
        router?.replaceTopController(RouterTransaction.with(controller))
        return controller.speakerClicks
    }

    // Unlike showSpeakers, the big-screen variant emits presentations, so a tap leads straight to
    // presentation content.
    fun showSpeakersForBigScreen(router: Router?): Observable<Presentation>
    {
        val controller = SpeakerBigScreenController()
        router?.replaceTopController(RouterTransaction.with(controller))
        return controller.presentationClicks
    }

    // Returns room taps, which callers can feed into showRoomSchedule.
    fun showRooms(router: Router?): Observable<Room>
    {
        val controller = RoomsController()
        router?.replaceTopController(RouterTransaction.with(controller))
        return controller.getRoomClicks()
    }

    // The big-screen rooms controller's getRoomClicks emits presentations rather than rooms, so
    // the returned type differs from showRooms.
    fun showRoomsForBigScreen(router: Router?): Observable<Presentation>
    {
        val controller = RoomsBigScreenController()
        router?.replaceTopController(RouterTransaction.with(controller))
        return controller.getRoomClicks()
    }

    // Builds a presentation list in room-schedule layout for one room, then replaces or pushes by
    // the same large-screen rule as showSessions.
    fun showRoomSchedule(router: Router?, room: Room, presentations: List<Presentation>, isScreenLarge: Boolean): Observable<Presentation>
    {
        val roomScheduleController = PresentationController()
        roomScheduleController.room = room
        roomScheduleController.presentations = presentations
        roomScheduleController.adaptorType = PresentationsAdapter.TYPE_ROOM_SCHEDULE_ADAPTER

        if (isScreenLarge)
        {
            router?.replaceTopController(RouterTransaction.with(roomScheduleController))
        }
        else
        {
            router?.pushController(RouterTransaction.with(roomScheduleController)
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler())
            )
        }

        return roomScheduleController.presentationClicks
    }

    // Top-level sections from here to showQr each replace the top controller with the default
    // change handler, so switching sections never grows the back stack.
    fun showPlenary(router: Router?)
    {
        router?.replaceTopController(RouterTransaction.with(PlenariesController()))
    }

    fun showMap(router: Router?)
    {
        router?.replaceTopController(RouterTransaction.with(MapController()))
    }

    fun showStream(router: Router?)
    {
        router?.replaceTopController(RouterTransaction.with(StreamController()))
    }

    fun showSponsors(router: Router?)
    {
        router?.replaceTopController(RouterTransaction.with(SponsorsController()))
    }

    fun showEvaluation(router: Router?)
    {
        router?.replaceTopController(RouterTransaction.with(FeedbackController()))
    }

    fun showVolunteer(router: Router?)
    {
        router?.replaceTopController(RouterTransaction.with(VolunteerController()))
    }

    // Unlike the other top-level sections, this returns the favourites screen's presentation taps
    // to the caller.
    fun showFavorite(router: Router?): Observable<Presentation> {
        val controller = FavoriteController()
        router?.replaceTopController(RouterTransaction.with(controller))
        return controller.getPresentationClicks()
    }

    // The big-screen favourites controller returns nothing, so any tap handling stays inside that
    // controller.
    fun showFavoriteForBigScreen(router: Router?)
    {
        val controller = FavoriteBigScreenController()
        router?.replaceTopController(RouterTransaction.with(controller))
    }

    fun showBigSkyLogistics(router: Router?)
    {
        router?.replaceTopController(RouterTransaction.with(BigSkyLogisticsController()))
    }

    fun showQr(router: Router?)
    {
        router?.replaceTopController(RouterTransaction.with(QrController()))
    }

    // Builds an ACTION_VIEW intent for a local file and starts whatever app can show it; the URI
    // scheme and flags depend on the Android version.
    fun openPdfFile(file: File, context: Context)
    {
        var path: Uri
        val pdfIntent = Intent(Intent.ACTION_VIEW)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            path = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", file)
            // Assigning flags overwrites any earlier value; the read grant lets the viewer app
            // open the content URI it is given.
            pdfIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        else
        {
            // Before N a plain file URI is allowed, and no permission grant is needed for it.
            path = Uri.fromFile(file)
            pdfIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // The MIME type comes only from the extension. For "/docs/talk.pdf" the extension is
        // "pdf", which matches "PDF" when case is ignored, so the type is application/pdf. Any
        // other result, such as "pptx" or an empty extension, is sent as
        // application/vnd.ms-powerpoint.
        if (MimeTypeMap.getFileExtensionFromUrl(file.path).equals("PDF", ignoreCase = true))
        {
            pdfIntent.setDataAndType(path, "application/pdf")
        }
        else
        {
            pdfIntent.setDataAndType(path, "application/vnd.ms-powerpoint")
        }

        try
        {
            // addFlags keeps the earlier flags, so on N and later the intent carries both the read
            // grant and NEW_TASK. NEW_TASK is needed because a non-Activity context cannot start
            // an activity without it.
            pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(pdfIntent)
        }
        catch (e: ActivityNotFoundException)
        {
            // Thrown when no installed app handles the intent's MIME type. It is logged, and the
            // user is shown an info toast with a string resource; any other exception from
            // startActivity is not caught here.
            e.printStackTrace()
            Log.e("Err", "Could not find any PDF Viewer application")
            Toasty.info(context, context.resources.getText(R.string.text_no_file_application_found).toString(), Toast.LENGTH_LONG).show()
        }
    }
}
