package com.obvitra.api.models

/**
 * RestAPI Paginated Response. Used for paginated responses.
 */
data class PagingatedResponse<T>(
    var count: Int? = -1,
    var next: String? = null,
    var previous: String? = null,
    var results: ArrayList<T> = ArrayList()
)
