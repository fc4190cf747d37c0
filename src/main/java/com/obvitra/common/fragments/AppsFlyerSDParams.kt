/*
 * Custom event parameter keys; AMOUNT reuses the SDK's revenue key instead of a name of its own.
 */
package com.obvitra.common.fragments

import com.appsflyer.AFInAppEventParameterName

class AppsFlyerSDParams {
    companion object {
        val SD_ID = "ObviTra ID"
        val AMOUNT = AFInAppEventParameterName.REVENUE
        val GAME_NAME = "Game Name"
        val GAME_DATE = "Game Date"
    }
}
