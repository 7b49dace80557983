// Stand-in for SpinKit's com.github.ybq.android.spinkit.SpinKitView, a loading-animation view that
// no registry reachable here serves. It is a plain indeterminate ProgressBar.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class SpinKitView : ProgressBar {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
