/*
 * Formats an expiry field as MM/YY while typing. It strips slashes, zero-pads a single leading
 * digit above 1 and inserts a slash after two digits. current holds the last output so the
 * write-back re-entry is ignored.
 */
package com.obvitra.wagering.utils

import android.text.Editable
import android.text.TextWatcher

class ExpirationWatcher : TextWatcher {

    var current = ""

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

    override fun afterTextChanged(s: Editable) {
        if (s.toString() != current) {
            val filteredString = s.toString().replace("/", "")

            if (filteredString.length == 1) {
                // A single digit from 2 to 9 is zero-padded, so 5 becomes 05; a non-digit counts
                // as 0 and stays as typed.
                if (filteredString.toIntOrNull() ?: 0 > 1) {
                    current = "0$filteredString"
                } else {
                    current = filteredString
                }
            } else if (filteredString.length < 5) {
                // For example 1225 becomes 12/25; five or more digits fall through and keep the
                // previous current.
                if (filteredString.length > 2) {
                    current = filteredString.substring(0, 2) + "/" + filteredString.substring(2)
                } else if (filteredString.isEmpty()) {
                    current = ""
                } else {
                    current = filteredString
                }
            }

            s.filters = arrayOf()
            s.replace(0, s.length, current, 0, current.length)
        }
    }
}
