/*
 * Shows a paged grid of series, loading pages through SeriesProvider into Constants.seriesList and
 * tracking the page in Constants.seriesPageCount, both kept in Constants rather than in the
 * fragment. onViewCreated sets up the action bar, counts toward an interstitial ad and builds the
 * list, fetching page 1 only when the shared list is empty. Scrolling to the bottom fetches the
 * next page, and pull-to-refresh clears everything and restarts at page 1. Tapping an item opens
 * ContentFragment, the favorite button toggles a database row, and a submitted search opens
 * SearchSeriesFragment. isLoading stops page requests from overlapping, and pageCall holds the
 * latest request so that a refresh can cancel it.
 */
package net.callevex.cine.video.ui.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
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
import net.callevex.cine.video.adapters.SeriesAdapter
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.databinding.FragmentSeriesBinding
import net.callevex.cine.video.interfaces.OnClickListenerSerie
import net.callevex.cine.video.models.Movie
import net.callevex.cine.video.network.providers.SeriesProvider
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.ConverterModels
import net.callevex.cine.video.utils.Helpers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeriesFragment : Fragment(), OnClickListenerSerie {

    private lateinit var mAdapter: SeriesAdapter
    private lateinit var mGridLayout: GridLayoutManager
    private lateinit var binding: FragmentSeriesBinding
    private var mActivity: MainActivity? = null
    /**
     * Set to true when a page request starts and back to false when it gets a response or a
     * non-cancelled failure. The scroll listener checks it so that only one page loads at a time.
     */
    private var isLoading: Boolean = false
    /**
     * Holds the most recent page request and is replaced on each getSeriesData call.
     */
    private var pageCall: Call<List<Movie>>? = null
    /**
     * Comes from the "arg_back" argument. When true, the up arrow is shown here, and onDestroy
     * restores the up arrow and the bottom menu.
     */
    private var pressBack:Boolean = false
    private var isFavorite = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = FragmentSeriesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pressBack = arguments?.getBoolean("arg_back", false) ?: false
        setupActionBar()
        // setupActionBar has already set mActivity, which the interstitial call needs. The counter
        // rises on each view only when both flags equal "1". For example, with ADS_COUNT_SHOW at
        // 3, the third view shows the ad and resets the count to 0.
        if (Constants.adsConfig?.adsEnable == "1" && Constants.adsConfig?.ironsourceEnable == "1") {
            Constants.ADS_COUNT += 1
            if (Constants.ADS_COUNT == Constants.ADS_COUNT_SHOW) {
                IronSourceAds.showIronSourceInterstitial(mActivity!!)
                Constants.ADS_COUNT = 0
            }
        }
        // Must run before initComponent, because a refresh calls clearRecyclerView, which uses the
        // lateinit mAdapter.
        setupRecyclerView()
        initComponent()
    }

    private fun setupActionBar() {
        // This is null when the host is not a MainActivity. Safe calls then do nothing, but the
        // non-null assertions later in the class assume a MainActivity.
        mActivity = activity as? MainActivity
        setHasOptionsMenu(true)
        if (pressBack) {
            mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        mActivity?.supportActionBar?.title = getString(R.string.menu_bottom_tv_series)
    }

    private fun initComponent() {
        binding.swipeLayout.setOnRefreshListener {
            clearRecyclerView()
            // clearRecyclerView has just reset the page count, so this always reloads page 1.
            getSeriesData(Constants.seriesPageCount)
        }
    }

    private fun setupRecyclerView() {
        // The adapter gets the shared Constants.seriesList. The response callback adds items to
        // that list and then calls notifyDataSetChanged.
        mAdapter = SeriesAdapter(Constants.seriesList, this)
        val manager = FlexboxLayoutManager(context)
        manager.flexDirection = FlexDirection.ROW
        manager.justifyContent = JustifyContent.SPACE_BETWEEN
        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = manager
            adapter = mAdapter
        }
        // Runs on every scroll-state change. A next page loads only when the network is up, the
        // list cannot scroll further down (direction 1), and no request is in flight.
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (Helpers.isNetworkAvailable(mActivity!!)) {
                    if (!recyclerView.canScrollVertically(1)) {
                        if (!isLoading) {
                            // The page number is increased before the request. A failed request
                            // decreases it again, so after page 3 fails the count returns to 2 and
                            // the next scroll retries page 3.
                            Constants.seriesPageCount++
                            getSeriesData(Constants.seriesPageCount)
                        }
                    }
                }
            }
        })
        // Both checks mean the same thing. A list already filled by an earlier instance is shown
        // again without refetching.
        if (Constants.seriesList.isEmpty() || Constants.seriesList.size <= 0) {
            getSeriesData(Constants.seriesPageCount)
        }
    }

    private fun clearRecyclerView() {
        // Cancels a page still loading, so it adds nothing to the refreshed list.
        pageCall?.cancel()
        Constants.seriesPageCount = 1
        Constants.seriesList.clear()
        binding.recyclerView.removeAllViews()
        mAdapter.notifyDataSetChanged()
        // Also clears the last stored page response, so nothing from before the refresh is kept.
        Constants.seriesResponse = null
    }

    private fun getSeriesData(pageCount: Int) {
        // The first page shows the shimmer placeholder over the list, and later pages show only
        // the bottom progress bar.
        if (pageCount == 1) {
            binding.shimmerSeries.visibility = View.VISIBLE
            binding.itemProgressBar.visibility = View.GONE
            binding.lyErrorData.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        } else {
            binding.itemProgressBar.visibility = View.VISIBLE
            binding.shimmerSeries.visibility = View.GONE
            binding.lyErrorData.visibility = View.GONE
        }
        isLoading = true
        Log.d("API", "Series Page => $pageCount")
        mActivity?.let {
            // The call is nullable; when it is null, no request is sent.
            val call = SeriesProvider(it).getSeries(pageCount)
            pageCall = call
            call?.enqueue(object : Callback<List<Movie>> {
                override fun onResponse(
                    call: Call<List<Movie>>,
                    response: Response<List<Movie>>
                ) {
                    if (response.isSuccessful) {
                        isLoading = false
                        binding.shimmerSeries.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                        val data = response.body()
                        // A successful response with a null body adds nothing and leaves the views
                        // as they are.
                        if (data != null) {
                            Constants.seriesResponse = data
                            Constants.seriesList.addAll(data)
                            mAdapter.notifyDataSetChanged()
                            // The no-data message appears only when page 1 comes back empty; an
                            // empty later page just ends the list.
                            if (Constants.seriesList.isEmpty() && pageCount == 1) {
                                binding.tvErrorData.setText(R.string.no_data)
                                binding.recyclerView.visibility = View.GONE
                                binding.shimmerSeries.visibility = View.GONE
                                binding.lyErrorData.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // On an HTTP error the page increase is undone, never going below 1. The
                        // error layout is shown even if earlier pages are already listed.
                        if (Constants.seriesPageCount > 1) {
                            Constants.seriesPageCount--
                        }
                        isLoading = false
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerSeries.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<List<Movie>>, t: Throwable) {
                    // Requests cancelled by a refresh are ignored here, so they neither roll back
                    // the new page count nor show an error.
                    if (call.isCanceled) return
                    Log.d("API", "Se produce un error " + t.message)
                    if (Constants.seriesPageCount > 1) {
                        Constants.seriesPageCount--
                    }
                    isLoading = false
                    // After a network failure, the error appears only if nothing is loaded;
                    // otherwise the items already shown stay as they are.
                    if (Constants.seriesList.isEmpty()) {
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerSeries.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                    }
                }
            })
        }
        // This runs right after the request is queued, not when it finishes, so the swipe spinner
        // stops at once while the shimmer or progress bar stays until the callback.
        if (binding.swipeLayout.isRefreshing) {
            binding.itemProgressBar.visibility = View.GONE
            binding.swipeLayout.isRefreshing = false
        }
    }

    override fun onClickSerie(serie: Movie) {
        val bundle = Bundle()
        // The whole Movie is passed as a Serializable under "arg_movie" for ContentFragment.
        bundle.putSerializable("arg_movie", serie)
        mActivity?.launchMovieFragment(bundle, ContentFragment())
    }

    override fun onClickFavoriteSerie(serie: Movie) {
        saveFavorite(serie)
    }

    /**
     * Toggles the favorite state by first checking the database on the IO dispatcher, then
     * deleting or inserting, with the toast shown on the main thread. The scope is not tied to the
     * fragment, so each branch checks isAdded before calling getString, which needs an attached
     * fragment.
     */
    private fun saveFavorite(serie: Movie) {
        CoroutineScope(Dispatchers.Main).launch {
            // Stores the state read before the toggle, not the state after it.
            isFavorite = withContext(Dispatchers.IO) {
                MovieApplication.database.movieDao().getFavoriteMovieById(serie.idMovie)
            }
            if (isFavorite) { // Remove in list
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().deleteFavoriteMovieById(serie.idMovie)
                }
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.remove_favorite))
            } else { // Save in list
                val serieEntity = ConverterModels.movieToEntity(serie)
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().addFavoriteMovie(serieEntity)
                }
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.save_favorite))
            }
        }
    }

    /**
     * Only a submitted query does anything. Text changes are just logged, and returning true keeps
     * the SearchView from running its default handling.
     */
    private fun performSearch(searchView: SearchView) {
        searchView.isSubmitButtonEnabled = true
        searchView.setOnSearchClickListener {
            Log.d("Search", "setOnSearchClickListener")
        }
        searchView.setOnCloseListener {
            Log.d("Search", "OnCloseListener")
            false
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Log.d("Search", "onQueryTextSubmit $query")
                hideKeyBoard()
                setSearchQuery(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                Log.d("Search", "onQueryTextChange $newText")
                return true
            }
        })
    }

    private fun setSearchQuery(query: String) {
        val bundle = Bundle()
        // The query is passed to SearchSeriesFragment under "arg_serie".
        bundle.putString("arg_serie", query)
        mActivity?.launchMovieFragment(bundle, SearchSeriesFragment())
    }

    private fun hideKeyBoard() {
        // Uses this fragment's view window token, so it needs the view to exist, as it does while
        // the search box is in use.
        val imm = mActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // While this screen shows, the action bar's search box searches this list.
        performSearch(menu.findItem(R.id.action_search).actionView as SearchView)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar up arrow acts like the back button.
        if (item.itemId == android.R.id.home) {
            mActivity?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        try {
            // Only screens opened with "arg_back" change the host's chrome. The up arrow stays on
            // if other fragments remain on the back stack, and the bottom menu is shown again. A
            // null fragment manager makes the !! throw, and the catch logs it.
            if (pressBack) {
                val fm = mActivity?.supportFragmentManager
                if (fm?.backStackEntryCount!! > 0) {
                    mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                } else {
                    mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                }
                mActivity?.showMenuBottom(true)
            }
            setHasOptionsMenu(false)
        } catch (e: Exception) {
            Log.d("onDestroy", "$e")
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // IronSource receives the host activity's resume and pause events through these two
        // overrides.
        IronSource.onResume(mActivity!!)
    }

    override fun onPause() {
        super.onPause()
        IronSource.onPause(mActivity!!)
    }
}
