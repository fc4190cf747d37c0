// Stand-in for com.blackcat.currencyedittext.CurrencyEditText of the CurrencyEditText library (served by no
// registry): an amount field whose typed digits count in cents and show as money, e.g. "1234" -> "$12.34".
package com.blackcat.currencyedittext

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

class CurrencyEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
    private var format: NumberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault())

    /** The amount in the currency's smallest unit (cents). */
    var rawValue = 0L
        private set

    /** Sets the amount in cents and shows it formatted. */
    var value: Long
        get() = rawValue
        set(cents) = setText(formatted(cents))

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        hint = formatted(0)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Every change, also one made by another watcher while this one formats, is read
            // into rawValue and shown formatted; text already formatted is left as it is.
            override fun afterTextChanged(s: Editable) {
                val digits = s.filter { it.isDigit() }
                rawValue = digits.toString().toLongOrNull() ?: 0L
                if (digits.isEmpty() || s.toString() == formatted(rawValue)) return
                setText(formatted(rawValue))
                setSelection(text.length)
            }
        })
    }

    /** Formats with locale's currency, e.g. Locale.UK shows pounds. */
    fun configureViewForLocale(locale: Locale) {
        format = NumberFormat.getCurrencyInstance(locale)
        hint = formatted(0)
        if (text.isNotEmpty()) value = rawValue
    }

    private fun formatted(cents: Long) = format.format(BigDecimal.valueOf(cents, format.maximumFractionDigits))
}
