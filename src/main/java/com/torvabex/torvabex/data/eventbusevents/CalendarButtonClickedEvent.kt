/*
 * A posted message that carries one mutable Boolean, status.
 */
package com.torvabex.torvabex.data.eventbusevents

class CalendarButtonClickedEvent(var status: Boolean)
