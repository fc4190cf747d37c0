/*
 * Holds string values for event parameters: the registration methods, the currency code and the
 * game-entry content type.
 */
package com.obvitra.common.fragments

class AppsFlyerSDValues {
    companion object {
        val REGISTRATION_METHOD_NEW = "Account Created"
        val REGISTRATION_METHOD_RETURNING = "Returning User Updated"
        val CURRENCY_USD = "USD"
        val GAME_ENTRY = "Game Entry"
    }
}
