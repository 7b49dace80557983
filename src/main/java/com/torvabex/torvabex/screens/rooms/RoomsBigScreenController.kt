/*
 * Builds a two-pane screen, with rooms in a left child router and the chosen room's presentations
 * in a right one. Selecting a room on the left runs a database query, and the filtered, sorted
 * result is pushed to the right pane. A presentation click there is re-emitted through
 * onClickSubject for getRoomClicks subscribers. Subscriptions are collected in one
 * CompositeSubscription, created per view and unsubscribed when the view is destroyed.
 */
package com.torvabex.torvabex.screens.rooms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.Room
import com.torvabex.torvabex.screens.main.MainController
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.jakewharton.rxrelay.PublishRelay
import rx.Observable
import rx.subscriptions.CompositeSubscription

class RoomsBigScreenController : Controller() {

    private val onClickSubject: PublishRelay<Presentation> = PublishRelay.create()
    var subscription: CompositeSubscription? = null
    var isScreenLarge: Boolean? = null
    private var leftRouter: Router? = null
    private var rightRouter: Router? = null
    lateinit var databaseManager: DatabaseManager
    var room: Room? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_split_screen, container, false)
        isScreenLarge = ScreensUtil.isScreenLarge(applicationContext!!)
        subscription = CompositeSubscription()
        databaseManager = DatabaseManager(applicationContext!!)
        val leftContainer = view.findViewById<ChangeHandlerFrameLayout>(R.id.controller_left)
        // With setPopsLastView(false), each pane keeps its last controller in place when back is
        // pressed on it.
        leftRouter = getChildRouter(leftContainer, null).setPopsLastView(false)
        val rightContainer = view.findViewById<ChangeHandlerFrameLayout>(R.id.controller_right)
        rightRouter = getChildRouter(rightContainer, null).setPopsLastView(false)
        showRoomsScreen()
        return view
    }

    /*
         This method shows the left side of this combo-screen
         The left side is mostly for showing which room we selected
     */
    fun showRoomsScreen() {
        subscription?.add(
                ScreensUtil.showRooms(leftRouter).subscribe { room ->
                    val presentations: List<Presentation> = if(room.id == 9){
                        databaseManager.fetchPresentations()
                                .filter { it.roomId != -1 && it.roomId == room.id }
                                .sortedBy { it.presentationNumber }
                    } else {
                        databaseManager.fetchPresentations()
                                .filter { it.startTime != null && it.roomId != -1 && it.roomId == room.id }
                                .sortedBy { it.startTime }
                    }

                    showPresentationsForRoom(room, presentations)
                })
    }

    /*
        This method shows the right side of this combo-screen
        The right side is mostly for showing which presentations you can choose from
         The presentations get filtered according to the selected room in the left side
    */

    fun showPresentationsForRoom(room: Room, presentations: List<Presentation>) {
        // Each room selection adds another subscription, and all of them stay active until
        // onDestroyView. isScreenLarge!! requires onCreateView to have run first.
        subscription?.add(
                ScreensUtil.showRoomSchedule(rightRouter, room, presentations, this.isScreenLarge!!).subscribe {
                    onClickSubject.call(it)
                })
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Once unsubscribed, the composite would cancel anything added to it later, which is why
        // onCreateView creates a fresh one.
        subscription!!.unsubscribe()
    }

    /**
     * A PublishRelay never completes or errors, and subscribers receive only clicks made after
     * they subscribe.
     */
    fun getRoomClicks(): Observable<Presentation> = onClickSubject

    override fun onDestroy() {
        MainController.selectedRoomId = null
        super.onDestroy()
    }
}
