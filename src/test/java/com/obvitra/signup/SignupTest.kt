/*
 * Robolectric tests walk SignupActivity's steps by typing into fields and clicking buttons. They
 * then check which fragment is in fragment_container and what TestBackend stored. The helpers
 * share the activity field, which each test sets through openSignup or by opening SignupActivity
 * with a captured intent. Every activity opened goes into opened, so it can be torn down newest
 * first after the test. New users pass through email, location, birthday, information, create
 * account, promo code, review and confirmation; the returning user starts at a returning-user step
 * and goes from information straight to promo code. Validation failures are read from the latest
 * toast and must leave the same step showing.
 */
package com.obvitra.signup

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.TestApp
import com.obvitra.TestBackend
import com.obvitra.login.LoginActivity
import com.obvitra.user.UserController
import com.obvitra.user.data.models.User
import com.obvitra.user.data.models.UserSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 3 and 4: SignupActivity's steps, run as a user runs them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignupTest {
    /**
     * Helpers read this field, so a test must assign it before calling any of them.
     */
    private lateinit var activity: SignupActivity
    /**
     * Controllers in opening order. returningUserFinishesRegistration recreates the last one and
     * takes the new instance from it.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** Activities left resumed would keep their subscribers on the shared EventBus for later tests. */
    @After
    fun closeActivities() = opened.reversed().forEach { it.pause().stop().destroy() }

    /**
     * setup runs create through resume; the controller is recorded before the activity is
     * returned.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { opened += it }.get()

    /**
     * The signup step currently on screen; null before any fragment is added.
     */
    private fun step() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
    /**
     * Reified so the is-check can name a step type. Step changes can follow network calls, hence
     * the 30 limit.
     */
    private inline fun <reified T> at() = TestBackend.waitFor(30) { step() is T }
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun select(id: Int, position: Int) = activity.findViewById<Spinner>(id).setSelection(position)
    /**
     * Each click is followed by a waitFor whose condition already holds; pickBirthday does the
     * same after its OK button.
     */
    private fun click(id: Int) { activity.findViewById<View>(id).performClick(); TestBackend.waitFor { true } }
    /**
     * A step that shows no toast leaves the previous toast's text here. The checks therefore
     * expect a new message each time.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Depth-first list of root and all its descendants, root first. It is used to reach widgets
     * found by type or text, such as the dialog's NumberPickers and the promo error message.
     */
    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /** The login screen's join button, then the SignupActivity it starts. */
    private fun openSignup() {
        val login = open(LoginActivity::class.java)
        login.findViewById<Button>(R.id.join).performClick()
        // The intent the join button started is passed on, so SignupActivity gets whatever
        // LoginActivity put in it.
        activity = open(SignupActivity::class.java, shadowOf(login).nextStartedActivity)
    }

    /** The date field opens the spinner dialog; the year wheel is turned, then OK. */
    private fun pickBirthday(year: Int) {
        click(R.id.dateInput)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The third NumberPicker in depth-first order is taken as the year wheel, which depends on
        // the dialog's layout order.
        val yearWheel = views(dialog.window!!.decorView).filterIsInstance<NumberPicker>()[2]
        val old = yearWheel.value
        // Setting value in code does not notify the listener. onValueChange is therefore called by
        // hand with the old and new year so the dialog updates its date.
        yearWheel.value = year
        shadowOf(yearWheel).onValueChangeListener.onValueChange(yearWheel, old, year)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor { true }
    }

    private fun fillLocation() {
        assertTrue(at<SignupLocationFragment>())
        // Country position 1 and a five-digit zip pass. The location test shows that an unselected
        // country and a four-digit zip each fail.
        select(R.id.countrySpinner, 1); type(R.id.zipcode, "02134"); click(R.id.next)
    }

    /** Birthday and Information, as filled in by a user named [first] Baker. */
    private fun fillBirthdayAndInformation(first: String) {
        assertTrue(at<SignupBirthdayFragment>())
        // 1985 clears the 18-year check, which the picker's starting date fails.
        pickBirthday(1985); click(R.id.next)
        fillInformation(first)
    }

    private fun fillInformation(first: String) {
        assertTrue(at<SignupInformationFragment>())
        // All five fields named by the information step's error toast are filled here.
        type(R.id.firstName, first); type(R.id.lastName, "Baker"); type(R.id.address_input_1, "2 Elm St")
        type(R.id.city_input, "Boston"); type(R.id.phone_input, "6175550111"); select(R.id.state_input_spinner, 21)
        click(R.id.next)
    }

    /**
     * Set directly rather than clicked, so no click listener on the switch runs.
     */
    private fun acceptTerms() { activity.findViewById<SwitchCompat>(R.id.acceptTOS).isChecked = true }

    @Test
    fun newUserRegistersAndReachesLobby() {
        val server = TestBackend.start()
        openSignup()
        type(R.id.emailInput, "eve@example.com"); click(R.id.next)
        fillLocation()
        fillBirthdayAndInformation("Eve")
        assertTrue(at<SignupCreateAccountFragment>())
        // "Secret123!" has all four character classes and a length between 8 and 20.
        type(R.id.password, "Secret123!"); acceptTerms(); click(R.id.create_account)
        assertTrue(at<SignupPromoCodeFragment>())
        // WELCOME10 is the code that credits 10.0, as the gameCreditsTotal check below shows.
        type(R.id.promoCodeTxt, "WELCOME10"); click(R.id.submitBtn)
        assertTrue(at<SignupReviewUserInfoFragment>())
        click(R.id.submit_btn)
        assertTrue(at<SignupConfirmationFragment>())

        // The account must exist on the auth side as well as in the user and wagering records
        // checked below.
        assertTrue(server.hasAuth0Account("eve@example.com"))
        // Independent of this signup: serializing a User with a null rank must write an explicit
        // JSON null under user.rank. If rank were omitted, the lookup would give null and
        // isJsonNull would throw.
        assertTrue(UserSerializer().serialize(User(rank = null), null, null).asJsonObject.getAsJsonObject("user")["rank"].isJsonNull)
        // The leading zero survives, so the zip is stored as a string.
        assertEquals("02134", server.userJson("eve@example.com")!!.getAsJsonObject("profile")["zip_code"].asString)
        val account = server.wageringAccountOf("eve@example.com")!!
        // The wagering account's name joins first and last name with a space.
        assertEquals("Eve Baker", account["name"].asString)
        assertEquals(10.0, account["gameCreditsTotal"].asDouble, 0.0)

        click(R.id.start_playing)
        // The confirmation step's button starts MainActivity. The intent is read from the shadow
        // instead of being run.
        val lobby = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, lobby.component!!.className)
        open(MainActivity::class.java, lobby)
        // Opening MainActivity with that intent must load the new user's wagering account.
        assertTrue(TestBackend.waitFor { UserController.instance.userWageringAccount?.name == "Eve Baker" })
        assertEquals("eve@example.com", UserController.instance.loggedInUser?.email)
    }

    @Test
    fun returningUserFinishesRegistration() {
        val server = TestBackend.start()
        // After login, MainActivity opened with the started intent goes on to start SignupActivity
        // among other activities.
        TestApp.submitLogin(open(LoginActivity::class.java), "bob@example.com", "Secret123!")
        open(MainActivity::class.java, TestApp.nextStarted())
        // generateSequence ends at the first null. If no SignupActivity intent was started, first
        // throws NoSuchElementException.
        val intent = generateSequence { TestApp.nextStarted() }.first { it.component!!.className == SignupActivity::class.java.name }
        activity = open(SignupActivity::class.java, intent)
        assertTrue(activity.isReturningUser() && step() is SignupReturningUserFragment)
        // Recreation builds a new instance, so activity is reassigned. The returning-user flag and
        // logged-in user must survive it.
        activity = opened.last().recreate().get() as SignupActivity
        assertTrue(activity.isReturningUser() && UserController.instance.loggedInUser != null)
        click(R.id.next)
        assertTrue(at<SignupLocationFragment>())
        // The location step is prefilled from Bob's stored data before fillLocation sets it again.
        assertEquals(1, activity.findViewById<Spinner>(R.id.countrySpinner).selectedItemPosition) // Bob's stored country
        fillLocation()
        // Information leads straight to promo code here; the create-account step is skipped for a
        // returning user.
        fillBirthdayAndInformation("Bob")
        assertTrue(at<SignupPromoCodeFragment>())
        type(R.id.promoCodeTxt, "NOPE"); click(R.id.submitBtn)
        // The rejection message is found by its text anywhere in the window, not by a view id.
        assertTrue(TestBackend.waitFor {
            views(activity.window.decorView).any { it is TextView && it.text.toString() == "That promo code is not valid. Please try again or contact support." }
        })
        // After the rejected code the promo step stays on screen and a second code can be entered.
        assertTrue(step() is SignupPromoCodeFragment)
        type(R.id.promoCodeTxt, "WELCOME10"); click(R.id.submitBtn)
        assertTrue(at<SignupReviewUserInfoFragment>())
        // The review step shows the code that was accepted.
        assertEquals("WELCOME10", activity.findViewById<TextView>(R.id.promo_code).text.toString())
        click(R.id.submit_btn)
        assertTrue(at<SignupConfirmationFragment>())

        assertEquals(10.0, server.wageringAccountOf("bob@example.com")!!["gameCreditsTotal"].asDouble, 0.0)
        val user = server.userJson("bob@example.com")!!
        // Checked on the server's user object, where the last name is kept apart from the wagering
        // account's combined name.
        assertEquals("Baker", user.getAsJsonObject("user")["last_name"].asString)
        assertEquals("1985-07-21", user.getAsJsonObject("profile")["birthdate"].asString)
    }

    @Test
    fun emailAndLocationChecksAndUpGoesBackOneStep() {
        TestBackend.start()
        openSignup()
        // "eve@example" has no top-level domain and is refused.
        type(R.id.emailInput, "eve@example"); click(R.id.next)
        assertEquals("Must input a valid email", toast())
        assertTrue(step() is SignupEmailFragment)
        type(R.id.emailInput, "eve@example.com"); click(R.id.next)
        assertTrue(at<SignupLocationFragment>())

        // With no country and a four-digit zip, both messages come in one toast, joined by a
        // newline.
        type(R.id.zipcode, "2134"); click(R.id.next)
        assertEquals("Must select a country\nMust enter a valid 5-digit zip code", toast())
        // The ZIP+4 form is refused too; only exactly five digits pass.
        select(R.id.countrySpinner, 1); type(R.id.zipcode, "02134-1234"); click(R.id.next)
        assertEquals("Must enter a valid 5-digit zip code", toast())
        assertTrue(step() is SignupLocationFragment)

        // The action bar's Up item goes back one step, and the email typed earlier is still in its
        // field.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(at<SignupEmailFragment>())
        assertEquals("eve@example.com", activity.findViewById<EditText>(R.id.emailInput).text.toString())
    }

    @Test
    fun informationAndPasswordRulesThenTakenEmailIsRefused() {
        val server = TestBackend.start()
        openSignup()
        type(R.id.emailInput, "ann@example.com"); click(R.id.next)
        fillLocation()
        assertTrue(at<SignupBirthdayFragment>())
        click(R.id.next) // the date field starts at today
        // The toast appears after a wait, so it is polled rather than read at once.
        assertTrue(TestBackend.waitFor { toast() == "You must be at least 18 years old to play." })
        assertTrue(step() is SignupBirthdayFragment)
        pickBirthday(1985); click(R.id.next)
        assertTrue(at<SignupInformationFragment>())
        // A space-only first name counts as missing. All five messages come together in one toast.
        type(R.id.firstName, " "); click(R.id.next)
        assertEquals("First name required\nLast name required\nAddress is required\nCity is required\nPhone number is required", toast())
        // A pause and resume must keep the typed last name.
        type(R.id.lastName, "Baker"); opened.last().pause().resume()
        assertEquals("Baker", activity.findViewById<EditText>(R.id.lastName).text.toString())
        fillInformation("Ann")

        assertTrue(at<SignupCreateAccountFragment>())
        // "Sec12!" is 6 characters and the terms are not yet accepted, so both messages are
        // listed.
        type(R.id.password, "Sec12!"); click(R.id.create_account)
        assertEquals("Must enter a password between 8 and 20 characters\nMust accept terms of service", toast())
        acceptTerms()
        // 21 characters, one over the upper bound of 20.
        type(R.id.password, "Secret123!Secret123!x"); click(R.id.create_account)
        assertEquals("Must enter a password between 8 and 20 characters", toast())
        // 15 characters, but only lowercase letters and a digit: two of the four classes.
        type(R.id.password, "secretpassword1"); click(R.id.create_account)
        assertEquals("Password must contain 3 out of the 4 following: Lowercase Letter, Uppercase Letter, Number or Special Character", toast())
        assertTrue(step() is SignupCreateAccountFragment)
        // Lowercase letters, digits and a special character make three of four classes, so this is
        // accepted.
        type(R.id.password, "secret123!"); click(R.id.create_account)

        assertTrue(at<SignupPromoCodeFragment>())
        // Submitting an empty code is refused; skip is the way past this step.
        click(R.id.submitBtn)
        assertEquals("Promo code is required. If you have none, please skip", toast())
        click(R.id.skipBtn)
        assertTrue(at<SignupReviewUserInfoFragment>())
        // A skipped code leaves promo_code hidden on the review step.
        assertFalse(activity.findViewById<TextView>(R.id.promo_code).isShown)
        click(R.id.submit_btn)
        // The duplicate email is refused only at submit, and the review step stays.
        assertTrue(TestBackend.waitFor(30) { toast() == "The user already exists." })
        assertTrue(step() is SignupReviewUserInfoFragment)
        // The seeded Ann keeps id 1, so her record was not overwritten.
        assertEquals(1, server.userJson("ann@example.com")!!.getAsJsonObject("user")["id"].asInt)
    }
}
