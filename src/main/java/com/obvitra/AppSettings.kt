/*
 * Fetches app settings from the server into one process-wide key-to-string map and reads them back
 * as typed values with fixed fallbacks. fetchAppSettings posts a started and a finished event on
 * the default EventBus around the request. It runs the call on the io scheduler and handles the
 * result on the main thread, so the map is written there. Until a fetch stores a key, the readers
 * return their defaults.
 */
package com.obvitra

import com.obvitra.api.AppSettingsApiClient
import com.obvitra.api.events.ApiActivityFinishedEvent
import com.obvitra.api.events.ApiActivityStartedEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class AppSettings {
    companion object {
        /**
         * Never cleared, so a later fetch overwrites matching keys but keeps keys that the new
         * response lacks.
         */
        private val appSettings = mutableMapOf<String, String>()

        /**
         * The callback fires before the finished event is posted; on success it runs after the
         * subscribe handler has filled the map, so it can read the settings.
         */
        fun fetchAppSettings(resultCallback: (isSuccessful: Boolean) -> Unit) {
            EventBus.getDefault().post(ApiActivityStartedEvent("AppSettings: start"))

            AppSettingsApiClient
                .getInstance()
                .appSettings
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    resultCallback(false)
                    EventBus.getDefault().post(ApiActivityFinishedEvent("AppSettings: error"))
                }
                .doAfterSuccess {
                    resultCallback(true)
                    EventBus.getDefault().post(ApiActivityFinishedEvent("AppSettings: finish"))
                }
                .subscribe({
                    // If the response repeats a key, the last value wins.
                    for (s in it) {
                        appSettings[s.managementKey] = s.managementData
                    }
                },{
                })
        }

        fun hasSetting(setting: String): Boolean {
            return appSettings.containsKey(setting)
        }

        /**
         * Returns 5 when MaxCCs is absent; stored text that is not an integer makes parseInt throw
         * NumberFormatException.
         */
        fun getMaxCreditCards(): Int {
            val r = appSettings["MaxCCs"]
            return if (r == null) 5 else Integer.parseInt(r)
        }

        /**
         * Falls back to 2.00 when CCServiceFee is absent; non-numeric text throws
         * NumberFormatException.
         */
        fun getCardServiceFee(): Double {
            val r = appSettings["CCServiceFee"]
            return if (r == null) 2.00 else java.lang.Double.parseDouble(r)
        }
    }
}
