/*
 * Shows search results for a query string passed in the fragment arguments under "arg_movie",
 * loading them page by page from SearchProvider into a Flexbox-laid-out list. moviesList,
 * moviesPageCount, isLoading and pageCall are shared between the scroll listener, the
 * pull-to-refresh handler and the Retrofit callbacks. Scrolling to the bottom requests the next
 * page, and refreshing cancels any pending call and restarts from page 1. Tapping a movie opens
 * ContentFragment, and the favorite action toggles the movie in the app database through movieDao.
 * setupActionBar must run before everything else in onViewCreated because it assigns mActivity,
 * which later steps dereference.
 */
package net.callevex.cine.video.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.ironsource.mediationsdk.IronSource

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.callevex.cine.video.MovieApplication
import net.callevex.cine.video.R
import net.callevex.cine.video.adapters.GeneralMoviesAdapter
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.databinding.FragmentSearchGeneralBinding
import net.callevex.cine.video.interfaces.OnClickListenerMovie
import net.callevex.cine.video.models.Movie
import net.callevex.cine.video.models.SearchGeneral
import net.callevex.cine.video.network.providers.SearchProvider
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.ConverterModels
import net.callevex.cine.video.utils.Helpers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchGeneralFragment : Fragment(), OnClickListenerMovie {

    private var mActivity: MainActivity? = null
    private lateinit var binding: FragmentSearchGeneralBinding
    private lateinit var mAdapter: GeneralMoviesAdapter
    private var mGridLayout: GridLayoutManager? = null
    /**
     * Set true before each request and cleared in the callbacks, so the scroll listener does not
     * start a second page while one is still in flight.
     */
    private var isLoading: Boolean = false
    /**
     * Holds the most recent request so clearRecyclerView can cancel it.
     */
    private var pageCall: Call<SearchGeneral>? = null
    /**
     * Page being requested, starting at 1. It is incremented before a scroll-triggered request and
     * decremented on failure so the next scroll retries the same page. For example, if page 3
     * fails, the count goes back to 2, and the next scroll asks for 3 again.
     */
    private var moviesPageCount = 1
    /**
     * The adapter holds this same list instance, so callbacks add to it and then notify the
     * adapter instead of passing a new list.
     */
    var moviesList: MutableList<Movie> = ArrayList()
    private var searchQuery: String? = null
    private var isFavorite: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSearchGeneralBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Falls back to an empty string when arguments are absent, so searchQuery is non-null for
        // the later searchQuery!! calls.
        searchQuery = arguments?.getString("arg_movie", "") ?: ""
        Log.d("Search", "DATA: " + searchQuery)
        setupActionBar()
        // Each view creation with both flags set to "1" bumps the shared counter. The interstitial
        // shows only when the counter reaches ADS_COUNT_SHOW, and then the counter resets. For
        // example, with ADS_COUNT_SHOW of 3, every third opening shows an ad.
        if (Constants.adsConfig?.adsEnable == "1" && Constants.adsConfig?.ironsourceEnable == "1") {
            Constants.ADS_COUNT++
            if (Constants.ADS_COUNT == Constants.ADS_COUNT_SHOW) {
                IronSourceAds.showIronSourceInterstitial(mActivity!!)
                Constants.ADS_COUNT = 0
            }
        }
        setupRecyclerView()
        initComponent()
    }

    private fun setupActionBar() {
        // The safe cast yields null when the host is not MainActivity, and the ?. calls below are
        // then skipped.
        mActivity = activity as? MainActivity
        setHasOptionsMenu(true)
        mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mActivity?.supportActionBar?.title = "$searchQuery"
    }

    private fun setupRecyclerView() {
        mAdapter = GeneralMoviesAdapter(moviesList, this)
        // ROW with SPACE_BETWEEN wraps items into rows and spreads each row across the full width.
        val layoutManager = FlexboxLayoutManager(context)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.SPACE_BETWEEN
        binding.recyclerView.apply {
            setHasFixedSize(true)
            setLayoutManager(layoutManager)
            adapter = mAdapter
        }

        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // canScrollVertically(1) is false once the list cannot scroll further down, meaning
            // the end is reached. The network check keeps the page counter from advancing while
            // offline.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (Helpers.isNetworkAvailable(mActivity!!)) {
                    if (!recyclerView.canScrollVertically(1)) {
                        if (!isLoading) {
                            moviesPageCount++
                            getSearchQuery(searchQuery!!, moviesPageCount)
                        }
                    }
                }
            }
        })

        // moviesList is a field, so it survives view recreation. The first page is fetched only
        // when nothing has been loaded yet, which avoids reloading the same results when returning
        // to this fragment.
        if (mAdapter.itemCount <= 0) getSearchQuery(searchQuery!!, moviesPageCount)
    }

    private fun initComponent() {
        // Refresh empties the list and resets the counter to 1 before fetching, so results start
        // over from the first page.
        binding.swipeLayout.setOnRefreshListener {
            clearRecyclerView()
            getSearchQuery(searchQuery!!, moviesPageCount)
        }
    }

    private fun clearRecyclerView() {
        // Cancels a page still loading, so it adds nothing to the refreshed list.
        pageCall?.cancel()
        moviesPageCount = 1
        moviesList.clear()
        binding.recyclerView.removeAllViews()
        mAdapter.notifyDataSetChanged()
    }

    private fun getSearchQuery(query: String, pageCount: Int) {
        Log.d("searchQuery", "Query: $query")
        Log.d("searchQuery", "Movies General Page => $pageCount")
        // Page 1 shows the full shimmer placeholder, while later pages show only the small
        // progress bar and keep the loaded items visible.
        if (pageCount == 1) {
            binding.shimmerMovies.visibility = View.VISIBLE
            binding.itemProgressBar.visibility = View.GONE
            binding.lyErrorData.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        } else {
            binding.itemProgressBar.visibility = View.VISIBLE
            binding.shimmerMovies.visibility = View.GONE
            binding.lyErrorData.visibility = View.GONE
        }

        isLoading = true
        // SearchProvider needs the activity, so no request is made while mActivity is null.
        mActivity?.let { activity ->
            pageCall = SearchProvider(activity).getSearchGeneralData(query, pageCount)
            pageCall?.enqueue(object : Callback<SearchGeneral> {
                override fun onResponse(call: Call<SearchGeneral>, response: Response<SearchGeneral>) {
                    if (response.isSuccessful) {
                        isLoading = false
                        binding.shimmerMovies.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                        // A successful response with a null body or null movies hides the loaders
                        // and adds nothing.
                        val general = response.body()?.movies
                        if (general != null) {
                            moviesList.addAll(general)
                            mAdapter.notifyDataSetChanged()
                            // The "no data" panel appears only when the first page comes back
                            // empty. An empty later page just adds nothing.
                            if (moviesList.isEmpty() && pageCount == 1) {
                                binding.tvErrorData.setText(R.string.no_data)
                                binding.recyclerView.visibility = View.GONE
                                binding.shimmerMovies.visibility = View.GONE
                                binding.lyErrorData.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // A non-successful HTTP status rolls the page back so the same page is
                        // requested again on the next scroll.
                        if (moviesPageCount > 1) moviesPageCount -= 1
                        isLoading = false
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerMovies.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<SearchGeneral>, t: Throwable) {
                    // A call cancelled by clearRecyclerView is ignored, so it neither rolls back
                    // the freshly reset counter nor shows an error over the new load.
                    if (call.isCanceled) return
                    Log.d("API", "Se produce un error ${t.message}")
                    if (moviesPageCount > 1) moviesPageCount -= 1
                    isLoading = false
                    // If earlier pages are already shown, a failed later page keeps them visible
                    // and only hides the progress bar.
                    if (moviesList.isEmpty()) {
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerMovies.visibility = View.GONE
                    }
                    binding.itemProgressBar.visibility = View.GONE
                }
            })
        }

        // Runs right after enqueue, before any response arrives. The swipe spinner stops at once,
        // and the shimmer or progress bar then shows the loading state.
        if (binding.swipeLayout.isRefreshing) {
            binding.itemProgressBar.visibility = View.GONE
            binding.swipeLayout.isRefreshing = false
        }
    }

    /**Implementamos la interface**/
    override fun onClickMovie(movie: Movie) {
        // The movie is passed as a Serializable under "arg_movie" for ContentFragment to read.
        val bundle = Bundle()
        bundle.putSerializable("arg_movie", movie)
        mActivity?.launchMovieFragment(bundle, ContentFragment())
    }

    override fun onClickFavoriteMovie(movie: Movie) {
        saveFavorite(movie)
    }

    private fun saveFavorite(movie: Movie) {
        // The favorite state is toggled: a lookup by idMovie decides between delete and insert.
        // Database work runs on IO and toasts run on Main. The scope is not tied to the fragment
        // lifecycle, so isAdded is checked before getString, which needs an attached fragment.
        CoroutineScope(Dispatchers.Main).launch {
            isFavorite = withContext(Dispatchers.IO) {
                MovieApplication.database.movieDao().getFavoriteMovieById(movie.idMovie)
            }
            if (isFavorite) {
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().deleteFavoriteMovieById(movie.idMovie)
                }
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.remove_favorite))
            } else {
                val movieEntity = ConverterModels.movieToEntity(movie)
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().addFavoriteMovie(movieEntity)
                }
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.save_favorite))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing the menu removes the activity's items while this fragment is shown, leaving
        // only the Up arrow.
        menu.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up arrow behaves the same as the back button.
            android.R.id.home -> {
                mActivity?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Restores the activity's chrome on leaving. The Up arrow stays only if back stack entries
     * remain, and the bottom menu is shown again. Any exception, including a null mActivity, is
     * logged so super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            val activity = mActivity!!
            if (activity.supportFragmentManager.backStackEntryCount > 0) {
                mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            } else {
                mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
            mActivity?.showMenuBottom(true)
            setHasOptionsMenu(false)
        } catch (e: Exception) {
            Log.d("onDestroy", e.toString())
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Forwards lifecycle events to IronSource. The matching onPause call is below.
        IronSource.onResume(mActivity!!)
    }

    override fun onPause() {
        super.onPause()
        IronSource.onPause(mActivity!!)
    }
}
