/*
 * Lets the adapter tell its host to show or hide an empty-list view.
 */
package com.obvitra.notifications.components

interface EmptyDatasetListener {

    fun showEmptyDataView()
    fun hideEmptyDataView()
}
