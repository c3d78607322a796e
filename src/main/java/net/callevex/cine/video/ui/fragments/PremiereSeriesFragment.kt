/*
 * Shows a paged grid of premiere series loaded through SeriesProvider, with pull-to-refresh,
 * loading more at the bottom of the list, and toggling favorites in the local database. The list,
 * the page counter and the last response live in Constants, so they outlast this fragment; the
 * adapter is bound to that shared list, and page one is fetched only when the list is empty.
 * getSeriesPremiereData is the single loading path: it switches the shimmer, progress and error
 * views by page number and sets isLoading, and its Retrofit callback either appends results or
 * rolls the page counter back. setupActionBar must run first in onViewCreated because it sets
 * mActivity, which the ad code and the scroll listener dereference with !!.
 */
package net.callevex.cine.video.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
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
import net.callevex.cine.video.databinding.FragmentPremiereSeriesBinding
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

class PremiereSeriesFragment : Fragment(), OnClickListenerSerie {

    /**
     * Read from the "arg_back" argument; when true, the up arrow is shown, and onDestroy restores
     * the action bar and the bottom menu.
     */
    private var pressBack: Boolean = false
    private var mActivity: MainActivity? = null
    private lateinit var binding: FragmentPremiereSeriesBinding
    private lateinit var mAdapter: SeriesAdapter
    private var mGridLayout: GridLayoutManager? = null
    /**
     * Stops the scroll listener from asking for another page while a request is in flight; it is
     * cleared on success, on an error response and on a failure that was not cancelled.
     */
    private var isLoading = false
    /**
     * The most recently enqueued request, kept so a refresh can cancel it.
     */
    private var pageCall: Call<List<Movie>>? = null
    /**
     * Holds the result of the last database lookup made in saveFavorite.
     */
    private var isFavorite: Boolean = false


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentPremiereSeriesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pressBack = arguments?.getBoolean("arg_back", false) ?: false
        setupActionBar()

        // Both flags are compared as the string "1". ADS_COUNT is shared and counts each time this
        // view is created; with ADS_COUNT_SHOW at 3, the interstitial appears on the third
        // opening, the counter resets to 0, and the ad appears again on the sixth.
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

    /*****************/
    /*    ACTIONS    */
    /*****************/

    private fun setupActionBar() {
        // A safe cast, so mActivity is null under any other activity: the ?. calls are skipped,
        // but the !! uses would throw.
        mActivity = activity as? MainActivity
        setHasOptionsMenu(true)

        if (pressBack) {
            mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        mActivity?.supportActionBar?.title = getString(R.string.home_premiere_series)
    }

    private fun initComponent() {
        // clearRecyclerView sets the page counter to 1 first, so the refresh always requests page
        // one.
        binding.swipeLayout.setOnRefreshListener {
            this.clearRecyclerView()
            this.getSeriesPremiereData(Constants.seriesPremierePageCount)
        }
    }

    private fun setupRecyclerView() {
        // The adapter is given the shared Constants list itself, so items appended to that list
        // appear after notifyDataSetChanged.
        mAdapter = SeriesAdapter(Constants.seriesPremiereList, this)
        // Flexbox lays the items out in wrapping rows, with the spare space placed between the
        // items.
        val flexboxLayoutManager = FlexboxLayoutManager(context)
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        flexboxLayoutManager.justifyContent = JustifyContent.SPACE_BETWEEN
        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = flexboxLayoutManager
            adapter = mAdapter
        }

        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (Helpers.isNetworkAvailable(mActivity!!)) {
                    // canScrollVertically(1) is false once the list cannot scroll further down, so
                    // the next page is requested only at the bottom, and only when no other load
                    // is running.
                    if (!recyclerView.canScrollVertically(1) && !isLoading) {
                        // The counter goes up before the request; the failure paths lower it
                        // again, so the same page is retried on the next scroll to the bottom.
                        Constants.seriesPremierePageCount++
                        getSeriesPremiereData(Constants.seriesPremierePageCount)
                    }
                }
            }
        })

        // If the shared list already holds items, for example when coming back to this screen,
        // they are reused and nothing is fetched.
        if (Constants.seriesPremiereList.size <= 0) {
            getSeriesPremiereData(Constants.seriesPremierePageCount)
        }
    }

    private fun clearRecyclerView() {
        // Cancels a page still loading, so it adds nothing to the refreshed list.
        pageCall?.cancel()
        // Resets all the shared state, so the next load starts again from page one.
        Constants.seriesPremierePageCount = 1
        Constants.seriesPremiereList.clear()
        binding.recyclerView.removeAllViews()
        mAdapter.notifyDataSetChanged()
        Constants.seriesPremiereResponse = null
    }


    /*****************/
    /*    SERVICE    */
    /*****************/

    private fun getSeriesPremiereData(pageCount: Int) {
        // Page one shows the shimmer placeholder over an empty list; later pages keep the items
        // visible and show the bottom progress bar.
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
        Log.d("API", "Series Premiere Page => $pageCount")

        // The request is sent only when the fragment is hosted by MainActivity.
        mActivity?.let {
            val service = SeriesProvider(it)
            val call = service.getSeriesPremiere(pageCount)
            pageCall = call

            // The provider may return null, in which case nothing is enqueued; Retrofit on Android
            // delivers these callbacks on the main thread, where the views are touched.
            call?.enqueue(object : Callback<List<Movie>> {
                override fun onResponse(
                    call: Call<List<Movie>>,
                    response: Response<List<Movie>>
                ) {
                    if (response.isSuccessful) {
                        isLoading = false
                        binding.apply {
                            shimmerMovies.visibility = View.GONE
                            itemProgressBar.visibility = View.GONE
                        }
                        val responseSeries = response.body()
                        if (responseSeries != null) {
                            Constants.seriesPremiereResponse = responseSeries
                            // Appends the page to the shared list, then rebinds the whole list.
                            Constants.seriesPremiereList.addAll(responseSeries)
                            mAdapter.notifyDataSetChanged()

                            // The empty message appears only when page one returns no items; an
                            // empty later page leaves the grid as it was.
                            if (Constants.seriesPremiereList.isEmpty() && pageCount == 1) {
                                binding.tvErrorData.setText(R.string.no_data)
                                binding.recyclerView.visibility = View.GONE
                                binding.shimmerMovies.visibility = View.GONE
                                binding.lyErrorData.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // On a non-2xx response, the counter goes back unless it is already 1: a
                        // failed page 4 leaves it at 3, and page 4 is requested again. The error
                        // layout is shown even when items are already listed.
                        if (Constants.seriesPremierePageCount > 1) Constants.seriesPremierePageCount--
                        isLoading = false
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerMovies.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<List<Movie>>, t: Throwable) {
                    // Requests cancelled by a refresh are ignored, so they do not undo the reset
                    // counter or show an error.
                    if (call.isCanceled) return
                    Log.d("API", "Se produce un error ${t.message}")
                    if (Constants.seriesPremierePageCount > 1) Constants.seriesPremierePageCount--
                    isLoading = false
                    // On a network failure, the error layout replaces the grid only when nothing
                    // has loaded yet; items already shown stay in place.
                    if (Constants.seriesPremiereList.isEmpty()) {
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerMovies.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                    }
                }
            })
        }

        // This runs right after enqueue, before any reply, so the swipe spinner stops at once and
        // the shimmer or progress bar shows the loading.
        if (binding.swipeLayout.isRefreshing) {
            binding.itemProgressBar.visibility = View.GONE
            binding.swipeLayout.isRefreshing = false
        }
    }


    /*****************/
    /*   LISTENERS   */
    /*****************/

    override fun onClickSerie(serie: Movie) {
        val args = Bundle()
        // The series is passed serialized under "arg_movie" to ContentFragment.
        args.putSerializable("arg_movie", serie)

        mActivity?.launchMovieFragment(args, ContentFragment())
    }

    override fun onClickFavoriteSerie(serie: Movie) {
        saveFavorite(serie)
    }

    private fun saveFavorite(series: Movie) {
        // Toggles the favorite: it looks the id up on the IO dispatcher, then deletes or inserts
        // on IO, and shows a toast back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            // Verificar si la película ya está en la base de datos
            isFavorite = withContext(Dispatchers.IO) {
                MovieApplication.database.movieDao().getFavoriteMovieById(series.idMovie)
            }

            // Actualizar la interfaz de usuario según el estado
            if (isFavorite) {
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().deleteFavoriteMovieById(series.idMovie)
                }
                // The fragment may be detached while the database work runs, and getString needs
                // an attached fragment, so the toast is skipped in that case.
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.remove_favorite))
            } else {
                val seriesConverted = ConverterModels.movieToEntity(series)
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao()
                        .addFavoriteMovie(seriesConverted)
                }
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.save_favorite))
            }
        }
    }


    /*****************/
    /*   OVERRIDES   */
    /*****************/

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home) {
            mActivity?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        try {
            if (pressBack) {
                // The up arrow stays visible only while the back stack still has entries; any
                // exception here, such as a null mActivity hitting !!, is logged and teardown
                // continues.
                if (mActivity?.supportFragmentManager!!.backStackEntryCount > 0) {
                    mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                } else {
                    mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
                }
                mActivity?.showMenuBottom(true)
            }
            setHasOptionsMenu(false)
        } catch (e: Exception) {
            Log.d("onDestroy", e.toString())
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Forwards the fragment's resume and pause to the IronSource SDK.
        IronSource.onResume(mActivity!!)
    }

    override fun onPause() {
        super.onPause()
        IronSource.onPause(mActivity!!)
    }

}
