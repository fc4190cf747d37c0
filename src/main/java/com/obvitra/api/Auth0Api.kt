package com.obvitra.api

import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials
import com.auth0.android.result.DatabaseUser
import com.obvitra.user.data.models.User
import com.obvitra.user.events.Auth0NewUserLoginEvent
import com.obvitra.user.events.Auth0UserCreatedEvent
import com.obvitra.user.events.Auth0UserLoginEvent
import com.obvitra.user.events.Auth0UserPasswordResetEmailSent
import com.obvitra.user.events.Auth0UserPasswordResetError
import com.obvitra.user.events.UserLoginErrorEvent
import com.obvitra.user.events.UserSignupErrorEvent
import org.greenrobot.eventbus.EventBus

/**
 * Auth0 database-connection calls. Results are posted on EventBus from Auth0's callback thread;
 * UserSubscriber, UserSignupSubscriber and AccountSettingsSubscriber handle them.
 */
class Auth0Api {
    companion object {
        // Placeholders: the tenant's values go here.
        const val CLIENT_ID = "YOUR_AUTH0_CLIENT_ID"
        /**
         * Used as an https host and passed through serviceUrl, so the backend setting can redirect
         * Auth0 calls too.
         */
        const val DOMAIN = "auth.racing-app.example"
        /**
         * The database connection that checks the email and password; every call in this class
         * uses it.
         */
        const val CONNECTION = "Username-Password-Authentication"

        /** Built per call, so the backend setting in force at the time applies. */
        fun getAuthenticationClient(): AuthenticationAPIClient {
            // serviceUrl is read here, so the backend property must be set before the call it
            // should affect.
            val auth0 = Auth0(CLIENT_ID, ObviTraApi.serviceUrl("https://$DOMAIN"))
            // Password-realm login on /oauth/token rather than the legacy /oauth/ro.
            auth0.isOIDCConformant = true
            return AuthenticationAPIClient(auth0)
        }

        /**
         * A new user's login (right after createUser) goes on to the signup chain; a returning
         * user's to loginAndFetchUser. The "openid" scope brings the id token (the JWT).
         */
        fun login(user: User, isNewUser: Boolean = false) {
            // A null email or password goes out as an empty string rather than failing before the
            // request.
            getAuthenticationClient()
                .login(user.email ?: "", user.password ?: "", CONNECTION)
                .setScope("openid")
                .start(object : BaseCallback<Credentials, AuthenticationException> {
                    // isNewUser only picks the event type; both events carry the same user and the
                    // returned credentials.
                    override fun onSuccess(credentials: Credentials?) {
                        EventBus.getDefault().post(
                            if (isNewUser) Auth0NewUserLoginEvent(user, credentials!!) else Auth0UserLoginEvent(user, credentials!!)
                        )
                    }

                    // The error goes to the signup or login subscribers to match the flow that
                    // started the login.
                    override fun onFailure(error: AuthenticationException) {
                        EventBus.getDefault().post(
                            if (isNewUser) UserSignupErrorEvent(error.description) else UserLoginErrorEvent(error.description)
                        )
                    }
                })
        }

        /**
         * Posts the same User object that was passed in, not the DatabaseUser payload, so its
         * subscriber still has the password for the follow-up login.
         */
        fun createUser(user: User) {
            getAuthenticationClient()
                .createUser(user.email ?: "", user.password ?: "", CONNECTION)
                .start(object : BaseCallback<DatabaseUser, AuthenticationException> {
                    override fun onSuccess(payload: DatabaseUser?) {
                        EventBus.getDefault().post(Auth0UserCreatedEvent(user))
                    }

                    override fun onFailure(error: AuthenticationException) {
                        EventBus.getDefault().post(UserSignupErrorEvent(error.description))
                    }
                })
        }

        /**
         * Auth0 sends the reset email; a null email is sent as an empty string.
         */
        fun resetPassword(email: String?) {
            getAuthenticationClient()
                .resetPassword(email ?: "", CONNECTION)
                .start(object : BaseCallback<Void, AuthenticationException> {
                    override fun onSuccess(payload: Void?) {
                        EventBus.getDefault().post(Auth0UserPasswordResetEmailSent())
                    }

                    override fun onFailure(error: AuthenticationException) {
                        // No error detail is passed on, so subscribers can show only a general
                        // message.
                        EventBus.getDefault().post(Auth0UserPasswordResetError())
                    }
                })
        }
    }
}
