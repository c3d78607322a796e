/*
 * Hands opened notifications to the app's handler through OneSignal.handleNotificationOpened and
 * checks which activity each one starts. Data with open=new gives an ACTION_VIEW on its url,
 * open=msg gives the splash, and no data starts nothing.
 */
package net.callevex.cine.video

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.onesignal.OSNotification
import com.onesignal.OSNotificationAction
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import net.callevex.cine.video.ui.activities.StartActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTest() {

    private fun open(data: String?): Intent? {
        OneSignal.handleNotificationOpened(OSNotificationOpenedResult(
            OSNotification(data?.let { JSONObject(it) }), OSNotificationAction(OSNotificationAction.ActionType.Opened)))
        // Robolectric removes the intent it returns from the queue, so each open sees only the
        // activity that it started itself.
        return shadowOf(ApplicationProvider.getApplicationContext<MovieApplication>()).nextStartedActivity
    }

    @Test
    fun newOpensItsUrlAndMsgOpensTheSplash() {
        val url = "https://apps.example/another.app"
        val store = open("""{"open":"new","url":"$url"}""")
        assertEquals(Intent.ACTION_VIEW, store?.action)
        assertEquals(url, store?.dataString)

        val splash = open("""{"open":"msg"}""")
        assertEquals(StartActivity::class.java.name, splash?.component?.className)

        assertNull(open(null))
    }
}
