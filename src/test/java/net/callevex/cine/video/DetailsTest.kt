/*
 * Runs the details screen and the favourites flow against the served catalog: first the first
 * movie's fields as shown, then saving the second movie as a favourite, checking that it survives
 * a rebuilt activity, opening it from the favourites tab and deleting it there until the empty
 * message shows.
 */
package net.callevex.cine.video

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.ui.fragments.ContentFragment
import net.callevex.cine.video.ui.fragments.FavoriteFragment
import net.callevex.cine.video.ui.fragments.MoviesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class DetailsTest : AppTest() {

    /**
     * Switches to the movies tab and returns its list once MoviesFragment is in the container.
     */
    private fun moviesList(activity: MainActivity): RecyclerView {
        tab(activity, R.id.nav_movies)
        return shown<MoviesFragment>(activity).requireView().findViewById(R.id.recycler_view)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun detailsOfAnItem() {
        // Started without the splash, so no remote config is loaded for this test.
        val activity = launchMain()
        clickItem(moviesList(activity), 0)
        val view = shown<ContentFragment>(activity).requireView()
        assertEquals("The Silent Harbor", text(view, R.id.tv_title))
        assertEquals("Mara Lindqvist", text(view, R.id.tv_director_name))
        assertEquals("Drama, Thriller", text(view, R.id.tv_genre_name))
        assertEquals("7/10", text(view, R.id.num_rating))
        assertEquals("The Silent Harbor", activity.supportActionBar?.title)
    }

    @Test
    fun favouriteToggledListedOpenedAndDeleted() {
        // Built directly rather than through launch so that recreate can be called; this
        // controller is not on the list that stopServer tears down.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        clickItem(moviesList(controller.get()), 1, R.id.cb_favorite)
        waitFor { ShadowToast.getTextOfLatestToast() == controller.get().getString(R.string.save_favorite) }

        // The favourite survives the screen being rebuilt.
        val activity = controller.recreate().get()
        tab(activity, R.id.nav_favorites)
        val favorites = shown<FavoriteFragment>(activity).requireView()
        val list = favorites.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Copper Lantern Road"), titles(list))

        clickItem(list, 0)
        val details = shown<ContentFragment>(activity).requireView()
        // Waited for, since the checkbox is set only once the database lookup finishes off the
        // main thread.
        assertTrue(waitFor { details.findViewById<MaterialCheckBox>(R.id.cb_favorite).isChecked })
        activity.onBackPressedDispatcher.onBackPressed()

        val again = shown<FavoriteFragment>(activity).requireView()
        clickItem(again.findViewById(R.id.recycler_view), 0, R.id.cb_favorite)
        waitFor { again.findViewById<View>(R.id.ly_error_data).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.no_favorites), text(again, R.id.tv_error_data))
    }
}
