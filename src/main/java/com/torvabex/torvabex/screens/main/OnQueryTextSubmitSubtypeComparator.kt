/*
 * Orders presentations by presentationSubtype using compareValues, which ranks a null subtype
 * before any non-null one.
 */
package com.torvabex.torvabex.screens.main

import com.torvabex.torvabex.data.pojo.Presentation

class OnQueryTextSubmitSubtypeComparator : Comparator<Presentation>{// comparator pe subtip
    override fun compare(item1: Presentation, item2: Presentation): Int {
        return compareValues(item1.presentationSubtype, item2.presentationSubtype)
    }
}
