package com.obvitra.wagering.data.models

import java.io.Serializable

/**
 * The demographics of a wagering account (WageringUserAccount.demographics). dateOfBirth is sent as
 * "yyyy-MM-dd'T'HH:mm:ss'Z'"; county is filled only by the UK flavor, state by the others.
 */
data class UserAccount(
        var ssn: String? = null,
        var firstName: String? = null,
        var lastName: String? = null,
        var addressLine1: String? = null,
        var addressLine2: String? = null,
        var city: String? = null,
        var state: String? = null,
        var postalCode: String? = null,
        var phoneNumber: String? = null,
        var dateOfBirth: String? = null,
        var county: String? = null
) : Serializable
