/*
 * Holds an account's balance amounts keyed by guid; every field is nullable and defaults to null,
 * so partial payloads still fit.
 */
package com.obvitra.wagering.data.models

import java.io.Serializable

data class UserAccountBalance(
    var guid: String? = null,
    var availableBalance: Double? = null,
    var balanceAmount: Double? = null,
    var pendingAmount: Double? = null,
    var minimumBalanceAmount: Double? = null,
    var rewardsBalanceAmount: Double? = null,
    var rewardsPendingAmount: Double? = null,
) : Serializable
