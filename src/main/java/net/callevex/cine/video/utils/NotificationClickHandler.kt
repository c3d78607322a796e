/*
 * Handles taps on push notifications delivered through OneSignal: it reads the open and url keys
 * from the notification's additional data and either opens the url with ACTION_VIEW or brings up
 * StartActivity. Activities are launched from the stored context, so both launches add
 * FLAG_ACTIVITY_NEW_TASK, which a non-activity context requires.
 */
package net.callevex.cine.video.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import net.callevex.cine.video.ui.activities.StartActivity
import org.json.JSONException

class NotificationClickHandler(var context: Context) : OneSignal.OSNotificationOpenedHandler {
    private val tagOneSignal = "OneSignalClick!!"

    override fun notificationOpened(result: OSNotificationOpenedResult?) {
        // result is force-unwrapped, so a null result throws; type is read only for logging.
        val type = result!!.action.type
        val additionalData = result.notification.additionalData
        var jsonData: String? = null
        var urlData: String? = null
        try {
            // getString throws JSONException for an absent key, which is caught; if open is
            // missing, url is never read and stays null.
            jsonData = additionalData?.getString("open")
            urlData = additionalData?.getString("url")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(tagOneSignal, "=====> $type")
        Log.d(tagOneSignal, "=====> $additionalData")

        if (jsonData != null) {
            when {
                // "new" without a url does nothing; any other value, including "msg", opens
                // StartActivity.
                jsonData.equals("new", ignoreCase = true) -> {
                    if (urlData != null) {
                        openNewApp(urlData)
                    }
                }
                jsonData.equals("msg", ignoreCase = true) -> startSplashApp()
                else -> startSplashApp()
            }
        } else {
            // Without an open key there is no navigation; the tap is only logged.
            Log.e(tagOneSignal, "Invalid openType: $jsonData")
        }
    }

    private fun openNewApp(appStore: String) {
        val marketIntent = Intent(Intent.ACTION_VIEW)
        marketIntent.data = Uri.parse(appStore)
        marketIntent.flags =
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(marketIntent)
    }

    private fun startSplashApp() {
        val intent = Intent(context, StartActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}
