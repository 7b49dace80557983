/*
 * Orders presentations by startTime using compareValues, which ranks a null start time before any
 * non-null one.
 */
package com.torvabex.torvabex.screens.main

import com.torvabex.torvabex.data.pojo.Presentation

class OnQueryTextSubmitStartTimeComparator : Comparator<Presentation> { // comparator pe data de inceput
    override fun compare(item1: Presentation, item2: Presentation): Int {
        return compareValues(item1.startTime, item2.startTime)
    }
}
