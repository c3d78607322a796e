/*
 * Checks the menu's share entry and legal links. Share opens a chooser whose wrapped text ends
 * with the apk URL from the loaded config, and terms and DMCA open their fixed URLs.
 */
package net.callevex.cine.video

import android.content.Intent
import net.callevex.cine.video.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShareTest : AppTest() {

    @Test
    fun shareSheetAndLegalLinks() {
        val activity = launchFromSplash()
        menuItem(activity, R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The single-argument getParcelableExtra is deprecated from API 33, and the typed overload
        // doesn't exist before that level.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Constants.controlVersion!!.apkUrl))

        menuItem(activity, R.id.action_terms)
        assertEquals(Constants.URL_TERMS, shadowOf(activity).nextStartedActivity.dataString)
        menuItem(activity, R.id.action_dmca)
        assertEquals(Constants.URL_DMCA, shadowOf(activity).nextStartedActivity.dataString)
    }
}
