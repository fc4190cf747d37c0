package com.obvitra.common.components

/**
 * Items from the end at which the next page is requested.
 */
const val VISIBLE_THRESHOLD = 20
