/*
 * Holds a list of error messages, optionally tied to one named field.
 */
package com.obvitra

class ObviTraError(
    val field: String?,
    val errors: Array<String>
)
