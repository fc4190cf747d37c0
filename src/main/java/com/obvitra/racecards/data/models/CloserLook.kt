/*
 * Wraps a single nullable text field so it can be Serializable.
 */
package com.obvitra.racecards.data.models

import java.io.Serializable

data class CloserLook(
        var closerLook: String? = null
):Serializable
