// Stand-in for PhotoView 2 (com.github.chrisbanes.photoview.PhotoView), a zoomable ImageView that no
// registry reachable here serves. The project only creates it and loads a bitmap into it, so it is
// a plain ImageView.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView : AppCompatImageView {

    // The caller passes a controller's nullable activity
    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
}
