/*
 * Rejects null or blank email text, else matches the platform email pattern.
 */
package com.obvitra.common

import android.util.Patterns

class Validation {
    companion object {
        fun isValidEmail(email: String?): Boolean =
            !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
