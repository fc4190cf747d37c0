/*
 * Holds the compile-time password length bounds, 8 and 20.
 */
package com.obvitra

class FormConstraints {
    companion object {
        const val PASSWORD_MIN = 8
        const val PASSWORD_MAX = 20
    }
}
