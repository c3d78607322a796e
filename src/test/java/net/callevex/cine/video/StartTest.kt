/*
 * Runs the splash against edited catalogs and checks whether it moves on to main or stays.
 * version() picks the first control_versions entry of the served config for editing.
 * splashThatStays waits for a toast or a showing dialog, then asserts that no activity was
 * started.
 */
package net.callevex.cine.video

import android.widget.TextView
import com.google.gson.JsonObject
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.ui.activities.StartActivity
import net.callevex.cine.video.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class StartTest : AppTest() {

    private fun version(catalog: JsonObject): JsonObject =
        config(catalog).getAsJsonArray("control_versions")[0].asJsonObject

    /** Runs the splash and returns it once it has settled on staying. */
    private fun splashThatStays(): StartActivity {
        val start = launch(StartActivity::class.java)
        waitFor { ShadowToast.getLatestToast() ?: ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertNull(shadowOf(start).nextStartedActivity)
        return start
    }

    @Test
    fun splashLoadsConfigAndOpensMain() {
        val start = launch(StartActivity::class.java)
        val next = waitFor { shadowOf(start).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(start.isFinishing)
        // The unedited catalog serves version 1.0.10 with ads enabled as "1".
        assertEquals("1.0.10", Constants.controlVersion?.apkVersionName)
        assertEquals("1", Constants.adsConfig?.adsEnable)
    }

    @Test
    fun bannedOrOutdatedBuildShowsUpdateDialog() {
        for (edit in listOf<(JsonObject) -> Unit>(
            { version(it).addProperty("apk_banned", true) },
            { version(it).addProperty("apk_version_name", "1.0.11") },
            { version(it).addProperty("apk_version_name", "1.1.0") }
        )) {
            serveCatalog(edit)
            splashThatStays()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            val message = dialog.findViewById<TextView>(android.R.id.message).text.toString()
            assertEquals(dialog.context.getString(R.string.update_text_content), message)
        }
    }

    @Test
    fun maintenanceMissingEntryAndServerProblemsStayWithToast() {
        // Four failure cases: maintenance mode on, the entry naming another package, every route a
        // 404 under missing/, and no server at all; each must end in the same toast.
        val cases = listOf<() -> Unit>(
            { serveCatalog { version(it).addProperty("apk_maintenance_mode", true) } },
            { serveCatalog { version(it).addProperty("apk_package", "other.app") } },
            { System.setProperty("cine.api.url", server.baseUrl + "missing/") },
            { server.stop() }
        )
        for (case in cases) {
            // Cleared first, so the wait doesn't pick up the toast left by the previous case.
            ShadowToast.reset()
            case()
            splashThatStays()
            assertEquals("Server problem try again later.", ShadowToast.getTextOfLatestToast())
        }
    }
}
