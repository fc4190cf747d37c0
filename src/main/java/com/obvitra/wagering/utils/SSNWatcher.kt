/*
 * Formats a social security number as 3-2-4 digit groups with dashes while typing. It reports to
 * the listener each change into or out of the complete 11-character form. current keeps the last
 * output so the write-back re-entry is skipped.
 */
package com.obvitra.wagering.utils

import android.text.Editable
import android.text.TextWatcher

class SSNWatcher(
        private var validSSNListener: ValidSSNListener? = null
) : TextWatcher {
    var current = ""
    var isValid = false

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

    override fun afterTextChanged(s: Editable) {
        if (s.toString() != current) {
            val filteredString = s.toString().replace("-", "")

            // Length 5 hits the first branch; 1234567 becomes 123-45-67, and more than nine
            // characters keeps current.
            current = when (filteredString.length) {
                in 4..5 -> filteredString.substring(0, 3) + "-" + filteredString.substring(3)
                in 5..9 -> filteredString.substring(0, 3) + "-" + filteredString.substring(3, 5) + "-" + filteredString.substring(5)
                in 0..9 -> filteredString
                else -> current
            }

            // isValid ensures the listener hears only transitions, not every edit.
            if (current.length == 11) {
                if (!isValid)
                    validSSNListener?.onChangedValidity(true)

                isValid = true
            } else if (isValid) {
                validSSNListener?.onChangedValidity(false)
                isValid = false
            }

            s.filters = arrayOf()
            s.replace(0, s.length, current, 0, current.length)
        }
    }
}
