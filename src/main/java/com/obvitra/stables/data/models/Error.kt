/*
 * Holds an error's code and message as two non-null strings.
 */
package com.obvitra.stables.data.models

data class Error(
    val ErrorCode: String,
    val ErrorMessage: String
)
