/*
 * Shows paged movie search results for a query passed in the arguments, in a flexbox grid backed
 * by the fragment's own moviesList. onViewCreated reads the query, sets up the action bar, may
 * show an interstitial ad, builds the list and wires swipe-to-refresh. Three paths fetch pages
 * through getSearchQuery: the first load, reaching the bottom of the list, and a refresh that
 * resets to page 1. All three paths and the Retrofit callbacks share isLoading, moviesPageCount
 * and pageCall. Tapping a movie opens ContentFragment, and the favorite action adds the movie to
 * the local database or removes it.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.callevex.cine.video.MovieApplication
import net.callevex.cine.video.R
import net.callevex.cine.video.adapters.MoviesAdapter
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.databinding.FragmentSearchMoviesBinding
import net.callevex.cine.video.interfaces.OnClickListenerMovie
import net.callevex.cine.video.models.Movie
import net.callevex.cine.video.models.Search
import net.callevex.cine.video.network.providers.SearchProvider
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.ConverterModels
import net.callevex.cine.video.utils.Helpers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchMoviesFragment : Fragment(), OnClickListenerMovie {

    private var mActivity: MainActivity? = null
    private lateinit var mGridLayout: GridLayoutManager
    /**
     * Set true when a request starts and false when a response or an uncancelled failure arrives;
     * while true, scrolling to the bottom starts no new request.
     */
    private var isLoading = false
    /**
     * Holds the latest request so that a refresh can cancel it.
     */
    private var pageCall: Call<Search>? = null
    private lateinit var binding: FragmentSearchMoviesBinding
    private lateinit var mAdapter: MoviesAdapter
    private var searchQuery: String? = null
    var moviesList: MutableList<Movie> = mutableListOf()
    private var isFavorite: Boolean = false
    /**
     * Page last requested. It is raised before a scroll load and lowered again when that load
     * fails, so the same page is asked for on the next try.
     */
    private var moviesPageCount: Int = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSearchMoviesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument becomes an empty string, so the later searchQuery!! calls do not
        // throw.
        searchQuery = arguments?.getString("arg_movie", "") ?: ""
        Log.d("Search", "DATA: $searchQuery")
        // Must run before the ad block and setupRecyclerView, because it assigns mActivity, which
        // those parts dereference with !!.
        setupActionBar()
        // Both ad flags must equal "1". ADS_COUNT is shared across screens, so if ADS_COUNT_SHOW
        // is 3, every third opening shows the interstitial and the count restarts at 0.
        if (Constants.adsConfig?.adsEnable.equals("1") &&
            Constants.adsConfig?.ironsourceEnable.equals("1")
        ) {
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
        mActivity = activity as? MainActivity
        setHasOptionsMenu(true)
        mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mActivity?.supportActionBar?.title = searchQuery
    }

    private fun setupRecyclerView() {
        // The adapter gets moviesList itself, so later addAll and clear calls on the list,
        // followed by notifyDataSetChanged, change what is displayed.
        mAdapter = MoviesAdapter(moviesList, this)
        val flexboxLayoutManager = FlexboxLayoutManager(context)
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        flexboxLayoutManager.justifyContent = JustifyContent.SPACE_BETWEEN
        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = flexboxLayoutManager
            adapter = mAdapter
        }
        binding.recyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (Helpers.isNetworkAvailable(mActivity!!)) {
                    // canScrollVertically(1) returns false once the list cannot scroll further
                    // down, meaning the last row is visible.
                    if (!recyclerView.canScrollVertically(1)) {
                        if (!isLoading) {
                            moviesPageCount++
                            getSearchQuery(searchQuery!!, moviesPageCount)
                        }
                    }
                }
            }
        })
        // The first page is fetched only when the list is empty. moviesList lives on the fragment,
        // so a recreated view that still has results reuses them without a new request.
        if (mAdapter.itemCount <= 0) getSearchQuery(searchQuery!!, moviesPageCount)
    }

    private fun initComponent() {
        binding.swipeLayout.setOnRefreshListener {
            clearRecyclerView()
            // clearRecyclerView has just set moviesPageCount to 1, so this requests the first page
            // again.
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
        Log.d("searchQuery", "Query: " + query)
        Log.d("searchQuery", "Movies Page => $pageCount")
        // The first page shows the shimmer placeholder in place of the list. Later pages keep the
        // list visible and show the small progress bar below it.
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
        mActivity?.let { currentActivity ->
            val searchProvider = SearchProvider(currentActivity)
            // Asks the provider for results of the "movie" type only, at the given page.
            val searchCall = searchProvider.getSearchData(query, "movie", pageCount)
            pageCall = searchCall
            searchCall?.enqueue(object : Callback<Search> {
                override fun onResponse(call: Call<Search>, response: Response<Search>) {
                    if (response.isSuccessful) {
                        isLoading = false
                        binding.shimmerMovies.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                        // A null body or a null movies field leaves the list unchanged, with the
                        // loaders hidden.
                        response.body()?.movies?.let { movies ->
                            moviesList.addAll(movies)
                            mAdapter.notifyDataSetChanged()
                            // The empty message appears only when the first page returns nothing.
                            // An empty later page leaves the results already shown untouched.
                            if (moviesList.isEmpty() && pageCount == 1) {
                                binding.tvErrorData.setText(R.string.no_data)
                                binding.recyclerView.visibility = View.GONE
                                binding.shimmerMovies.visibility = View.GONE
                                binding.lyErrorData.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // For an unsuccessful status, the shared counter is stepped back. For
                        // example, if page 3 fails, the counter returns to 2 and the next bottom
                        // scroll asks for page 3 again. The error panel is shown even over
                        // existing results.
                        if (moviesPageCount > 1) moviesPageCount--
                        isLoading = false
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerMovies.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<Search>, t: Throwable) {
                    // A call cancelled by a refresh is ignored here, so it neither lowers the
                    // counter that was reset to 1 nor shows an error.
                    if (call.isCanceled) return
                    Log.d("API", "Se produce un error " + t.message)
                    if (moviesPageCount > 1) moviesPageCount--
                    isLoading = false
                    // The error panel appears only when nothing has loaded. Otherwise the results
                    // already shown stay visible and only the bottom progress bar is hidden.
                    if (moviesList.isEmpty()) {
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerMovies.visibility = View.GONE
                    }
                    binding.itemProgressBar.visibility = View.GONE
                }
            })
        }
        // This runs right after the request is queued, not when it finishes, so the refresh
        // spinner stops as soon as the request is sent.
        if (binding.swipeLayout.isRefreshing) {
            binding.itemProgressBar.visibility = View.GONE
            binding.swipeLayout.isRefreshing = false
        }
    }

    override fun onClickMovie(movie: Movie) {
        val args = Bundle()
        args.putSerializable("arg_movie", movie)
        mActivity?.launchMovieFragment(args, ContentFragment())
    }

    override fun onClickFavoriteMovie(movie: Movie) {
        saveFavorite(movie)
    }

    private fun saveFavorite(movie: Movie) {
        // This scope is not tied to the fragment's lifecycle. Because of that, isAdded is checked
        // after each database step and before getString, which needs an attached fragment.
        CoroutineScope(Dispatchers.Main).launch {
            // The lookup result decides the toggle: a stored favorite is deleted, and a movie that
            // is not stored is converted to an entity and added.
            isFavorite = withContext(Dispatchers.IO) {
                MovieApplication.database.movieDao().getFavoriteMovieById(movie.idMovie)
            }
            if (isFavorite) {
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().deleteFavoriteMovieById(movie.idMovie)
                }
                if (!isAdded) return@launch
                Helpers.showToast(
                    context,
                    getString(R.string.remove_favorite)
                )
            } else {
                val favoriteMovie = ConverterModels.movieToEntity(movie)
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().addFavoriteMovie(favoriteMovie)
                }
                if (!isAdded) return@launch
                Helpers.showToast(
                    context,
                    getString(R.string.save_favorite)
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes any menu items already in the menu, so this screen's action bar shows only the
        // up button.
        menu.clear()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                mActivity?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        try {
            // Shows the up button only while back stack entries remain and shows the bottom menu
            // again. A null mActivity makes the !! throw, and that exception is caught and logged
            // below.
            if (mActivity?.supportFragmentManager!!.backStackEntryCount > 0) {
                mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            } else {
                mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
            mActivity?.showMenuBottom(true)
            setHasOptionsMenu(false)
        } catch (ex: java.lang.Exception) {
            Log.d("onDestroy", ex.toString())
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Passes the fragment's resume and pause events to IronSource, using the host activity.
        IronSource.onResume(mActivity!!)
    }

    override fun onPause() {
        super.onPause()
        IronSource.onPause(mActivity!!)
    }

}
