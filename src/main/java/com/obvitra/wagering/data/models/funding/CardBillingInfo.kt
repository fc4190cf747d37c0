/*
 * Holds the billing address for a card, with each part optional and null by default.
 */
package com.obvitra.wagering.data.models.funding

import java.io.Serializable

data class CardBillingInfo(
    var street : String? = null,
    var addressLine2 : String? = null,
    var city : String? = null,
    var state : String? = null,
    var postalCode : String? = null
) : Serializable
