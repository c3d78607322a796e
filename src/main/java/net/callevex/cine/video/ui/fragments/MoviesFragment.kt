/*
 * Shows a paged, endlessly scrolling grid of movies whose list, page number and last response live
 * in shared fields on Constants, so they outlive this fragment's view. Setting up the list binds
 * the adapter to that shared list and fetches only when it is empty. Reaching the bottom advances
 * the page counter and fetches the next page, while pull-to-refresh cancels the pending call,
 * resets to page 1 and fetches again. Each Retrofit result appends to the shared list and switches
 * between the shimmer placeholder, the bottom progress bar and the error layout, and failures roll
 * the counter back. Taps open a detail screen, the favorite button toggles a Room row, and
 * action-bar search opens a search screen.
 */
package net.callevex.cine.video.ui.fragments

import android.annotation.SuppressLint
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
import net.callevex.cine.video.adapters.MoviesAdapter
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.databinding.FragmentMoviesBinding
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

class MoviesFragment : Fragment(), OnClickListenerMovie {

    /**
     * Read from "arg_back"; when true the up arrow is shown now, and onDestroy later restores the
     * up arrow and bottom menu.
     */
    private var pressBack: Boolean = false
    /**
     * Assigned in setupActionBar, which onViewCreated runs before the ad code and the scroll
     * listener that dereference it.
     */
    private var mActivity: MainActivity? = null
    /**
     * Set before a page request is sent and cleared when a response arrives or a failure that is
     * not a cancel; the scroll listener skips new requests while it is set.
     */
    private var isLoading: Boolean = false
    /**
     * Latest page request, kept so a refresh can cancel it.
     */
    private var pageCall: Call<List<Movie>>? = null
    private var isFavorite: Boolean = false
    private var mGridLayout: GridLayoutManager? = null
    private lateinit var mAdapter: MoviesAdapter
    private lateinit var binding: FragmentMoviesBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        binding = FragmentMoviesBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * setupActionBar must run first because it assigns mActivity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pressBack = arguments?.getBoolean("arg_back", false) ?: false
        setupActionBar()
        // Every view creation with ads enabled counts up a shared counter; when it equals
        // ADS_COUNT_SHOW the interstitial shows and the count restarts, so with a value of 3 the
        // third, sixth and ninth creations show an ad.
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

    /**
     * Setup action bar.
     */
    private fun setupActionBar() {
        // A host that is not MainActivity leaves this null, turning the later safe calls on it
        // into no-ops.
        mActivity = activity as? MainActivity
        // Needed so onPrepareOptionsMenu runs and wires the search box.
        setHasOptionsMenu(true)
        if (pressBack) {
            mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        mActivity?.supportActionBar?.title = getString(R.string.menu_bottom_movies)
    }

    /**
     * Initialize component.
     */
    private fun initComponent() {
        // Clearing first makes the page 1 result replace the list instead of being appended to
        // stale items.
        binding.swipeLayout.setOnRefreshListener {
            clearRecyclerView()
            getMoviesData(Constants.moviesPageCount)
        }
    }

    /**
     * Setup RecyclerView.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun setupRecyclerView() {
        // The adapter holds the shared list itself, so addAll or clear on Constants.moviesList
        // followed by notifyDataSetChanged is how the grid updates.
        mAdapter = MoviesAdapter(Constants.moviesList, this)
        val mLayoutManager = FlexboxLayoutManager(context)
        mLayoutManager.flexDirection = FlexDirection.ROW
        mLayoutManager.justifyContent = JustifyContent.SPACE_BETWEEN
        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = mLayoutManager
            adapter = mAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // canScrollVertically(1) is false only at the bottom edge. The counter is
                    // raised before the fetch and lowered again on failure, so from page 2 a
                    // bottom scroll asks for page 3 and a failed page 3 leaves the counter at 2
                    // for the next try.
                    if (Helpers.isNetworkAvailable(mActivity!!) && !recyclerView.canScrollVertically(
                            1
                        )
                    ) {
                        if (!isLoading) {
                            Constants.moviesPageCount++
                            getMoviesData(Constants.moviesPageCount)
                        }
                    }
                }
            })
        }
        // When the shared list already holds items, returning to this screen shows them without a
        // network call and paging continues from the stored counter.
        if (Constants.moviesList.size <= 0) getMoviesData(Constants.moviesPageCount)
    }

    /**
     * Clear RecyclerView, must be call in refresh type list.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun clearRecyclerView() {
        // Cancels a page still loading, so it adds nothing to the refreshed list.
        pageCall?.cancel()
        Constants.moviesPageCount = 1
        Constants.moviesList.clear()
        binding.recyclerView.removeAllViews()
        mAdapter.notifyDataSetChanged()
        Constants.moviesResponse = null
    }

    /**
     * Gets movies.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun getMoviesData(page: Int) {
        // Page 1 shows the full shimmer placeholder, while later pages show only the small
        // progress bar so the loaded items stay visible.
        if (page == 1) {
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
        Log.d("API", "Movies Page => $page")
        // A new provider is built for each request, and no request is made without a MainActivity.
        val call = mActivity?.let { MoviesProvider(it).getMovies(page) }
        pageCall = call
        call?.enqueue(object : Callback<List<Movie>> {
            override fun onResponse(call: Call<List<Movie>>, response: Response<List<Movie>>) {
                if (response.isSuccessful) {
                    isLoading = false
                    binding.shimmerMovies.visibility = View.GONE
                    binding.itemProgressBar.visibility = View.GONE
                    // A null body stops here after the loaders are hidden, adding nothing.
                    val dataList = response.body() ?: return
                    Constants.moviesResponse = dataList
                    // Pages accumulate; the list is emptied only by clearRecyclerView.
                    Constants.moviesList.addAll(dataList)
                    mAdapter.notifyDataSetChanged()
                    // The empty message appears only when page 1 leaves the shared list empty; an
                    // empty later page just adds nothing.
                    if (Constants.moviesList.isEmpty() && page == 1) {
                        binding.tvErrorData.setText(R.string.no_data)
                        binding.recyclerView.visibility = View.GONE
                        binding.shimmerMovies.visibility = View.GONE
                        binding.lyErrorData.visibility = View.VISIBLE
                    }
                } else {
                    // An unsuccessful HTTP status rolls the counter back like a failure, but shows
                    // the error layout even when items are already listed.
                    if (Constants.moviesPageCount > 1)
                        Constants.moviesPageCount--
                    isLoading = false
                    binding.tvErrorData.setText(R.string.error_data)
                    binding.lyErrorData.visibility = View.VISIBLE
                    binding.shimmerMovies.visibility = View.GONE
                    binding.itemProgressBar.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<List<Movie>>, t: Throwable) {
                // Cancels come from clearRecyclerView, which has already reset the counter to 1,
                // so returning here keeps this handler from lowering it or showing an error.
                if (call.isCanceled) return
                Log.d("API", "Se produce un error " + t.message)
                if (Constants.moviesPageCount > 1)
                    Constants.moviesPageCount--
                isLoading = false
                // The error layout is shown only when nothing is listed, so a failed later page
                // leaves the loaded items alone.
                if (Constants.moviesList.isEmpty()) {
                    binding.tvErrorData.setText(R.string.error_data)
                    binding.lyErrorData.visibility = View.VISIBLE
                    binding.shimmerMovies.visibility = View.GONE
                    binding.itemProgressBar.visibility = View.GONE
                }
            }
        })
        // This runs right after enqueue, not when the result arrives, so the swipe spinner stops
        // at once and the shimmer shows the page 1 load instead.
        if (binding.swipeLayout.isRefreshing) {
            binding.itemProgressBar.visibility = View.GONE
            binding.swipeLayout.isRefreshing = false
        }
    }

    /**
     * The detail screen receives the whole movie serialized under "arg_movie".
     */
    override fun onClickMovie(movie: Movie) {
        val args = Bundle()
        args.putSerializable("arg_movie", movie)
        mActivity?.launchMovieFragment(args, ContentFragment())
    }

    override fun onClickFavoriteMovie(movie: Movie) {
        saveFavorite(movie)
    }

    /**
     * Save favorite.
     */
    private fun saveFavorite(movie: Movie) {
        // This scope is not tied to the fragment's lifecycle, so the isAdded checks below keep
        // getString from running on a detached fragment.
        CoroutineScope(Dispatchers.Main).launch {
            isFavorite = withContext(Dispatchers.IO) {
                // The lookup decides the toggle: an existing favorite is deleted, otherwise the
                // movie is inserted.
                MovieApplication.database.movieDao().getFavoriteMovieById(movie.idMovie)
            }
            if (isFavorite) {
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().deleteFavoriteMovieById(movie.idMovie)
                }
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.remove_favorite))
            } else {
                // The model is converted to its stored form before the insert on the IO
                // dispatcher.
                val favoriteMovieEntity = ConverterModels.movieToEntity(movie)
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().addFavoriteMovie(favoriteMovieEntity)
                }
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.save_favorite))
            }
        }
    }

    /**
     * Perform search.
     * @param searchView object
     */
    private fun performSearch(searchView: SearchView) {
        // Only submitting acts; opening, closing and typing in the box just log.
        searchView.apply {
            isSubmitButtonEnabled = true
            setOnSearchClickListener {
                Log.d("Search", "setOnSearchClickListener")
            }
            setOnCloseListener {
                Log.d("Search", "OnCloseListener")
                false
            }
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    Log.d("Search", "onQueryTextChange $newText")
                    return true
                }

                // The keyboard is hidden before the search screen opens with the query as a String
                // under "arg_movie".
                override fun onQueryTextSubmit(query: String): Boolean {
                    Log.d("Search", "onQueryTextSubmit $query")
                    hideKeyBoard()
                    setSearchQuery(query)
                    return true
                }
            })
        }
    }

    /**
     * Set search query.
     * @param query string
     */
    private fun setSearchQuery(query: String) {
        val args = Bundle()
        args.putString("arg_movie", query)
        mActivity?.launchMovieFragment(args, SearchMoviesFragment())
    }

    /**
     * Hide keyboard.
     */
    private fun hideKeyBoard() {
        // The window token comes from requireView, so this needs the fragment's view to exist.
        val imm = mActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm!!.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    /**
     * This can run each time the menu is prepared; the setters replace the earlier listeners, so
     * the wiring does not stack.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // While this screen shows, the action bar's search box searches this list.
        performSearch(menu.findItem(R.id.action_search).actionView as SearchView)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow behaves like the back button.
            android.R.id.home -> {
                mActivity?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        try {
            // For a screen opened with a back arrow, the up arrow stays only while the back stack
            // still has entries, and the bottom menu is shown again.
            if (pressBack) {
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
        // The IronSource SDK is told when the host activity resumes and pauses, in step with this
        // fragment.
        IronSource.onResume(mActivity!!)
    }

    override fun onPause() {
        super.onPause()
        IronSource.onPause(mActivity!!)
    }
}
