package com.obvitra.common

import android.content.Context

/**
 * getQuantityString picks the plural form, such as "one" or "other", by the locale's rules.
 */
class StringUtils {
    companion object {
        /**
         * The quantity is also the format argument, so "%d days" with 3 gives "3 days". Null
         * without a context.
         */
        fun getPluralString(context: Context?, pluralsId: Int, quantity: Int): String? =
            context?.resources?.getQuantityString(pluralsId, quantity, quantity)
    }
}
