/*
 * Keeps the login session strings and a dismissed-update number in one private SharedPreferences
 * file, and sets fixed dialog-library styles at startup. init must run before any property is
 * touched, because every accessor reads the lateinit preferences field. Each property reads and
 * writes through a key-and-default pair.
 */
package com.obvitra

import android.content.Context
import android.content.SharedPreferences
import com.kongzue.dialog.v2.DialogSettings
import kotlin.Pair

object AppPreferences {
    private const val NAME = "ObviTra"
    private const val MODE = Context.MODE_PRIVATE

    /**
     * Assigned only in init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences(NAME, MODE)

        DialogSettings.style = 1
        DialogSettings.tip_theme = 0
        DialogSettings.dialog_theme = 0
        DialogSettings.use_blur = false
    }

    /**
     * First is the stored key, second is the value returned when that key is absent.
     */
    private val ACCESS_TOKEN_PREF = Pair("access_token", "")
    private val AUTH0_JWT_PREF = Pair("auth0_jwt_pref", "")
    private val LAST_LOGGED_IN_EMAIL_PREF = Pair("last_logged_in_email_pref", "")
    private val LAST_VERSION_UPDATE_DISMISSED_PREF = Pair("last_version_update_dismissed", 0)

    /**
     * The inner edit() resolves to the SharedPreferences member, not to this extension; apply then
     * saves in the background without blocking the caller.
     */
    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    var accessToken: String
        get() = preferences.getString(ACCESS_TOKEN_PREF.first, ACCESS_TOKEN_PREF.second) ?: ""
        set(value) = preferences.edit {
            it.putString(ACCESS_TOKEN_PREF.first, value)
        }

    var auth0JWT: String
        get() = preferences.getString(AUTH0_JWT_PREF.first, AUTH0_JWT_PREF.second) ?: ""
        set(value) = preferences.edit {
            it.putString(AUTH0_JWT_PREF.first, value)
        }

    var lastLoggedInEmail: String
        get() = preferences.getString(LAST_LOGGED_IN_EMAIL_PREF.first, LAST_LOGGED_IN_EMAIL_PREF.second) ?: ""
        set(value) = preferences.edit {
            it.putString(LAST_LOGGED_IN_EMAIL_PREF.first, value)
        }

    var lastVersionUpdateDismissed: Int
        get() = preferences.getInt(LAST_VERSION_UPDATE_DISMISSED_PREF.first, LAST_VERSION_UPDATE_DISMISSED_PREF.second)
        set(value) = preferences.edit {
            it.putInt(LAST_VERSION_UPDATE_DISMISSED_PREF.first, value)
        }
}
