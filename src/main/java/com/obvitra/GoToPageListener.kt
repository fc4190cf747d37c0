/*
 * A single callback for moving to a page given as an Int.
 */
package com.obvitra

interface GoToPageListener {
    fun onGoToPage(page: Int)
}
