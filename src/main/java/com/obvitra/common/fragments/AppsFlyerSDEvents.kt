/*
 * Holds custom AppsFlyer event names passed as the trackEvent event type.
 */
package com.obvitra.common.fragments

class AppsFlyerSDEvents {
    companion object {
        val DEPOSIT = "Deposit"
    }
}
