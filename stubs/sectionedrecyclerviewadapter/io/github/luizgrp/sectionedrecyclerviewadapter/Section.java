// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter.Section of the SectionedRecyclerViewAdapter
// library (served by no registry): one block of rows, an optional header followed by the items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {
    final int itemResourceId;
    final Integer headerResourceId;
    /** The view type of its header; its items have the next one. Set by the adapter. */
    int viewType;

    public Section(SectionParameters parameters) {
        itemResourceId = parameters.itemResourceId;
        headerResourceId = parameters.headerResourceId;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position counts from the section's first item. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    /** Rows of this section in the list: the header, if it has one, and its items. */
    final int getSectionItemsTotal() {
        // Unlike the library, there is no footer row and no loading, failed or empty state row.
        return (headerResourceId != null ? 1 : 0) + getContentItemsTotal();
    }
}
