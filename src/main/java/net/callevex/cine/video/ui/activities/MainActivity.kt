/*
 * Swaps fragments in one container: a bottom-navigation tab empties the back stack and replaces
 * the container, while launchMovieFragment pushes a screen above it and hides the navigation bar
 * until that screen shows it again. Search submissions go through the same push, and store pages
 * and menu links leave through an ACTION_VIEW intent. showMenuBottom and the tab listener read
 * binding, so they work only once onCreate has set it.
 */
package net.callevex.cine.video.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import net.callevex.cine.video.R
import net.callevex.cine.video.databinding.ActivityMainBinding
import net.callevex.cine.video.ui.fragments.FavoriteFragment
import net.callevex.cine.video.ui.fragments.HomeFragment
import net.callevex.cine.video.ui.fragments.MoviesFragment
import net.callevex.cine.video.ui.fragments.SearchGeneralFragment
import net.callevex.cine.video.ui.fragments.SeriesFragment
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.Helpers

/**
 * Hosts the screens: four tabs on the bottom navigation, and the screens they open on the back
 * stack above them.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Returning true marks the tapped item as selected; any id other than the three listed,
        // home's included, shows HomeFragment.
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            showTab(
                when (item.itemId) {
                    R.id.nav_movies -> MoviesFragment()
                    R.id.nav_series -> SeriesFragment()
                    R.id.nav_favorites -> FavoriteFragment()
                    else -> HomeFragment()
                }
            )
            true
        }
        // On recreation the fragment manager restores the shown fragment and its stack by itself,
        // so adding Home here would replace what was restored.
        if (savedInstanceState == null) showTab(HomeFragment())
    }

    private fun showTab(fragment: Fragment) {
        // A tab starts a new stack: the screens opened from the previous tab are dropped.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    /**
     * Shows the fragment with these arguments above the current screen; Back returns to it.
     */
    fun launchMovieFragment(bundle: Bundle, fragment: Fragment) {
        // Arguments are set before the transaction is committed, so the fragment has them when its
        // views are created.
        fragment.arguments = bundle
        // Hidden here; the pushed screen has to show it again when it leaves, as VideoFragment
        // does in onDestroy.
        showMenuBottom(false)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Shows the bottom navigation when isVisible is true, hides it otherwise.
     */
    fun showMenuBottom(isVisible: Boolean) {
        binding.bottomNavigation.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The external player is missing: sends the user to its store page.
     */
    fun installPlayer() {
        openUrl("https://play.google.com/store/apps/details?id=${Constants.PACKAGE_PLAYER}")
    }

    fun showMoreApps() {
        openUrl(Constants.MORE_APPS)
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // The cast fails unless menu_main gives the search item an appcompat SearchView as its
        // action view.
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                val bundle = Bundle()
                // Each submission pushes a new search screen, so Back walks through the earlier
                // searches.
                bundle.putString("arg_movie", query)
                launchMovieFragment(bundle, SearchGeneralFragment())
                return true
            }

            // Returning false leaves typing to SearchView's default handling; nothing searches
            // until submit.
            override fun onQueryTextChange(newText: String): Boolean = false
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> Helpers.shareApp(this, getString(R.string.app_name))
            R.id.action_terms -> openUrl(Constants.URL_TERMS)
            R.id.action_dmca -> openUrl(Constants.URL_DMCA)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
