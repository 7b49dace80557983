/*
 * Stateless marker type: instances carry no data, so receivers match on type.
 */
package com.torvabex.torvabex.data.eventbusevents

class DownloadButtonClickedEvent
