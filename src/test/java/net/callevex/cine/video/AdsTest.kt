/*
 * Follows the interstitial counter through three tab changes after the splash: it starts at 1 with
 * a restart value of 4, reads 3 after the movies and series tabs, and reads 0 after favourites.
 */
package net.callevex.cine.video

import net.callevex.cine.video.ui.fragments.FavoriteFragment
import net.callevex.cine.video.ui.fragments.MoviesFragment
import net.callevex.cine.video.ui.fragments.SeriesFragment
import net.callevex.cine.video.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Test

class AdsTest : AppTest() {

    @Test
    fun interstitialCounterRestartsAtTheConfiguredCount() {
        // Launched through the splash so that the remote config's values are in place.
        val activity = launchFromSplash()
        waitFor { Constants.ADS_COUNT == 1 }
        assertEquals(4, Constants.ADS_COUNT_SHOW)
        tab(activity, R.id.nav_movies)
        shown<MoviesFragment>(activity)
        tab(activity, R.id.nav_series)
        shown<SeriesFragment>(activity)
        assertEquals(3, Constants.ADS_COUNT)
        tab(activity, R.id.nav_favorites)
        shown<FavoriteFragment>(activity)
        assertEquals(0, Constants.ADS_COUNT)
    }
}
