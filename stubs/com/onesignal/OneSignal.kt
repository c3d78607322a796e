// Stand-in for the OneSignal push SDK: the handler registration that MovieApplication makes. No
// push service runs here, so an opened notification reaches the handler only when one is handed
// to handleNotificationOpened.
package com.onesignal

import android.content.Context

object OneSignal {

    private var openedHandler: OSNotificationOpenedHandler? = null

    interface OSNotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenedResult?)
    }

    fun initWithContext(context: Context) {
    }

    fun setAppId(appId: String) {
    }

    fun setNotificationOpenedHandler(handler: OSNotificationOpenedHandler?) {
        openedHandler = handler
    }

    /**
     * Delivers [result] to the registered handler, as a tap on a notification would.
     */
    fun handleNotificationOpened(result: OSNotificationOpenedResult) {
        openedHandler?.notificationOpened(result)
    }
}
