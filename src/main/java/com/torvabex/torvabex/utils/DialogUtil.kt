/*
 * Builds confirmation dialogs: showCalendarDialog adds a presentation to the device calendar or
 * removes it, stores the resulting calendarId through DatabaseManager and reports the new state on
 * the returned subject, while showDialog shows a general message with optional buttons. A
 * calendarId above zero marks a presentation as being in the calendar, and zero marks it as
 * absent.
 */
package com.torvabex.torvabex.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Presentation
import es.dmoral.toasty.Toasty
import rx.subjects.BehaviorSubject

object DialogUtil {

    fun showCalendarDialog(
        presentation: Presentation, context: Context,
        activity: Activity, databaseManager: DatabaseManager
    ): BehaviorSubject<Boolean> {
        val builder = AlertDialog.Builder(activity)
        // The mode is fixed when the dialog is built, so the message, button text and action
        // always agree.
        val isRemovingFromCalendar = presentation.calendarId > 0
        val resMsg = if (isRemovingFromCalendar) R.string.remove_from_calendar_msg else R.string.add_to_calendar_msg
        val msgBtn = if (isRemovingFromCalendar) R.string.remove_event else R.string.add_event
        val calendarSubject = BehaviorSubject.create<Boolean>()
        builder.setMessage(resMsg)
            .setPositiveButton(msgBtn) { dialog, id ->
                if (isRemovingFromCalendar) {
                    CalendarUtil.removePresentationFromCalendar(context, presentation.calendarId)
                    // Resetting to 0 after the removal, which still needs the old id, and saving
                    // makes the next dialog offer to add again; false is then emitted as the new
                    // state.
                    presentation.calendarId = 0L
                    databaseManager.savePresentation(presentation)
                    calendarSubject.onNext(false)
                } else {
                    val newId = CalendarUtil.addPresentationToCalendar(
                        context, presentation.presentationTitle,
                        presentation.startTime, presentation.roomName
                    )
                    // Only an id above zero counts as success; otherwise nothing is saved or
                    // emitted and no toast appears, though the dialog still closes.
                    if (newId > 0) {
                        Toasty.info(
                            context, context.getString(R.string.add_to_calendar_success),
                            Toast.LENGTH_SHORT
                        ).show()

                        presentation.calendarId = newId
                        databaseManager.savePresentation(presentation)
                        calendarSubject.onNext(true)
                    }
                }
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, id ->
                dialog.cancel()
            }
        // Create and show the AlertDialog
        builder.create().show()

        // Returned before any button is pressed; a value arrives only after a confirmed change,
        // none on cancel, and as a BehaviorSubject it replays the last value to later subscribers.
        return calendarSubject
    }

    /**
     * Shows a plain message dialog; the positive button (OK unless named) runs onPositive, and a
     * negative button is added only when it is named.
     */
    fun showDialog(
        context: Context?, activity: Activity, title: String?, message: String,
        onPositive: () -> Unit, positiveText: String?, negativeText: String?, onNegative: (() -> Unit)?
    ) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText ?: activity.getString(android.R.string.ok)) { dialog, _ ->
                onPositive()
                dialog.dismiss()
            }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText) { dialog, _ ->
                onNegative?.invoke()
                dialog.cancel()
            }
        }
        builder.create().show()
    }
}
