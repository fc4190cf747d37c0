package com.obvitra.wagering.data.models

import java.util.Date

/**
 * Audit header
 *
 */
data class AuditHeader(
    var createDateTimeUtc: Date? = null,
    var lastUpdateDateTimeUtc: Date? = null,
    var lastUpdateApplicationId: Int? = null,
    var lastUpdateHostId: Int? = null,
    var lastUpdateUserAccountId: Int? = null)
