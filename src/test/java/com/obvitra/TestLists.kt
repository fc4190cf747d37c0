package com.obvitra

/** The list's rows, laid out on a phone-sized area when its window hasn't laid it out yet. */
fun androidx.recyclerview.widget.RecyclerView.rows(): List<android.view.View> {
    // Also lays out again when a layout is pending, so rows reflect the latest adapter data.
    if (childCount == 0 || isLayoutRequested) {
        measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }
    // Only the rows laid out within the 1920-pixel height, not every adapter item.
    return (0 until childCount).map { getChildAt(it) }
}

/** The drawable the follow button inside this view shows: R.drawable.checkmark_following or R.drawable.binoculars. */
fun android.view.View.followImage(): Int =
    org.robolectric.Shadows.shadowOf(findViewById<android.widget.ImageView>(R.id.follow_button_image_view).drawable).createdFromResId
