package com.obvitra.stables

/**
 * Starting values used when editing a stable.
 */
val DEFAULT_SALARY = 50000
val DEFAULT_RUNNER_LIMIT = 10
