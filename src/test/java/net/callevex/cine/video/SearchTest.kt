/*
 * Exercises the three searches, from the movies tab, the series tab and home, each of which opens
 * its own search fragment. ApiServer matches the trimmed query as a case-insensitive substring of
 * each title. So orchard finds The Glass Orchard among the movies and Orchard Street Kitchen among
 * the series. search_general lists matching movies before matching series.
 */
package net.callevex.cine.video

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import net.callevex.cine.video.ui.fragments.FavoriteFragment
import net.callevex.cine.video.ui.fragments.HomeFragment
import net.callevex.cine.video.ui.fragments.MoviesFragment
import net.callevex.cine.video.ui.fragments.SearchGeneralFragment
import net.callevex.cine.video.ui.fragments.SearchMoviesFragment
import net.callevex.cine.video.ui.fragments.SearchSeriesFragment
import net.callevex.cine.video.ui.fragments.SeriesFragment
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchTest : AppTest() {

    @Test
    fun searchOnMoviesAndSeriesScreens() {
        val activity = launchMain()
        tab(activity, R.id.nav_movies)
        shown<MoviesFragment>(activity)
        search(activity, "orchard")
        val movies = shown<SearchMoviesFragment>(activity).requireView()
        assertEquals(listOf("The Glass Orchard"), titles(movies.findViewById(R.id.recycler_view)))

        tab(activity, R.id.nav_series)
        shown<SeriesFragment>(activity)
        search(activity, "orchard")
        val series = shown<SearchSeriesFragment>(activity).requireView()
        assertEquals(listOf("Orchard Street Kitchen"), titles(series.findViewById(R.id.recycler_view)))
    }

    @Test
    fun searchesLeftBeforeTheyFailKeepTheAppRunning() {
        val activity = launchMain()
        shown<HomeFragment>(activity)
        // Each search is started and its tab left while the server is silent; the app must still
        // land on home afterwards.
        withSilentServer {
            search(activity, "harbor")
            shown<SearchGeneralFragment>(activity)
            tab(activity, R.id.nav_movies)
            shown<MoviesFragment>(activity)
            search(activity, "orchard")
            shown<SearchMoviesFragment>(activity)
            tab(activity, R.id.nav_series)
            shown<SeriesFragment>(activity)
            search(activity, "orchard")
            shown<SearchSeriesFragment>(activity)
            tab(activity, R.id.nav_home)
        }
        shown<HomeFragment>(activity)
    }

    @Test
    fun favouriteTappedJustBeforeLeavingASearchIsSaved() {
        val activity = launchMain()
        tab(activity, R.id.nav_series)
        shown<SeriesFragment>(activity)
        search(activity, "orchard")
        val list = shown<SearchSeriesFragment>(activity).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        titles(list)
        // The favourite box is tapped right before the search is left, and the favourites tab must
        // still list the series afterwards.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.cb_favorite).performClick()
        tab(activity, R.id.nav_home)
        idleFor(1000)
        tab(activity, R.id.nav_favorites)
        val favorites = shown<FavoriteFragment>(activity).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Orchard Street Kitchen"), titles(favorites))
    }

    @Test
    fun generalSearchListsMoviesAndSeries() {
        val activity = launchMain()
        shown<HomeFragment>(activity)
        search(activity, "harbor")
        val view = shown<SearchGeneralFragment>(activity).requireView()
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        // The movie comes first because search_general pages movies + series in that order.
        assertEquals(listOf("The Silent Harbor", "Harborlight"), titles(list, 2))
        // The action bar title shows the query as typed.
        assertEquals("harbor", activity.supportActionBar?.title)
    }
}
