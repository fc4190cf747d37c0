/*
 * Holds the app's single shared session state: the signed-in user, their stables, wagering account
 * and UI selection. Login stores the tokens and identifies the user with Intercom and Amplitude.
 * The full sign-in path then fetches the server's copy of the user, registers push interests and
 * Beams auth, and announces the outcome on EventBus. Logout clears the same services. Stable and
 * game checks read `loggedInUser.stables`, and the navigation helpers switch activities or
 * ViewPager pages.
 */
package com.obvitra.user

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.amplitude.api.Amplitude
import com.obvitra.common.AMPLITUDE_LOGGED_OUT
import com.pusher.pushnotifications.BeamsCallback
import com.pusher.pushnotifications.PushNotifications
import com.pusher.pushnotifications.PusherCallbackError
import com.pusher.pushnotifications.auth.AuthData
import com.pusher.pushnotifications.auth.AuthDataGetter
import com.pusher.pushnotifications.auth.BeamsTokenProvider
import com.obvitra.AppPreferences
import com.obvitra.MainActivity
import com.obvitra.R
import com.obvitra.api.ErrorUtils
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import com.obvitra.games.data.models.Game
import com.obvitra.login.LoginActivity
import com.obvitra.notifications.data.models.Notification
import com.obvitra.stables.data.models.Stable
import com.obvitra.stables.event.UserStablesUpdatedEvent
import com.obvitra.user.api.UsersApiClient
import com.obvitra.user.data.models.User
import com.obvitra.user.data.models.UserResponse
import com.obvitra.user.events.UserLoginErrorEvent
import com.obvitra.user.events.UserLoginEvent
import com.obvitra.wagering.api.WageringApiClient
import com.obvitra.wagering.data.models.UserAccountBalance
import com.obvitra.wagering.data.models.WageringUserAccount
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.SocketTimeoutException
import org.greenrobot.eventbus.EventBus

class UserController {

    /**
     * Null means nobody is signed in; `logout` resets it, and every stable lookup returns empty or
     * false while it is null.
     */
    var loggedInUser: User? = null
    /**
     * Set by `flipToMyStables` only when a stable is passed; otherwise it keeps its previous
     * value.
     */
    var currentStableId: Int? = null
    var userNotifications: ArrayList<Notification>? = null
    var isEditingStable = false
    var userWageringAccount: WageringUserAccount? = null

    companion object {
        /**
         * `instance` and `getInstance()` return the same object, so all callers share one session.
         */
        @JvmField val instance = UserController()
        fun getInstance() = instance
    }

    /**
     * Returns the position of the first entry in the user's stables whose id equals `stable.id`,
     * or null if there is no user, no list or no match.
     */
    private fun findStableInUserStables(stable: Stable?): Int? {
        if (stable == null) {
            return null
        }
        if (loggedInUser == null) {
            return null
        }
        if (loggedInUser?.stables == null) {
            return null
        }
        loggedInUser?.stables?.withIndex()?.forEach {
            if (stable.id == it.value?.id) {
                return it.index
            }
        }
        return null
    }

    // Blocks the calling thread until the balance request completes
    fun getUserAccountBalance(): UserAccountBalance? {
        EventBus.getDefault().post(ApiActivityStartedEvent("GetUserAccountBalance: Started"))
        // The request runs on the io scheduler, but `blockingGet` waits for it. The finished event
        // is posted on both success and error, so each started event is paired. Errors are printed
        // and turned into an empty result, so the method returns null instead of throwing.
        val balance = WageringApiClient.getInstance().getUserAccountBalance().subscribeOn(Schedulers.io())
                .doOnError { t -> EventBus.getDefault().post(ApiActivityFinishedEvent("GetUserAccountBalance: Ended")) }
                .doOnSuccess { t -> EventBus.getDefault().post(ApiActivityFinishedEvent("GetUserAccountBalance: Ended")) }
                .toMaybe().onErrorComplete { t -> println("==getUserAccountBalance===: ${t.message}"); true }.blockingGet()
        // Also runs on failure, so a failed request overwrites the cached balance with null.
        userWageringAccount?.balance = balance
        return balance
    }

    fun login(user: User, accessToken: String?, auth0JWT: String?) {
        Log.println(Log.DEBUG, "UserController", "New user logged in: ${user.email}")
        loggedInUser = user
        // Both tokens must be non-null here; a null throws before any state other than
        // `loggedInUser` is saved.
        AppPreferences.accessToken = accessToken!!
        AppPreferences.auth0JWT = auth0JWT!!
        val userEmail = loggedInUser?.email
        userEmail?.let {
            // The remembered email is overwritten only with a non-empty value, so a blank email
            // keeps the previous one.
            if (!userEmail.isNullOrEmpty()) {
                AppPreferences.lastLoggedInEmail = userEmail
            }
        }

        val registration = Registration.create().withEmail(user.email.toString())
        Intercom.client().registerIdentifiedUser(registration)

        Amplitude.getInstance().setUserId(auth0JWT)
    }

    fun loginAndFetchUser(user: User, accessToken: String?, auth0JWT: String?) {
        // Stores the tokens and `loggedInUser` before the fetch, so the session is already set
        // when the request starts.
        login(user, accessToken, auth0JWT)

        val usersApiClient = UsersApiClient.getInstance()
        val stLastVersionCode = 119

        // Requests the user on the io scheduler and delivers the result on the main thread, so the
        // callbacks below can touch UI-bound state.
        usersApiClient.fetchUser("Android", stLastVersionCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: UserResponse ->
                            println("response.user: ${response.user}")
                            // A response without a user ends the session. No login event is posted
                            // in that case.
                            if (response.user == null) {
                                instance.logout()
                                return@subscribe
                            }
                            // Replaces the user passed to `login` with the server's copy before
                            // follow users are loaded and push registration starts.
                            instance.loggedInUser = response.user
                            println("loggedInUser: ${response}")
                            instance.loggedInUser?.loadFollowUsers()
                            refreshPusher(instance.loggedInUser, auth0JWT!!)
                            EventBus.getDefault().post(UserLoginEvent())
                        },
                        { error: Throwable ->
                            println("eroro: $error")
                            val apiError = ErrorUtils.parseApiError(error)
                            // Uses the parsed error detail when there is one, otherwise a fixed
                            // message.
                            EventBus.getDefault().post(UserLoginErrorEvent(apiError?.detail ?: "Unable to fetch user details"))
                        }
                )

    }

    fun refreshPusher(user: User?, auth0JWT: String) {
        // Drops any previous device interests and Beams user before registering the new ones.
        PushNotifications.clearAllState()
        // Results are not moved to the main thread, so these callbacks run on an io thread. This
        // request and the `setUserId` call below run independently, with no ordering between them.
        UsersApiClient.getInstance().fetchUserInterests()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { interests -> PushNotifications.setDeviceInterests(interests) },
                        { error: Throwable ->
                            if (error !is SocketTimeoutException) {
                                Log.e("Pusher", "Unable to register user with pusher: ${ErrorUtils.parseApiError(error)?.detail}")
                            } else {
                                // Only a timeout is reported to listeners, as a login error with
                                // no message; other failures are only logged.
                                EventBus.getDefault().post(UserLoginErrorEvent())
                            }
                        }
                )

        val beamsTokenProvider = BeamsTokenProvider(
                "https://api.appserver.example/api/pusher/beams-auth",
                object : AuthDataGetter {
                    // Called each time Beams needs a token. It sends the JWT captured at call time
                    // as a bearer header, with no query parameters.
                    override fun getAuthData(): AuthData {
                        val headers: HashMap<String, String> = hashMapOf(
                                Pair("Authorization", "Bearer $auth0JWT")
                        )
                        return AuthData(headers, HashMap<String, String>())
                    }
                })
        // `user` must be non-null here, because its `auth0Id` becomes the Beams user id.
        PushNotifications.setUserId(
                user!!.auth0Id,
                beamsTokenProvider,
                object : BeamsCallback<Void, PusherCallbackError> {
                    override fun onSuccess(vararg values: Void) {
                        println("pvalues: $values")
                        Log.i("BeamsAuth", "Beams login success")
                    }

                    override fun onFailure(error: PusherCallbackError) {
                        Log.e("BeamsAuth", "Could not login to Beams: " + error.message)
                    }
                }
        )
    }

    fun logout() {
        // Tokens are cleared to empty strings rather than null.
        AppPreferences.accessToken = ""
        AppPreferences.auth0JWT = ""
        isEditingStable = false
        loggedInUser = null
        Intercom.client().logout()
        PushNotifications.clearAllState()
        // The logout event is logged before the Amplitude user id is cleared, so it is recorded
        // under the departing user.
        Amplitude.getInstance().logEvent(AMPLITUDE_LOGGED_OUT)
        Amplitude.getInstance().setUserId(null)
    }

    fun userHasStableInGame(game: Game?): Boolean {
        if (game == null) {
            return false
        }
        // True when at least one of the user's stables has this game's id.
        val userStables = getStablesForGame(game)
        return userStables.isNotEmpty()
    }

    fun updateStableInUserStables(stable: Stable?) {
        val index = findStableInUserStables(stable)
        if (index != null) {
            loggedInUser?.stables?.let {
                // The list is changed in place, and listeners are notified only when a matching
                // stable was found and replaced.
                it[index] = stable!!
                EventBus.getDefault().post(UserStablesUpdatedEvent())
            }
        }
    }

    fun getStablesForGame(game: Game?): List<Stable?> {
        if (game == null) {
            return listOf()
        }
        if (loggedInUser == null) {
            return listOf()
        }
        if (loggedInUser?.stables == null) {
            return listOf()
        }
        // Filters a copy, so the returned list is independent of the user's list. Entries whose
        // `game_id` differs are dropped.
        val loggedInUserStables = loggedInUser?.stables?.toMutableList()
        return loggedInUserStables?.filter { stable ->
            stable?.game_id == game.id
        } ?: listOf()
    }

    fun canJoinGame(game: Game?): Boolean {
        if (game == null) {
            return false
        }

        if (game.isStarted) {
            return false
        }

        // A limit of -1 means unlimited stables
        val gameStableLimit = game.stable_limit
        if (gameStableLimit == -1) {
            return true
        }
        // A missing limit becomes 0, which always rejects. Example: limit 2 with one existing
        // stable gives 1 < 2, so the user can join; with two stables it gives 2 < 2, so they
        // cannot.
        return getStablesForGame(game).count() < (game.stable_limit ?: 0)
    }

    fun hasEnoughFunds(game: Game?): Boolean {
        // Free games return true without a network call.
        if (game == null || (game.entry_fee ?: 0) == 0) {
            return true
        }
        // Blocks the caller until the balance request ends. A failed request counts as a balance
        // of 0.0. Example: balance 5.0 and entry fee 10 gives false.
        val balance = getUserAccountBalance()
        return (balance?.availableBalance ?: 0.00) >= (game.entry_fee?.toDouble() ?: 0.0)
    }

    fun goToHome(activity: Activity) {
        val myIntent = Intent(activity, MainActivity::class.java)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Starts from the application context, which is why `FLAG_ACTIVITY_NEW_TASK` is set above.
        // The calling activity is then finished so it does not stay in the back stack.
        ContextCompat.startActivity(activity.applicationContext, myIntent, null)
        activity.finish()
    }

    fun goToLogin(activity: Activity) {
        val myIntent = Intent(activity, LoginActivity::class.java)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        ContextCompat.startActivity(activity.applicationContext, myIntent, null)
        activity.finish()
    }

    fun goToLobby(activity: Activity) {
        val myIntent = Intent(activity, MainActivity::class.java)
        // Page 0 of the main pager is requested through the extra read by `MainActivity`.
        myIntent.putExtra(MainActivity.CUR_PAGE_KEY, 0)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        ContextCompat.startActivity(activity.applicationContext, myIntent, null)
        activity.finish()
    }

    fun flipToMyStables(activity: Activity, stable: Stable? = null) {
        val mainViewPager: ViewPager = activity.findViewById(R.id.view_pager)
        // The stable id is stored before the page switch.
        stable?.let {
            currentStableId = it.id
        }
        // Page 2 of the main pager; `flipToTracks` uses page 1.
        mainViewPager.currentItem = 2
    }

    fun flipToTracks(activity: MainActivity) {
        val mainViewPager: ViewPager = activity.findViewById(R.id.view_pager)
        mainViewPager.currentItem = 1
    }

}
