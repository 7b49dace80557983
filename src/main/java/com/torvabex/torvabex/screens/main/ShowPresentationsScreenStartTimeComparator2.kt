package com.torvabex.torvabex.screens.main

import com.torvabex.torvabex.data.pojo.Presentation
import kotlin.comparisons.compareValues

// comparator pe data de inceput
class ShowPresentationsScreenStartTimeComparator2<T> : Comparator<Presentation> {
    /**
     * compareValues puts a null startTime before any non-null one.
     */
    override fun compare(a: Presentation, b: Presentation): Int {
        return compareValues(a.startTime,b.startTime)
    }

}
