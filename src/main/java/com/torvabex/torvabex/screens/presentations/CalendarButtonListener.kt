/*
 * Stores the calendar toggle on the controller before posting it on the default EventBus, so
 * subscribers that read the controller see the new value.
 */
package com.torvabex.torvabex.screens.presentations

import com.torvabex.torvabex.data.eventbusevents.CalendarButtonClickedEvent
import org.greenrobot.eventbus.EventBus

class CalendarButtonListener(private val controller: PresentationDetailsController) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        controller.calendarButton = value
        EventBus.getDefault().post(CalendarButtonClickedEvent(value))
    }
}
