package com.torvabex.torvabex.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView that never scrolls its own text, so a view limited by maxLines stays at the first
 * line and the surrounding layout does the scrolling.
 */
class NonScrollingTextView : TextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun scrollTo(x: Int, y: Int) {
        // Ignored: the text keeps its position
    }
}
