/*
 * Shows a paged, pull-to-refresh grid of movies for one genre, fetched through MoviesProvider with
 * Retrofit, and lets the user open a movie or toggle it as a favorite in the local database.
 * onViewCreated reads the genre arguments, then sets up the action bar, counts toward an
 * interstitial ad, builds the list and wires the refresh gesture, in that order. The loaded list,
 * page number, last response and last genre id live in Constants, so they outlive the fragment and
 * are reused when the same genre is reopened. isLoading and pageCall coordinate paging: reaching
 * the bottom requests the next page only while no request is marked in flight, and a refresh
 * cancels the pending one.
 */
package net.callevex.cine.video.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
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
import net.callevex.cine.video.databinding.FragmentGenresMoviesBinding
import net.callevex.cine.video.interfaces.OnClickListenerMovie
import net.callevex.cine.video.models.Movie
import net.callevex.cine.video.network.providers.MoviesProvider
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.Constants.ADS_COUNT
import net.callevex.cine.video.utils.Constants.ADS_COUNT_SHOW
import net.callevex.cine.video.utils.Constants.lastGenreId
import net.callevex.cine.video.utils.Constants.moviesByGenreList
import net.callevex.cine.video.utils.Constants.moviesByGenrePageCount
import net.callevex.cine.video.utils.Constants.moviesByGenreResponse
import net.callevex.cine.video.utils.ConverterModels
import net.callevex.cine.video.utils.Helpers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives movie and favorite clicks from MoviesAdapter through OnClickListenerMovie.
 */
class GenresMoviesFragment : Fragment(), OnClickListenerMovie {

    private var mActivity: MainActivity? = null
    /**
     * Set true before each request and false when a response or failure is handled; the scroll
     * listener asks for no further page while it is true.
     */
    private var isLoading: Boolean = false
    /**
     * Holds the most recent request so clearRecyclerView can cancel it.
     */
    private var pageCall: Call<List<Movie>>? = null
    private var mGridLayout: GridLayoutManager? = null
    private lateinit var genreTitle: String
    /**
     * Replaced in onViewCreated by the "arg_genre_id" argument, which also falls back to 1.
     */
    private var genreId: Int = 1
    /**
     * Holds the result of the last favorite lookup in saveFavorite and decides whether that call
     * deletes or inserts.
     */
    private var isFavorite: Boolean = false
    private lateinit var binding: FragmentGenresMoviesBinding
    private lateinit var mAdapter: MoviesAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentGenresMoviesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        genreTitle = getString(R.string.genres_section)
        // The string resource from the line above is only a fallback for a missing
        // "arg_genre_title" key.
        genreTitle = arguments?.getString("arg_genre_title", genreTitle).toString()
        genreId = arguments?.getInt("arg_genre_id", 1) ?: 1
        // setupActionBar assigns mActivity, which the ad call, the scroll listener and the request
        // code all read, so it has to run first.
        setupActionBar()
        initIronSourceAds()
        setupRecyclerView()
        initComponent()
    }

    private fun setupActionBar() {
        mActivity = activity as? MainActivity
        setHasOptionsMenu(true)
        mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title joins the poster_genre string and the genre title with one space.
        val title = "${getString(R.string.poster_genre)} $genreTitle"
        mActivity?.supportActionBar?.title = title
    }

    private fun initIronSourceAds() {
        //Show Ironsource interstitial every ADS_COUNT_SHOW views
        if (Constants.adsConfig?.adsEnable == "1") {
            if (Constants.adsConfig?.ironsourceEnable == "1") {
                // ADS_COUNT is shared in Constants across screens. With ADS_COUNT_SHOW at 3, the
                // third opening shows the interstitial and the counter restarts at 0.
                ADS_COUNT++
                if (ADS_COUNT == ADS_COUNT_SHOW) {
                    IronSourceAds.showIronSourceInterstitial(mActivity!!)
                    ADS_COUNT = 0
                }
            }
        }
    }

    private fun initComponent() {
        //Set pull refresh layout
        binding.swipeLayout.setOnRefreshListener {
            clearRecyclerView()
            // clearRecyclerView has just set the page count back to 1, so a refresh reloads from
            // the first page.
            getMoviesByGenreIdData(genreId, moviesByGenrePageCount)
        }
    }

    private fun clearRecyclerView() {
        // Cancels a page still loading, so it adds nothing to the refreshed list.
        pageCall?.cancel()
        //Clear all data from recycler view
        moviesByGenrePageCount = 1
        moviesByGenreList.clear()
        // Page, list and cached response are reset together so the next load starts a fresh list.
        binding.recyclerView.removeAllViews()
        mAdapter.notifyDataSetChanged()
        moviesByGenreResponse = null
    }

    private fun setupRecyclerView() {
        // The list, page count, last response and last genre id live in Constants and outlive this
        // fragment. Reopening the genre that was loaded last reuses the cached list and page, and
        // skips the fetch at the end of this method unless that list is empty.
        if (lastGenreId == genreId) {
            // Same genre: the adapter wraps the list still held in Constants, so previously loaded
            // pages appear without a new request.
            mAdapter = MoviesAdapter(moviesByGenreList, this)
        } else {
            moviesByGenrePageCount = 1
            // A new list is created before the adapter, so the adapter and the addAll in
            // onResponse work on the same object.
            moviesByGenreList = ArrayList()
            moviesByGenreResponse = null
            mAdapter = MoviesAdapter(moviesByGenreList, this)
        }

        val layoutManager = FlexboxLayoutManager(context).apply {
            flexDirection = FlexDirection.ROW
            justifyContent = JustifyContent.SPACE_BETWEEN
        }
        binding.recyclerView.apply {
            this.setHasFixedSize(true)
            this.layoutManager = layoutManager
            this.adapter = mAdapter
        }

        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (Helpers.isNetworkAvailable(mActivity!!)) {
                    // canScrollVertically(1) is false once the bottom is reached. For example,
                    // with two pages loaded, reaching the bottom raises the count to 3 and
                    // requests page 3.
                    val notLoadingAndNotLastPage = !recyclerView.canScrollVertically(1) && !isLoading
                    if (notLoadingAndNotLastPage) {
                        moviesByGenrePageCount++
                        getMoviesByGenreIdData(genreId, moviesByGenrePageCount)
                    }
                }
            }
        })

        // Fetch when the genre changed or when the cached list for this genre is empty.
        if (lastGenreId != genreId || moviesByGenreList.isEmpty()) {
            getMoviesByGenreIdData(genreId, moviesByGenrePageCount)
        }
    }

    private fun getMoviesByGenreIdData(idGenre: Int, pageCount: Int) {
        // Recording the genre here lets a later reopening of the same genre reuse the cache.
        lastGenreId = genreId

        // The first page shows the full shimmer placeholder; later pages show only the bottom
        // progress bar.
        if (pageCount == 1){
            binding.shimmerMovies.visibility = View.VISIBLE
            binding.itemProgressBar.visibility = View.GONE
            binding.lyErrorData.visibility = View.GONE
        }else{
            binding.itemProgressBar.visibility = View.VISIBLE
            binding.shimmerMovies.visibility = View.GONE
            binding.lyErrorData.visibility = View.GONE
        }

        isLoading = true
        Log.d("API", "Genre ID => $idGenre Movies Page => ${pageCount}")

        // Without a MainActivity, call stays null and no request is sent.
        val call = mActivity?.let {
            MoviesProvider(it).getMoviesByGenreId(idGenre, pageCount)
        }
        pageCall = call

        // Retrofit on Android runs these callbacks on the main thread by default, so they can
        // update the views directly.
        call?.enqueue(object : Callback<List<Movie>> {

            override fun onResponse(call: Call<List<Movie>>, response: Response<List<Movie>>) {
                if (response.isSuccessful) {
                    isLoading = false
                    //Hide loaders
                    binding.shimmerMovies.visibility = View.GONE
                    binding.itemProgressBar.visibility = View.GONE

                    val mResponse = response.body()
                    if (mResponse != null){
                        moviesByGenreResponse = mResponse
                        // Pages are appended, not replaced: page 2 goes after the items of page 1.
                        moviesByGenreList.addAll(mResponse)

                        mAdapter.notifyDataSetChanged()

                        //Show error if list is empty
                        if (moviesByGenreList.isEmpty() && pageCount == 1){
                            binding.tvErrorData.setText(R.string.no_data)
                            binding.lyErrorData.visibility = View.VISIBLE
                            binding.shimmerMovies.visibility = View.GONE
                            binding.itemProgressBar.visibility = View.GONE
                        }
                    }
                } else {
                    // Undoes the increment made by the scroll listener, so the next scroll asks
                    // for the same page again; the count never drops below 1.
                    if (moviesByGenrePageCount > 1){
                        moviesByGenrePageCount--
                    }
                    isLoading = false
                    binding.tvErrorData.setText(R.string.error_data)
                    binding.lyErrorData.visibility = View.VISIBLE
                    binding.shimmerMovies.visibility = View.GONE
                    binding.itemProgressBar.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<List<Movie>>, t: Throwable) {
                // A request cancelled by a refresh ends here without showing the error layout over
                // the refreshed list.
                if (call.isCanceled) return
                Log.d("API", "Se produce un error ${t.message}")
                if (moviesByGenrePageCount > 1){
                    moviesByGenrePageCount--
                }
                isLoading = false
                binding.tvErrorData.setText(R.string.error_data)
                binding.lyErrorData.visibility = View.VISIBLE
                binding.shimmerMovies.visibility = View.GONE
                binding.itemProgressBar.visibility = View.GONE

            }
        })

        // This runs right after enqueue, not after the response, so the refresh spinner disappears
        // while the shimmer or progress bar shows loading.
        if (binding.swipeLayout.isRefreshing) {
            binding.itemProgressBar.visibility = View.GONE
            binding.swipeLayout.isRefreshing = false
        }

    }


    override fun onClickMovie(movie: Movie) {
        //Launch movie fragment
        val bundle = Bundle()
        bundle.putSerializable("arg_movie", movie)
        mActivity?.launchMovieFragment(bundle, ContentFragment())
    }

    override fun onClickFavoriteMovie(movie: Movie) {
        //Save item as a favorite
        saveFavorite(movie)
    }

    private fun saveFavorite(movie: Movie) {
        // The coroutine runs on Main so getString and the toast stay on the main thread, while
        // each database call is moved to IO.
        CoroutineScope(Dispatchers.Main).launch {
            isFavorite = withContext(Dispatchers.IO) {
                MovieApplication.database.movieDao().getFavoriteMovieById(movie.idMovie)
            }

            // A favorite click toggles the stored state: an existing favorite is removed,
            // otherwise the movie is saved.
            if (isFavorite) {
                //if is favorite remove item from database
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().deleteFavoriteMovieById(movie.idMovie)
                }
                // The fragment may have been detached during the database work, and getString
                // needs an attached fragment.
                if (!isAdded) return@launch
                val message = getString(R.string.remove_favorite)
                Helpers.showToast(context, message)
            } else {
                // if isn't favorite save it into database
                val entity = ConverterModels.movieToEntity(movie)
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().addFavoriteMovie(entity)
                }
                if (!isAdded) return@launch
                val message = getString(R.string.save_favorite)
                Helpers.showToast(context, message)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Removes every menu item while this screen is shown, leaving only the up arrow in the
        // action bar.
        menu.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow behaves like the back button.
                mActivity?.onBackPressed()
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }

    override fun onDestroy() {
        try {
            //Show arrow toolbar only if there are fragments in the back stack
            val fragmentsCount = mActivity!!.supportFragmentManager.backStackEntryCount
            // The up arrow stays visible only while back stack entries remain after this fragment
            // is gone.
            if (fragmentsCount > 0) {
                mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            } else {
                mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
            mActivity?.showMenuBottom(true)
            //Hide menu items
            setHasOptionsMenu(false)

        } catch (e: Exception) {
            Log.d("onDestroy", e.toString())
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // IronSource is told about resume and pause together with this fragment.
        IronSource.onResume(mActivity!!)
    }

    override fun onPause() {
        super.onPause()
        IronSource.onPause(mActivity!!)
    }

}
