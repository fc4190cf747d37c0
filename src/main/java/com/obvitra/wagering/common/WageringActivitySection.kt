/*
 * Defines one date section of a sectioned RecyclerView that lists wagering activity, with a header
 * layout showing the date and one item layout per Activity. The adapter asks the section for its
 * item count and view holders, then calls the bind methods. Item binding hands the context and the
 * Activity at that position to ActivityItem.bind. Header binding puts the stored title into the
 * date view.
 */
package com.obvitra.wagering.common

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R
import com.obvitra.wagering.data.models.Activity
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

open class WageringActivitySection(open var context: Context?,
                                   open var activityDate: String?,
                                   open var activityList: List<Activity>?
) : Section(SectionParameters.builder()
        .itemResourceId(R.layout.list_item_wagering_activity)
        .headerResourceId(R.layout.list_item_wagering_activity_header)
        .build()) {

    /** The title to show for this section */
    private var headerTitle: String? = ""

    init {
        // The title is copied once at construction, so later changes to activityDate do not reach
        // the header.
        headerTitle = activityDate

    }

    override fun getContentItemsTotal(): Int {
        return activityList?.size ?: 0 // number of items of this section
    }

    /**
     * The item layout's root must be a LinearLayout, because the view is cast to one.
     */
    override fun getItemViewHolder(view: View): ActivityItem {
        // return a custom instance of ViewHolder for the items of this section
        return ActivityItem(view as LinearLayout)
    }

    /**
     * position is the index within this section's list, not within the whole adapter.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        (holder as ActivityItem).bind(context, activityList?.get(position))
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        // A null header view throws here.
        return HeaderViewHolder(view!!)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder
        // If the layout has no activity_date view, the title is not set.
        headerHolder.headerTitleView?.text = headerTitle
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var headerTitleView: TextView? = null

        init {
            headerTitleView = view.findViewById(R.id.activity_date)
        }
    }

    /**
     * Collapses its view with GONE as soon as it is created, so the view takes no space.
     */
    inner class EmptyHeaderViewHolder(view: View?) : SectionedRecyclerViewAdapter.EmptyViewHolder(view) {

        init {
            // you can hide the view
            view?.setVisibility(View.GONE)
        }
    }
}
