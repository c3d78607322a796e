/*
 * Follows the play path from a general search through the details screen, the server or season
 * selector and the episode and video lists to the external player intent. It also covers the
 * toasts and the store redirect on the failure paths. The helpers chain: details searches and
 * opens the first hit, playButton waits for play to show, and play launches from the splash and
 * taps it. The catalog's stream paths are relative, and ApiServer puts its origin in front of
 * them, which the player check relies on.
 */
package net.callevex.cine.video

import android.content.Intent
import android.view.View
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.ui.fragments.ContentFragment
import net.callevex.cine.video.ui.fragments.EpisodeFragment
import net.callevex.cine.video.ui.fragments.SearchGeneralFragment
import net.callevex.cine.video.ui.fragments.SelectorFragment
import net.callevex.cine.video.ui.fragments.VideoFragment
import net.callevex.cine.video.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PlayTest : AppTest() {

    /** Finds [title] with the general search and opens its details. */
    private fun details(activity: MainActivity, title: String): View {
        search(activity, title)
        clickItem(shown<SearchGeneralFragment>(activity).requireView().findViewById(R.id.recycler_view), 0)
        return shown<ContentFragment>(activity).requireView()
    }

    /** Opens the details of [title] and gives their play button once it shows. */
    private fun playButton(activity: MainActivity, title: String): View {
        val play = details(activity, title).findViewById<View>(R.id.linear_play)
        waitFor { play.visibility == View.VISIBLE }
        return play
    }

    /** Opens the details of [title] and taps play. */
    private fun play(title: String): MainActivity {
        val activity = launchFromSplash()
        playButton(activity, title).performClick()
        return activity
    }

    /**
     * The recycler of the fragment that current returns; the selector, episode and video screens
     * each show their list in this id.
     */
    private fun list(activity: MainActivity) =
        current(activity).requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)

    @Test
    fun playPathHandsTheVideoToThePlayer() {
        val activity = play("silent harbor")
        shown<SelectorFragment>(activity)
        assertEquals(listOf("Server 1", "Server 2"), titles(list(activity), 2))
        clickItem(list(activity), 0, R.id.card)
        shown<VideoFragment>(activity)
        clickItem(list(activity), 0, R.id.card)
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, player.action)
        assertEquals(Constants.PACKAGE_PLAYER, player.`package`)
        assertTrue(player.dataString!!.startsWith(server.baseUrl.substringBefore("rest-api/")))
    }

    @Test
    fun detailsLeftBeforeTheyFailKeepTheAppRunning() {
        val activity = launchFromSplash()
        val play = playButton(activity, "silent harbor")
        withSilentServer {
            // Play is tapped and the screen is left at once while the server is silent; the search
            // screen must still be shown afterwards.
            play.performClick()
            activity.onBackPressedDispatcher.onBackPressed()
        }
        shown<SearchGeneralFragment>(activity)
    }

    @Test
    fun seriesPlayThroughSeasonAndEpisode() {
        val activity = play("harborlight")
        shown<SelectorFragment>(activity)
        assertEquals(listOf("Season 1", "Season 2"), titles(list(activity), 2))
        // Position 1 is Season 2.
        clickItem(list(activity), 1, R.id.card)
        shown<EpisodeFragment>(activity)
        clickItem(list(activity), 0, R.id.card)
        shown<VideoFragment>(activity)
        clickItem(list(activity), 0, R.id.card)
        assertEquals(Constants.PACKAGE_PLAYER, shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun emptySeasonAndSourceWithoutStreamsShowToasts() {
        // Each play launches a fresh activity from the splash. The test expects the first season
        // of this series to bring a no_episodes toast instead of an episode list.
        val series = play("lamplighter")
        shown<SelectorFragment>(series)
        clickItem(list(series), 0, R.id.card)
        assertEquals(series.getString(R.string.no_episodes), ShadowToast.getTextOfLatestToast())

        val movie = play("moonrail")
        shown<SelectorFragment>(movie)
        clickItem(list(movie), 0, R.id.card)
        assertEquals(movie.getString(R.string.no_movies), ShadowToast.getTextOfLatestToast())
        // After the no_movies toast, the selector stays the current fragment.
        assertTrue(current(movie) is SelectorFragment)
    }

    @Test
    fun playWithoutThePlayerAsksToInstallIt() {
        // Without the player package, play leads to a store page whose data ends with
        // id=<package>, and the details screen stays current.
        uninstall(Constants.PACKAGE_PLAYER)
        val activity = play("silent harbor")
        val store = waitFor { shadowOf(activity).nextStartedActivity }
        assertTrue(store.dataString!!.endsWith("id=" + Constants.PACKAGE_PLAYER))
        assertTrue(current(activity) is ContentFragment)
    }

    @Test
    fun licenceCheckKeepsPlayHiddenWithoutMessagingApps() {
        uninstall("com.whatsapp")
        val activity = launchFromSplash()
        val details = details(activity, "silent harbor")
        // Waiting for the loaded title makes sure GONE is checked after the details arrived, not
        // before the screen was filled.
        waitFor { details.findViewById<android.widget.TextView>(R.id.tv_title).text == "The Silent Harbor" }
        assertEquals(View.GONE, details.findViewById<View>(R.id.linear_play).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
