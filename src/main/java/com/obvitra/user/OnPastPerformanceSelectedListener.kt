/*
 * Callback fired when a past performance entry is chosen; the entry may be null.
 */
package com.obvitra.user

import com.obvitra.user.data.models.PastPerformance

interface OnPastPerformanceSelectedListener {

    fun onPastPerformanceSelected(pastPerformance: PastPerformance?)

}
