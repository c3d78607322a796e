/*
 * Shows paged TV series search results for a query taken from the fragment arguments, appending
 * each page to one list that SeriesAdapter displays. Once the view exists, the query is read and
 * the action bar is set up, an interstitial ad may be shown, and the first page is requested.
 * Scrolling to the bottom fetches the next page, and swipe-to-refresh cancels any pending call and
 * starts again from page one. The scroll listener, the refresh handler and the Retrofit callbacks
 * share isLoading, seriesPageCount and pageCall. Tapping a series opens ContentFragment, and the
 * favorite action toggles a row through the application's movie DAO.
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
import net.callevex.cine.video.adapters.SeriesAdapter
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.databinding.FragmentSearchSeriesBinding
import net.callevex.cine.video.interfaces.OnClickListenerSerie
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

class SearchSeriesFragment : Fragment(), OnClickListenerSerie {

    private var searchQuery: String? = null
    /**
     * Blocks the scroll listener from starting a second page request while one is pending; it is
     * set true before enqueueing and cleared in each callback path except a cancellation.
     */
    private var isLoading = false
    /**
     * Holds the latest page request so that a refresh can cancel it.
     */
    private var pageCall: Call<Search>? = null
    /**
     * One-based number of the last requested page; it is advanced before a scroll load and stepped
     * back when that load fails, so the next scroll retries the same page.
     */
    private var seriesPageCount = 1
    /**
     * The adapter is given this list by reference, so each change here is followed by
     * notifyDataSetChanged.
     */
    var seriesList: MutableList<Movie> = ArrayList()
    private var mActivity: MainActivity? = null
    private lateinit var binding: FragmentSearchSeriesBinding
    private lateinit var mAdapter: SeriesAdapter
    private var mGridLayout: GridLayoutManager? = null
    private var isFavorite : Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentSearchSeriesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument becomes an empty string, so the later searchQuery!! calls do not
        // throw.
        searchQuery = arguments?.getString("arg_serie", "") ?: ""

        Log.d("Search", "DATA: $searchQuery")

        // This has to run before the ad block and setupRecyclerView, because it assigns mActivity,
        // which they dereference with !!.
        setupActionBar()
        // Each visit with both flags set to "1" counts toward the shared ADS_COUNT; if
        // ADS_COUNT_SHOW were 3, the third visit would show the interstitial and reset the count
        // to 0.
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
        mActivity = activity as? MainActivity
        setHasOptionsMenu(true)
        if (mActivity != null) {
            mActivity!!.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        mActivity?.supportActionBar?.title = searchQuery

    }

    private fun setupRecyclerView() {
        mAdapter = SeriesAdapter(seriesList, this)
        val flexBox = FlexboxLayoutManager(context)
        flexBox.flexDirection = FlexDirection.ROW
        flexBox.justifyContent = JustifyContent.SPACE_BETWEEN
        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = flexBox
            adapter = mAdapter
        }

        // Load the next page once the list can no longer scroll down
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Fires on every scroll state change. It loads only when the list cannot scroll
            // further down, the network is up and no request is pending. For example, reaching the
            // end after page 1 requests page 2.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (Helpers.isNetworkAvailable(mActivity!!)) {
                    if (!recyclerView.canScrollVertically(1)) {
                        if (!isLoading) {
                            seriesPageCount += 1
                            getSearchQuery(searchQuery!!, seriesPageCount)
                        }
                    }
                }
            }
        })
        // The first page is requested only when the adapter is empty, so a view recreated while
        // this instance still holds series does not reload them.
        if (mAdapter.itemCount <= 0) {
            getSearchQuery(searchQuery!!, seriesPageCount)
        }
    }



    private fun initComponent() {
        // The refresh clears everything first, so seriesPageCount is back to 1 and the load shows
        // the full shimmer.
        binding.swipeLayout.setOnRefreshListener {
            clearRecyclerView()
            getSearchQuery(searchQuery!!, seriesPageCount)
        }
    }

    private fun clearRecyclerView() {
        // Cancels a page still loading, so it adds nothing to the refreshed list.
        pageCall?.cancel()
        // Resetting to 1 makes the next load take the first-page branch, which shows the shimmer
        // and allows the empty-state message.
        seriesPageCount = 1
        seriesList.clear()
        binding.recyclerView.removeAllViews()
        mAdapter.notifyDataSetChanged()
    }


    private fun getSearchQuery(searchQuery: String, pageCount: Int) {
        Log.d("searchQuery", "Query: $searchQuery")
        Log.d("searchQuery", "Series Page => $pageCount")
        // The first page shows the full shimmer placeholder, while later pages keep the current
        // items visible and show only the bottom progress bar.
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
        mActivity?.let {
            // The results are limited to the "tvseries" type. If this returns null, nothing is
            // enqueued.
            val searchCall = SearchProvider(it).getSearchData(searchQuery, "tvseries", pageCount)
            pageCall = searchCall
            searchCall?.enqueue(object : Callback<Search> {
                override fun onResponse(call: Call<Search>, response: Response<Search>) {
                    if (response.isSuccessful) {
                        isLoading = false
                        binding.shimmerMovies.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                        // Results come from the series field. A null list leaves the displayed
                        // items unchanged.
                        val list: List<Movie>? = response.body()?.series
                        if (list != null) {
                            seriesList.addAll(list)
                            mAdapter.notifyDataSetChanged()
                            // The "no data" panel appears only when page 1 comes back empty; an
                            // empty later page just adds nothing.
                            if (seriesList.isEmpty() && pageCount == 1) {
                                binding.tvErrorData.setText(R.string.no_data)
                                binding.recyclerView.visibility = View.GONE
                                binding.shimmerMovies.visibility = View.GONE
                                binding.lyErrorData.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // On an HTTP error the page counter is rolled back, never below 1. If page
                        // 3 fails, the counter returns to 2 and the next scroll asks for page 3
                        // again.
                        if (seriesPageCount > 1) {
                            seriesPageCount--
                        }
                        isLoading = false
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerMovies.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                    }
                }
                override fun onFailure(call: Call<Search>, t: Throwable) {
                    // A cancelled call comes from a refresh; returning early keeps the cleared
                    // list and the counter already reset to 1.
                    if (call.isCanceled) return
                    Log.d("API", "Se produce un error " + t.message)
                    if (seriesPageCount > 1) {
                        seriesPageCount--
                    }
                    isLoading = false
                    // The error panel replaces the list only when nothing is shown; otherwise the
                    // loaded items stay visible.
                    if (seriesList.isEmpty()) {
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerMovies.visibility = View.GONE
                    }
                    binding.itemProgressBar.visibility = View.GONE


                }
            })
        }
        // This runs right after enqueueing, not when the response arrives, so the swipe spinner
        // stops at once and the shimmer or bottom bar shows the loading instead.
        if (binding.swipeLayout.isRefreshing) {
            binding.itemProgressBar.visibility = View.GONE
            binding.swipeLayout.isRefreshing = false
        }
    }

    /**
     * Passes the chosen series under "arg_movie" to a new ContentFragment through the activity.
     */
    override fun onClickSerie(serie: Movie) {
        val bundle = Bundle()
        bundle.putSerializable("arg_movie", serie)
        mActivity?.launchMovieFragment(bundle, ContentFragment())
    }

    override fun onClickFavoriteSerie(serie: Movie) {
        saveFavorite(serie)
    }

    /**
     * Toggles the favorite state. It checks by idMovie on the IO dispatcher, then deletes the row
     * if it exists or inserts a converted entity if not. The toast is skipped when the fragment is
     * no longer added, because getString needs an attached fragment.
     */
    private fun saveFavorite(serie: Movie) {
        CoroutineScope(Dispatchers.Main).launch {

            isFavorite = withContext(Dispatchers.IO) {
                MovieApplication.database.movieDao().getFavoriteMovieById(serie.idMovie)
            }
            if (isFavorite) {
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().deleteFavoriteMovieById(serie.idMovie)
                }
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.remove_favorite))
            } else {
                val entity = ConverterModels.movieToEntity(serie)
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().addFavoriteMovie(entity)
                }
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.save_favorite))
            }
        }
    }

    /**
     * Clearing the menu keeps the activity's items out of this screen's toolbar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
    }

    /**
     * The toolbar's home arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                mActivity?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Restores the up arrow based on whether back stack entries remain and shows the bottom menu
     * again. If mActivity is null, the !! throws and the catch only logs it.
     */
    override fun onDestroy() {
        try {
            if (mActivity?.supportFragmentManager!!.backStackEntryCount > 0) {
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

    /**
     * Forwards the resume and pause lifecycle events to the IronSource SDK.
     */
    override fun onResume() {
        super.onResume()
        IronSource.onResume(mActivity!!)
    }
    override fun onPause() {
        super.onPause()
        IronSource.onPause(mActivity!!)
    }
}
