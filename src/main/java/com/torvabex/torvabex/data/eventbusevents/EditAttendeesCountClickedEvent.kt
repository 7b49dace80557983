/*
 * Holds no fields or methods; receivers can tell it apart only by type.
 */
package com.torvabex.torvabex.data.eventbusevents

class EditAttendeesCountClickedEvent
