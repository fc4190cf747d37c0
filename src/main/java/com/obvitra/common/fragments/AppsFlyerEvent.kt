/*
 * Reports registration, deposit and game-entry events to the AppsFlyer SDK using the held context.
 * Each public method fills a fresh map from newEventParams with parameter keys and values, then
 * passes it with an event type to the shared AppsFlyerLib instance. When the context is null,
 * nothing is sent. Both registration methods go through one private routine and differ only in the
 * method value they pass.
 */
package com.obvitra.common.fragments

import android.content.Context

import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib

import java.util.Date
import java.util.HashMap

class AppsFlyerEvent (val context: Context?) {

    /**
     * Null ids or a null method are still put into the map as null values.
     */
    private fun registrationCompleted(auth0Id: String?, obvitraId: String?, method: String?) {
        context?.let { ctx ->
            val eventValues = newEventParams()
            eventValues[AFInAppEventParameterName.CUSTOMER_USER_ID] = auth0Id
            eventValues[AFInAppEventParameterName.REGSITRATION_METHOD] = method
            // A custom key carries the app's own id next to the SDK's customer user id.
            eventValues[AppsFlyerSDParams.SD_ID] = obvitraId
            AppsFlyerLib.getInstance().trackEvent(ctx, AFInAppEventType.COMPLETE_REGISTRATION, eventValues)
        }
    }

    private fun newEventParams(): HashMap<String, Any?> {
        return HashMap()
    }

    fun registrationCompletedNewUser(auth0Id: String?, obvitraId: String?) {
        registrationCompleted(auth0Id, obvitraId, AppsFlyerSDValues.REGISTRATION_METHOD_NEW)
    }

    fun registrationCompletedReturningUser(auth0Id: String?, obvitraId: String?) {
        registrationCompleted(auth0Id, obvitraId, AppsFlyerSDValues.REGISTRATION_METHOD_RETURNING)
    }

    fun newDeposit(amount: Double?) {
        context?.let { ctx ->
            val eventValues = newEventParams()
            // AMOUNT is the SDK revenue key, so a deposit is sent as revenue in USD under the
            // custom Deposit event.
            eventValues[AppsFlyerSDParams.AMOUNT] = amount
            eventValues[AFInAppEventParameterName.CURRENCY] = AppsFlyerSDValues.CURRENCY_USD
            AppsFlyerLib.getInstance().trackEvent(ctx, AppsFlyerSDEvents.DEPOSIT, eventValues)
        }
    }

    /**
     * A game entry is reported as a purchase, with the entry fee as its revenue and the game id as
     * content id.
     */
    fun enterGame(gameId: Int?, gameName: String?, gameDate: Date?, entryFee: Double?) {
        context?.let { ctx ->
            val eventValues = newEventParams()
            eventValues[AFInAppEventParameterName.CONTENT_TYPE] = AppsFlyerSDValues.GAME_ENTRY
            eventValues[AFInAppEventParameterName.CONTENT_ID] = gameId
            eventValues[AFInAppEventParameterName.REVENUE] = entryFee
            eventValues[AFInAppEventParameterName.CURRENCY] = AppsFlyerSDValues.CURRENCY_USD
            eventValues[AFInAppEventParameterName.CONTENT] = gameName
            // The Date object is put in as-is and is not formatted here.
            eventValues[AppsFlyerSDParams.GAME_DATE] = gameDate

            AppsFlyerLib.getInstance().trackEvent(ctx, AFInAppEventType.PURCHASE, eventValues)
        }
    }
}
