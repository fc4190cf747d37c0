/*
 * Serializable holder for a single nullable amount, null by default.
 */
package com.obvitra.wagering.data.models

import java.io.Serializable

data class AmountUk (
    var amount: Double? = null
) : Serializable
