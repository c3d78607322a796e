/*
 * Shows a paged grid of premiere movies whose list, page counter and last response live on
 * Constants, so loaded pages outlive this fragment. onViewCreated reads the back flag, sets up the
 * action bar, counts toward an interstitial ad, then builds the list and the swipe refresh.
 * Reaching the bottom raises the shared page counter and enqueues a Retrofit call. Results are
 * appended to the shared list, while errors step the counter back so the same page is asked for
 * again. Taps open a detail fragment or toggle a favorite in the app database off the main thread.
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
import net.callevex.cine.video.adapters.MoviesAdapter
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.databinding.FragmentPremiereMoviesBinding
import net.callevex.cine.video.interfaces.OnClickListenerMovie
import net.callevex.cine.video.models.Movie
import net.callevex.cine.video.network.providers.MoviesProvider
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.ConverterModels
import net.callevex.cine.video.utils.Helpers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PremiereMoviesFragment : Fragment(), OnClickListenerMovie {

    /**
     * Set in setupActionBar; the !! uses in onViewCreated, the scroll listener, onResume and
     * onPause rely on the host being a MainActivity.
     */
    private var mActivity: MainActivity? = null
    /**
     * Raised before each request so repeated bottom scrolls do not enqueue the next page twice
     * while one is in flight.
     */
    private var isLoading: Boolean = false
    /**
     * Held so clearRecyclerView can cancel the request still running when the user refreshes.
     */
    private var pageCall: Call<List<Movie>>? = null
    /**
     * Read from "arg_back"; when true the up arrow is shown and onDestroy puts the action bar and
     * bottom menu back.
     */
    private var pressBack: Boolean = false
    /**
     * Holds the result of the last favorite lookup, which decides whether saveFavorite deletes or
     * adds.
     */
    private var isFavorite: Boolean = false
    private lateinit var binding: FragmentPremiereMoviesBinding

    private var mGridLayout: GridLayoutManager? = null
    private lateinit var mAdapter: MoviesAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPremiereMoviesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Falls back to false when the fragment has no arguments.
        pressBack = arguments?.getBoolean("arg_back",false) ?: false
        setupActionBar()
        // Both flags are compared as the string "1". ADS_COUNT is shared, so each view creation
        // counts: with ADS_COUNT_SHOW at 3, the third visit shows the interstitial and resets the
        // count to 0.
        if (Constants.adsConfig?.adsEnable == "1") {
            if (Constants.adsConfig?.ironsourceEnable == "1") {
                Constants.ADS_COUNT++
                if (Constants.ADS_COUNT == Constants.ADS_COUNT_SHOW) {
                    // mActivity is already set here because setupActionBar ran just above.
                    IronSourceAds.showIronSourceInterstitial(mActivity!!)
                    Constants.ADS_COUNT = 0
                }
            }
        }
        // Must run before initComponent, since the refresh listener calls clearRecyclerView, which
        // needs the lateinit adapter.
        setupRecyclerView()
        initComponent()
    }

    private fun setupActionBar() {
        mActivity = activity as? MainActivity
        setHasOptionsMenu(true)
        if (pressBack) {
            mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        mActivity?.supportActionBar?.title = getString(R.string.home_premiere_movies)
    }

    private fun initComponent() {
        binding.swipeLayout.setOnRefreshListener {
            clearRecyclerView()
            getMoviesPremiereData(Constants.moviesPremierePageCount)
        }
    }

    private fun setupRecyclerView() {
        // The adapter wraps the shared list itself, so rows change only through addAll or clear
        // followed by notifyDataSetChanged.
        mAdapter = MoviesAdapter(Constants.moviesPremiereList, this)
        val flexboxLayoutManager = FlexboxLayoutManager(context).apply {
            flexDirection = FlexDirection.ROW
            justifyContent = JustifyContent.SPACE_BETWEEN
        }
        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = flexboxLayoutManager
            adapter = mAdapter
        }

        // Loads the next page once the list is scrolled to the bottom
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (Helpers.isNetworkAvailable(mActivity!!)) {
                    // canScrollVertically(1) is false at the bottom. For example, with page 1
                    // shown and no request pending, the counter becomes 2 and page 2 is fetched.
                    if (!recyclerView.canScrollVertically(1) && !isLoading) {
                        Constants.moviesPremierePageCount += 1
                        getMoviesPremiereData(Constants.moviesPremierePageCount)
                    }
                }
            }
        })

        // Skips fetching when an earlier visit already filled the shared list, so the cached pages
        // reappear with their counter unchanged.
        if (Constants.moviesPremiereList.size <= 0) {
            getMoviesPremiereData(Constants.moviesPremierePageCount)
        }
    }

    private fun clearRecyclerView() {
        // Cancels a page still loading, so it adds nothing to the refreshed list.
        pageCall?.cancel()
        // Resetting to 1 makes the refresh fetch the first page with the shimmer placeholder
        // rather than the bottom progress bar.
        Constants.moviesPremierePageCount = 1
        Constants.moviesPremiereList.clear()
        binding.recyclerView.removeAllViews()
        mAdapter.notifyDataSetChanged()
        Constants.moviesPremiereResponse = null
    }

    private fun getMoviesPremiereData(pageCount: Int) {
        // The first page shows the shimmer placeholder, and later pages show only the bottom
        // progress bar under the loaded items.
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
        Log.d("API", "Movies Premiere Page => $pageCount")

        mActivity?.let {
            val call: Call<List<Movie>>? = MoviesProvider(it).getMoviesPremiere(pageCount)
            pageCall = call
            call?.enqueue(object : Callback<List<Movie>> {
                override fun onResponse(call: Call<List<Movie>>, response: Response<List<Movie>>) {
                    if (response.isSuccessful) {
                        isLoading = false
                        binding.shimmerMovies.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                        // A null body leaves after the loaders are hidden, and the list stays as
                        // it was.
                        val listMovie = response.body() ?: return
                        Constants.moviesPremiereResponse = listMovie
                        Constants.moviesPremiereList.addAll(listMovie)
                        mAdapter.notifyDataSetChanged()
                        // Only an empty first page shows the no-data panel, because later empty
                        // pages leave earlier results on screen.
                        if (Constants.moviesPremiereList.isEmpty() && pageCount == 1) {
                            binding.tvErrorData.setText(R.string.no_data)
                            binding.recyclerView.visibility = View.GONE
                            binding.shimmerMovies.visibility = View.GONE
                            binding.lyErrorData.visibility = View.VISIBLE
                        }
                    } else {
                        // Steps the counter back so the next bottom scroll retries this page. If
                        // page 3 fails, the counter drops to 2 and the next scroll asks for 3
                        // again. It never goes below 1.
                        if (Constants.moviesPremierePageCount > 1) {
                            Constants.moviesPremierePageCount--
                        }
                        isLoading = false
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerMovies.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<List<Movie>>, t: Throwable) {
                    // A call cancelled by clearRecyclerView returns here, so it does not roll back
                    // the counter that was reset for the refresh.
                    if (call.isCanceled) return
                    Log.d("API", "Se produce un error " + t.message)
                    if (Constants.moviesPremierePageCount > 1) {
                        Constants.moviesPremierePageCount = Constants.moviesPremierePageCount - 1
                    }
                    isLoading = false
                    // The error panel appears only when nothing is listed, and pages loaded
                    // earlier stay visible after a failed later page.
                    if (Constants.moviesPremiereList.isEmpty()) {
                        binding.tvErrorData.setText(R.string.error_data)
                        binding.lyErrorData.visibility = View.VISIBLE
                        binding.shimmerMovies.visibility = View.GONE
                        binding.itemProgressBar.visibility = View.GONE
                    }
                }
            })
        }

        // Runs right after enqueuing, not on the response, so the swipe spinner stops at once and
        // the shimmer shows the load instead.
        if (binding.swipeLayout.isRefreshing) {
            binding.itemProgressBar.visibility = View.GONE
            binding.swipeLayout.isRefreshing = false
        }
    }

    override fun onClickMovie(movie: Movie) {
        val args = Bundle()
        // The detail fragment gets the whole movie serialized under "arg_movie".
        args.putSerializable("arg_movie", movie)
        mActivity?.launchMovieFragment(args, ContentFragment())
    }

    override fun onClickFavoriteMovie(movie: Movie) {
        saveFavorite(movie)
    }

    private fun saveFavorite(movie: Movie) {
        // Reads and writes run on Dispatchers.IO, and the toast runs back on Main. A stored
        // favorite is deleted, otherwise the movie is added.
        CoroutineScope(Dispatchers.Main).launch {
            isFavorite = withContext(Dispatchers.IO) {
                MovieApplication.database.movieDao().getFavoriteMovieById(movie.idMovie)
            }
            if (isFavorite) {
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().deleteFavoriteMovieById(movie.idMovie)
                }
                // The fragment may have been detached during the IO work, and getString needs it
                // to be attached.
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.remove_favorite))
            } else {
                val favoriteEntity = ConverterModels.movieToEntity(movie)
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().addFavoriteMovie(favoriteEntity)
                }
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.save_favorite))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow behaves like the system back button.
            android.R.id.home -> {
                mActivity?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        try {
            if (pressBack) {
                // Shows the up arrow only while the back stack still has entries, and shows the
                // bottom menu again. Any exception here is logged and does not stop
                // super.onDestroy.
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
        // Forwards resume to IronSource with the host activity.
        IronSource.onResume(mActivity!!)
    }

    override fun onPause() {
        super.onPause()
        // Forwards pause to IronSource, matching onResume.
        IronSource.onPause(mActivity!!)
    }
}
