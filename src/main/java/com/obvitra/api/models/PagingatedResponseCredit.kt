package com.obvitra.api.models

/**
 * RestAPI Paginated Response. Used for paginated responses with Total Records.
 */
data class PagingatedResponseCredit<T>(
    /**
     * Total number of records.
     */
    var totalRecords: Int? = -1,
    /**
     * Current Page returned.
     */
    var currentPage: Int? = null,
    /**
     * Total number of pages available.
     */
    var pages: Int? = null,
    /**
     * The results returned.
     */
    var data: ArrayList<T> = ArrayList()
)
