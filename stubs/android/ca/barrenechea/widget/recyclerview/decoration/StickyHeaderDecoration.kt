// Stand-in for header-decor's ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration,
// which no registry reachable here serves. It draws the adapter's header above the first item of
// each group and keeps the header of the top group pinned to the top of the list.
package ca.barrenechea.widget.recyclerview.decoration

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class StickyHeaderDecoration<T : RecyclerView.ViewHolder>(private val adapter: StickyHeaderAdapter<T>) :
        RecyclerView.ItemDecoration() {

    private val headers = HashMap<Long, T>()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Every header id here gets a header, -1 included; header-decor's StickyHeaderDecoration
        // treats NO_HEADER_ID (-1) as an item without a header.
        if (position != RecyclerView.NO_POSITION && isFirstOfGroup(position)) {
            outRect.set(0, getHeader(parent, position).height, 0, 0)
        } else {
            outRect.set(0, 0, 0, 0)
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        var previousId: Long? = null
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) {
                continue
            }
            val headerId = adapter.getHeaderId(position)
            if (headerId != previousId && (i == 0 || isFirstOfGroup(position))) {
                val header = getHeader(parent, position)
                var top = child.top + child.translationY - header.height
                if (i == 0) {
                    // The top group's header stays at the top until the next group's header
                    // pushes it out.
                    top = maxOf(top, parent.paddingTop.toFloat())
                    for (j in 1 until parent.childCount) {
                        val next = parent.getChildAt(j)
                        val nextPosition = parent.getChildAdapterPosition(next)
                        if (nextPosition != RecyclerView.NO_POSITION && adapter.getHeaderId(nextPosition) != headerId) {
                            val nextTop = next.top + next.translationY - getHeader(parent, nextPosition).height
                            top = minOf(top, nextTop - header.height)
                            break
                        }
                    }
                }
                canvas.save()
                canvas.translate(parent.paddingLeft.toFloat(), top)
                header.draw(canvas)
                canvas.restore()
            }
            previousId = headerId
        }
    }

    private fun isFirstOfGroup(position: Int): Boolean {
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1)
    }

    /**
     * The header view for the item at position, bound to it and laid out to the list's width.
     */
    private fun getHeader(parent: RecyclerView, position: Int): View {
        val holder = headers.getOrPut(adapter.getHeaderId(position)) { adapter.onCreateHeaderViewHolder(parent) }
        // The header is bound and measured again at every call, even when its holder is cached;
        // header-decor binds and lays out a header only once, when it first creates and caches it.
        adapter.onBindHeaderViewHolder(holder, position)
        val header = holder.itemView
        val params = header.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        header.measure(
                ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, params.width),
                ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, params.height))
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
        return header
    }
}
