/*
 * Adds swipe-left dismissal to the notifications list. Rows the adapter reports as dismissable can
 * be swiped, and a completed swipe asks the adapter to dismiss that row. While a row is dragged
 * left, a red background and a delete icon are drawn in the exposed space. The icon is centered
 * vertically and inset from the right edge by the same margin it has above and below. Dragging to
 * reorder is disabled.
 */
package com.obvitra.notifications.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obvitra.R

class SwipeToDeleteCallBack(private val context : Context,
    private val adapter: NotificationsListAdapter) : ItemTouchHelper
    .SimpleCallback(0,
    ItemTouchHelper.LEFT) {

    // Both are set once in init; the !! uses in onChildDraw assume the drawable resource loaded.
    private var icon: Drawable?
    private var background: ColorDrawable?

    init {
        icon = ContextCompat.getDrawable(context, R.drawable.ic_delete_24px)
        background = ColorDrawable(Color.RED)

    }

    override fun onMove(
        view: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Reordering items is not supported
        return false
    }

    override fun getSwipeDirs(recyclerView: RecyclerView,
                              viewHolder: RecyclerView.ViewHolder): Int {
        // Returning 0 blocks swiping for rows the adapter says cannot be dismissed; other rows get
        // the LEFT direction passed to the constructor.
        val pos = viewHolder.adapterPosition;
        if (adapter.canDismissItem(pos)) {
            return super.getSwipeDirs(recyclerView, viewHolder)
        }

        return 0;
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, dir: Int) {
        val pos = viewHolder.adapterPosition
        // Only forwards the request; the row is not removed from the adapter here.
        adapter.dismissItem(pos)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        super.onChildDraw(
            c,
            recyclerView,
            viewHolder,
            dX,
            dY,
            actionState,
            isCurrentlyActive
        )

        val itemView = viewHolder.itemView
        val backgroundCornerOffset = 20
        val itemHeight = itemView.height

        // Worked example: a 200 px row with a 48 px icon gives a margin of 76, so the icon spans
        // 76 to 124 px below the row top and ends 76 px from the right edge.
        val iconMargin = (itemHeight - icon!!.intrinsicHeight) / 2
        val iconTop = itemView.top + (itemHeight - icon!!.intrinsicHeight) / 2
        val iconBottom = iconTop + icon!!.intrinsicHeight

        if (dX.toInt() < 0) { // Swiping to the left
            val iconLeft = itemView.right - iconMargin - icon!!.intrinsicWidth
            val iconRight = itemView
                .right - iconMargin
            icon!!.setBounds(iconLeft, iconTop, iconRight, iconBottom)

            // For example, dX of -150 on a row whose right edge is at 1080 fills 910 to 1080, a
            // strip 20 px wider than the exposed gap.
            background?.setBounds(
                itemView.right + dX.toInt() - backgroundCornerOffset,
                itemView.top, itemView.right, itemView.bottom
            )

        } else { // view is unSwiped
            // Zero bounds keep the red background hidden when the row is not displaced to the
            // left.
            background?.setBounds(0, 0, 0, 0)
        }

        background?.draw(c)

        icon!!.draw(c)
    }
}
