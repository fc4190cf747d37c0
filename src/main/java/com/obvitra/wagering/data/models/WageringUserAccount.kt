/*
 * Groups a wagering account's identity, status flags, nested UserAccountBalance, demographics and
 * audit header; each field is nullable and defaults to null.
 */
package com.obvitra.wagering.data.models

import java.io.Serializable

data class WageringUserAccount(
        var guid: String? = null,
        var name: String? = null,
        var accountStatus: Int? = null,
        var ageVerificationStatus: String? = null,
        var ssnRequired: Boolean? = null,
        var hasFundingAccount: Boolean? = null,
        var balance: UserAccountBalance? = null,
        var demographics: UserAccount? = null,
        var auditHeader: AuditHeader? = null,
        var gameCreditsTotal: Double? = null
) : Serializable
