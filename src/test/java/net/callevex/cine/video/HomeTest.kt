/*
 * Drives the home screen and the screens its buttons and genre rows open, checking titles against
 * what ApiServer computes from the catalog. Each test launches the app, reads home through home(),
 * then clicks buttons or rows and reads the lists that result. Premiere lists hold the items
 * marked premiere. Latest lists are sorted by release and then id, newest first. A genre gets a
 * home row only if it has at least one movie, which fixes the positions and first titles asserted
 * here.
 */
package net.callevex.cine.video

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.ui.fragments.GenresMoviesFragment
import net.callevex.cine.video.ui.fragments.HomeFragment
import net.callevex.cine.video.ui.fragments.PremiereMoviesFragment
import net.callevex.cine.video.ui.fragments.PremiereSeriesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    /**
     * Returns the home view only once its master layout is visible, so rows are read after that
     * point. The tests call it again after each back press to reach home anew.
     */
    private fun home(activity: MainActivity): View {
        val view = shown<HomeFragment>(activity).requireView()
        waitFor { view.findViewById<View>(R.id.LayoutMaster).visibility == View.VISIBLE }
        return view
    }

    @Test
    fun homeShowsSectionsAndGenreRows() {
        val view = home(launchMain())
        val premiere = titles(view.findViewById(R.id.recycler_view_movie_premiere), 10)
        assertEquals("The Silent Harbor", premiere.first())
        // Latest lists are ordered by release string in descending order, with ties broken by
        // descending id.
        assertEquals("Echoes in Amber Street", titles(view.findViewById(R.id.recycler_view_last_movies)).first())
        assertEquals("The Cartographers", titles(view.findViewById(R.id.recycler_view_last_series)).first())
        val rows = view.findViewById<RecyclerView>(R.id.recycler_view_by_genre)
        // Row views exist only after layout, so the holder at position 0 can be null until this
        // wait ends.
        waitFor { rows.findViewHolderForAdapterPosition(0) }
        assertEquals("Genre: Action", rows.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.tv_genres_title).text.toString())
    }

    @Test
    fun genreRowOpensItsMovies() {
        val activity = launchMain()
        // Position 1 is the second genre that has movies, because genres without movies get no
        // home row; the test expects Drama.
        clickItem(home(activity).findViewById(R.id.recycler_view_by_genre), 1, R.id.btn_more_genres)
        val genre = shown<GenresMoviesFragment>(activity)
        assertTrue(activity.supportActionBar?.title.toString().endsWith("Drama"))
        val listed = titles(genre.requireView().findViewById(R.id.recycler_view), 10)
        // The genre route pages the genre's movies followed by its series; the last check expects
        // a title the test treats as outside Drama to be absent.
        assertTrue(listed.containsAll(listOf("The Silent Harbor", "Nine Winters North")))
        assertTrue("Copper Lantern Road" !in listed)
    }

    @Test
    fun premiereMoviesAndSeries() {
        val activity = launchMain()
        home(activity).findViewById<Button>(R.id.btn_more_movie_premiere).performClick()
        val movies = shown<PremiereMoviesFragment>(activity).requireView()
        // A premiere page holds at most 10 items, the server's page size.
        assertEquals(10, titles(movies.findViewById(R.id.recycler_view), 10).size)
        activity.onBackPressedDispatcher.onBackPressed()
        home(activity).findViewById<Button>(R.id.btn_more_series_premiere).performClick()
        val series = shown<PremiereSeriesFragment>(activity).requireView()
        // These are exactly the four premiere series, in catalog order, since the server's filter
        // keeps that order.
        assertEquals(listOf("Harborlight", "The Brass Quarter", "Northbound Static", "Signal Fires over Brannock"),
            titles(series.findViewById(R.id.recycler_view), 4))
    }

    @Test
    fun premiereAndGenreScreensLeftBeforeTheirPagesFail() {
        val activity = launchMain()
        home(activity)
        // Each screen is opened and left again inside withSilentServer; the home call after the
        // block checks that home still comes back.
        withSilentServer {
            for (button in listOf(R.id.btn_more_movie_premiere, R.id.btn_more_series_premiere)) {
                home(activity).findViewById<Button>(button).performClick()
                waitFor { true }
                activity.onBackPressedDispatcher.onBackPressed()
            }
            clickItem(home(activity).findViewById(R.id.recycler_view_by_genre), 1, R.id.btn_more_genres)
            activity.onBackPressedDispatcher.onBackPressed()
        }
        home(activity)
    }

    @Test
    fun sharePopupShowsEverySixthHomeWithTheConfigTexts() {
        val activity = launchFromSplash()
        // With the counter preset to 4, the first return to home below shows no popup and the
        // second one does.
        activity.getSharedPreferences("pop_up", Context.MODE_PRIVATE).edit().putInt("session_popup", 4).apply()
        tab(activity, R.id.nav_movies)
        tab(activity, R.id.nav_home)
        home(activity)
        // Comparing with != true passes both when there is no dialog at all and when the latest
        // dialog is hidden.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        tab(activity, R.id.nav_movies)
        tab(activity, R.id.nav_home)
        val popup = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals("Enjoying the app?", popup.findViewById<TextView>(R.id.title_text_share).text.toString())
        assertEquals("Share", popup.findViewById<TextView>(R.id.share_btn).text.toString())
        assertEquals("Not now", popup.findViewById<TextView>(R.id.cancel_btn).text.toString())
    }
}
