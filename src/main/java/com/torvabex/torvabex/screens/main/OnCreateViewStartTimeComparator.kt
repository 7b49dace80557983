/*
 * Orders presentations by startTime using compareValues, which puts a null startTime before any
 * non-null one.
 */
package com.torvabex.torvabex.screens.main

import com.torvabex.torvabex.data.pojo.Presentation

// comparator pe data de inceput
class OnCreateViewStartTimeComparator : Comparator<Presentation> {
    override fun compare(item1: Presentation, item2: Presentation): Int {
        return compareValues(item1.startTime, item2.startTime)
    }
}
