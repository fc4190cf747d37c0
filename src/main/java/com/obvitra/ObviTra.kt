/*
 * Runs once per app process start, before any activity, and sets up live chat, then analytics with
 * foreground session tracking, then the shared preferences helper, then install attribution. The
 * attribution listener only writes what the SDK reports to the log. Nothing else here reads that
 * data.
 */
package com.obvitra

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.amplitude.api.Amplitude
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import io.intercom.android.sdk.Intercom

/**
 * Main [Application] class for global initialization.
 */
class ObviTra: MultiDexApplication() {

    /**
     * Log tag shared by every attribution callback, so all their lines can be filtered together in
     * logcat.
     */
    val LOG_TAG_APPS_FLYER = "AppsFlyer"

    override fun onCreate() {
        super.onCreate()

        // Live Chat
        val kotlinApplication: Application = this
        val context: Context = this
        val intercomToken = "INTERCOM_API_KEY_PLACEHOLDER"
        val intercomAppId = "INTERCOM_APP_ID_PLACEHOLDER"
        Intercom.initialize(kotlinApplication, intercomToken, intercomAppId)

        // Analytics
        val apiKey = "AMPLITUDE_API_KEY_PLACEHOLDER"
        Amplitude.getInstance().initialize(context, apiKey).enableForegroundTracking(kotlinApplication)
        AppPreferences.init(context)

        // AppsFlyer

        val conversionDataListener = object : AppsFlyerConversionListener {

            // Logs each conversion key with its value at info level. A null map logs nothing.
            override fun onConversionDataSuccess(conversionData: Map<String, Any>?) {
                conversionData?.let { event_value  ->
                    for (attrName in event_value .keys) {
                        Log.i(LOG_TAG_APPS_FLYER, "conversion_attribute:  " + attrName + " = " + event_value [attrName])
                    }
                }
            }
            // Both failure callbacks print the same onAttributionFailure text, so the log line
            // alone does not show which callback fired.
            override fun onConversionDataFail(errorMessage: String?) {
                Log.e(LOG_TAG_APPS_FLYER, "error onAttributionFailure :  $errorMessage")
            }
            // Logs app-open attribution at debug level rather than info. A null map logs nothing.
            override fun onAppOpenAttribution(attributionData: Map<String, String>?) {
                attributionData?.let { event_value  ->
                    for (attrName in event_value .keys) {
                        Log.d(LOG_TAG_APPS_FLYER, "onAppOpen_attribute: " + attrName + " = " + event_value [attrName]);
                    }
                }
            }
            override fun onAttributionFailure(errorMessage: String?) {
                Log.e(LOG_TAG_APPS_FLYER, "error onAttributionFailure :  $errorMessage")
            }
        }

        // Init registers the listener first. OAID collection is then turned off, and startTracking
        // comes last so tracking begins with both settings in place.
        AppsFlyerLib.getInstance().init("APPSFLYER_DEV_KEY_PLACEHOLDER", conversionDataListener, context)
        AppsFlyerLib.getInstance().setCollectOaid(false)
        AppsFlyerLib.getInstance().startTracking(context)
    }


}
