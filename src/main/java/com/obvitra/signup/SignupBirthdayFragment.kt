/*
 * Birthday step of signup. The user picks a date in a spinner dialog limited to the last 150
 * years, the date is written into a read-only text field, and Next hands off to
 * SignupBirthdayPresenter. That text field is the one store of the chosen value: getInputValue
 * parses it back to a Date for both the presenter and the dialog's starting date. On resume the
 * field is refilled from the shared presenter's user, so coming back to this step shows the stored
 * birthday.
 */
package com.obvitra.signup

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.obvitra.R
import com.tsongkha.spinnerdatepicker.DatePicker
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class SignupBirthdayFragment : SignupFragment(), DatePickerDialog.OnDateSetListener {

    /**
     * Typed as the base presenter, so goToNext relies only on validateInput.
     */
    var presenter: SignupBasePresenter = SignupBirthdayPresenter(this)

    /**
     * The same pattern formats a stored Date for display and parses the field text back.
     */
    val dateFormat = SimpleDateFormat("MM/dd/yyyy")

    private var birthyear: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = super.onCreateView(inflater, container, savedInstanceState)

        view?.findViewById<Button>(R.id.next)?.setOnClickListener {
            goToNext()
        }

        // The date is picked from a spinner dialog, so the keyboard is disabled
        view?.findViewById<EditText>(R.id.dateInput)?.inputType = InputType.TYPE_NULL
        view?.findViewById<EditText>(R.id.dateInput)?.setOnClickListener {
            showDateSpinner()
        }

        val isReturningUser = (activity as SignupActivity).isReturningUser()
        val confirmOrEnterText = if (isReturningUser) "Confirm" else "Enter"
        view?.findViewById<TextView>(R.id.title_txt)?.text = getString(R.string.step_title_birthday, confirmOrEnterText)

        return view
    }

    override fun onResume() {
        super.onResume()

        val activity = activity as SignupActivity
        val signupPresenter = activity.presenter
        setInputValue(signupPresenter.user.birthDate)
    }

    /**
     * Months arrive zero-based, so one is added. The day is zero-padded but the month is not: year
     * 1990, month 0, day 5 becomes 1/05/1990, which dateFormat still parses. Picking a date
     * enables Next.
     */
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val dayOfMonthText = String.format("%02d", dayOfMonth)
        val displayMonth = monthOfYear + 1
        val birthdateString = displayMonth.toString() + "/" + dayOfMonthText + "/" + year

        birthyear = year

        (this.view?.findViewById(R.id.dateInput) as EditText?)?.setText(birthdateString)
        this.view?.findViewById<Button>(R.id.next)?.isEnabled = true
    }

    /**
     * The presenter checks the birthday with the server, then saves it and moves on to the next step.
     */
    override fun goToNext() {
        presenter.validateInput()
    }

    fun isNextBtnEnabled(): Boolean {
        val next = view?.findViewById<Button>(R.id.next) ?: return false
        return next.isEnabled
    }

    fun setNextBtnEnabled(enabled: Boolean) {
        view?.findViewById<Button>(R.id.next)?.isEnabled = enabled
    }

    /**
     * A null value leaves the field unchanged.
     */
    fun setInputValue(value: Date?) {
        if(value != null) {
            val dateInput =  view?.findViewById<EditText>(R.id.dateInput)
            dateInput?.setText(dateFormat.format(value))
        }
    }

    override fun getInputValue(): Date? {
        val value = (view?.findViewById(R.id.dateInput) as EditText?)?.text.toString()
        if (value.isNotEmpty()) {
            return dateFormat.parse(value)
        }
        return null
    }

    private fun showDateSpinner() {

        val now = Calendar.getInstance()
        val todayDay = now.get(Calendar.DAY_OF_MONTH)
        val todayMonth = now.get(Calendar.MONTH)
        val todayYear = now.get(Calendar.YEAR)

        val selectedDay: Int
        val selectedMonth: Int
        val selectedYear: Int

        // The dialog opens on the current entry if there is one, and on today otherwise.
        val existingValue = getInputValue()

        if (existingValue != null) {
            val c = Calendar.getInstance()
            c.time = existingValue
            selectedDay = c.get(Calendar.DAY_OF_MONTH)
            selectedMonth = c.get(Calendar.MONTH)
            selectedYear = c.get(Calendar.YEAR)
        } else {
            selectedDay = todayDay
            selectedMonth = todayMonth
            selectedYear = todayYear
        }

        // These months are Calendar's zero-based values, which match the picker. The range runs
        // from 150 years before today up to today, so a future birthday cannot be chosen.
        SpinnerDatePickerDialogBuilder()
                .context(activity)
                .callback(this)
                .dialogTheme(R.style.SD_DialogTheme)
                .spinnerTheme(R.style.SD_DatePickerTheme)
                .showTitle(false)
                .showDaySpinner(true)
                .defaultDate(selectedYear, selectedMonth, selectedDay)
                .maxDate(todayYear, todayMonth, todayDay)
                .minDate(todayYear - 150, todayMonth, todayDay)
                .build()
                .show()
    }

    companion object {
        fun newInstance(): SignupBirthdayFragment {
            val fragment = SignupBirthdayFragment()
            val args = Bundle()
            // The layout resource is passed in the arguments under LAYOUT_ARG instead of being
            // fixed in the class.
            args.putInt(LAYOUT_ARG, R.layout.fragment_signup_birthday)
            fragment.arguments = args
            return fragment
        }
    }
}
