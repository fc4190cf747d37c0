package com.obvitra.stables

/**
 * Refresh interval in milliseconds; 10000 is 10 seconds.
 */
const val REFRESH_TIMEOUT = 10000L
