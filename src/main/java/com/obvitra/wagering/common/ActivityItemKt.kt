package com.obvitra.wagering.common

import java.text.DecimalFormat

/**
 * Two decimals with grouping; 1234.5 prints as "+ 1,234.50" for a deposit and "1,234.50" for a
 * withdrawal.
 */
val DEPOSIT_FORMATTER = DecimalFormat("+ #,##0.00")
val WITHDRAWAL_FORMATTER = DecimalFormat("#,##0.00")
