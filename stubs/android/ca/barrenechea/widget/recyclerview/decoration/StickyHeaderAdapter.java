// Stand-in for header-decor's ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter,
// which no registry reachable here serves. It is Java, as the library is: the project's adapters
// override onBindHeaderViewHolder with a nullable holder in one place and a non-null one in
// another, which only a Java (platform-typed) parameter accepts.
package ca.barrenechea.widget.recyclerview.decoration;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter that gives every item a header id; items with the same id share one header.
 */
public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(T viewholder, int position);
}
