package com.obvitra.stables

/**
 * Sort selector value for showing every race.
 */
const val SORT_RACE_ALL = 0
