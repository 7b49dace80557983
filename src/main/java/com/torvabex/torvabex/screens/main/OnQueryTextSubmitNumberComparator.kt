/*
 * Orders presentations by presentationNumber using compareValues, which ranks a null number before
 * any non-null one.
 */
package com.torvabex.torvabex.screens.main

import com.torvabex.torvabex.data.pojo.Presentation

// comparator pe numar
class OnQueryTextSubmitNumberComparator : Comparator<Presentation>{
    override fun compare(item1: Presentation, item2: Presentation): Int {
        return compareValues(item1.presentationNumber, item2.presentationNumber)
    }
}
