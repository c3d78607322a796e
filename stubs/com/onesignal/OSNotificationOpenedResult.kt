// Stand-in for the OneSignal push SDK: an opened notification as utils/NotificationClickHandler
// reads it.
package com.onesignal

import org.json.JSONObject

class OSNotificationOpenedResult(val notification: OSNotification, val action: OSNotificationAction)

class OSNotification(val additionalData: JSONObject?)

class OSNotificationAction(val type: ActionType) {

    enum class ActionType { Opened }
}
