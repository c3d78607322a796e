/*
 * Checks the paged movie and series lists: the first page, the next page on scroll, the empty and
 * error states, a pull to refresh and a failed next page. ApiServer answers each page with at most
 * 10 rows, with page n starting at item (n-1)*10. A page past the end is an empty array, and an
 * unknown route gets a 404. The asserted counts and messages rest on these rules.
 */
package net.callevex.cine.video

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonArray
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.ui.fragments.HomeFragment
import net.callevex.cine.video.ui.fragments.MoviesFragment
import net.callevex.cine.video.ui.fragments.SeriesFragment
import net.callevex.cine.video.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Test

class ListsTest : AppTest() {

    private fun moviesScreen(): Pair<MainActivity, View> {
        val activity = launchMain()
        tab(activity, R.id.nav_movies)
        return activity to shown<MoviesFragment>(activity).requireView()
    }

    private fun errorText(view: View): String {
        // The same TextView shows both no_data and error_data, so it is read only once its layout
        // becomes visible.
        waitFor { view.findViewById<View>(R.id.ly_error_data).visibility == View.VISIBLE }
        return view.findViewById<TextView>(R.id.tv_error_data).text.toString()
    }

    @Test
    fun moviesListAndNextPageOnScroll() {
        val list = moviesScreen().second.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals("The Silent Harbor", titles(list, 10).first())
        scrollToEnd(list)
        // Index 18 is the ninth row of page 2, which covers catalog movies 10 to 19.
        assertEquals("Granite Heart of Ostry", titles(list, 20)[18])
    }

    @Test
    fun seriesListAndNextPageOnScroll() {
        val activity = launchMain()
        tab(activity, R.id.nav_series)
        val list = shown<SeriesFragment>(activity).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(10, titles(list, 10).size)
        scrollToEnd(list)
        // Page 2 starts at the 11th series, so the 12th row comes from the second request.
        assertEquals("The Lamplighter Years", titles(list, 12).last())
    }

    @Test
    fun emptyFirstPageShowsNoDataUntilARefreshBringsRows() {
        // Replaces the movies array with an empty one, so page 1 is empty and no_data shows.
        serveCatalog { it.add("movies", JsonArray()) }
        val view = moviesScreen().second
        assertEquals(view.context.getString(R.string.no_data), errorText(view))

        // Serves the unedited catalog again, so the refresh gets a full first page.
        serveCatalog { }
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        // SwipeRefreshLayout has no public getter for its listener, so the field is read by
        // reflection and called the way a swipe would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.adapter!!.itemCount > 0 }
        assertVisible(true, list)
        assertEquals("The Silent Harbor", titles(list).first())
    }

    @Test
    fun leavingListsBeforeTheirPagesFailKeepsTheAppRunning() {
        val activity = launchMain()
        shown<HomeFragment>(activity)
        withSilentServer {
            for (id in listOf(R.id.nav_movies, R.id.nav_series, R.id.nav_home)) {
                tab(activity, id)
                waitFor { true }
            }
        }
        shown<HomeFragment>(activity)
    }

    @Test
    fun serverErrorShowsErrorView() {
        // With this base, each route becomes missing/<route>, which ApiServer.route doesn't know,
        // so every reply is a 404.
        System.setProperty("cine.api.url", server.baseUrl + "missing/")
        val view = moviesScreen().second
        assertEquals(view.context.getString(R.string.error_data), errorText(view))
    }

    @Test
    fun failedNextPageRollsBackAndKeepsRows() {
        val view = moviesScreen().second
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        titles(list, 10)
        // The server is stopped after the first page, so the page 2 request fails.
        server.stop()
        scrollToEnd(list)
        waitFor { view.findViewById<View>(R.id.item_progress_bar).visibility == View.VISIBLE }
        // After the failure the page counter drops back to 1, the 10 rows stay, and the error
        // layout stays hidden over them.
        waitFor { Constants.moviesPageCount == 1 }
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals(View.GONE, view.findViewById<View>(R.id.ly_error_data).visibility)
    }
}
