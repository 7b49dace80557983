/*
 * Orders presentations by startTime using compareValues, which puts a null startTime before any
 * non-null one.
 */
package com.torvabex.torvabex.screens.main

import com.torvabex.torvabex.data.pojo.Presentation

// comparator pe data de inceput
class ShowPresentationsScreenStartTimeComparator2 : Comparator<Presentation> {
    override fun compare(a: Presentation, b: Presentation): Int {
        return compareValues(a.startTime,b.startTime)
    }

}
