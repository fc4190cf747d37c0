package com.obvitra.credit.data.models

import java.io.Serializable
import java.util.Date

/**
 * One game credit entry of the wagering account, as listed by the game credits page.
 */
data class Credit(
        var registeredOn: Date? = null,
        var amount: Double? = null,
        var description: String? = null
) : Serializable
