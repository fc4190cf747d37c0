/*
 * Holds regex constants for password checks and ZIP codes. Each PASSWORD pattern uses a lookahead
 * requiring at least one character from its set anywhere in a non-empty string, and ZIPCODE
 * accepts exactly five digits.
 */
package com.obvitra

class RegexTests {
    companion object {

        const val PASSWORD_SPECIAL = "^(?=.*[!@#\$%^&*]).+\$"
        const val PASSWORD_NUMBER = "^(?=.*[0-9]).+\$"
        const val PASSWORD_LOWERCASE = "^(?=.*[a-z]).+\$"
        const val PASSWORD_UPPERCASE = "^(?=.*[A-Z]).+\$"
        const val ZIPCODE = "^[0-9]{5}\$"

    }
}
