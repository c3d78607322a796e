/*
 * Shows the home screen: it loads home content once through HomeProvider, copies it into shared
 * lists on Constants, and shows four horizontal carousels plus a vertical genre list whose
 * adapters are given those same list objects. Constants.homeResponse works as a cache, so a new
 * view skips the request while it is non-null. Pull-to-refresh empties the lists, drops the cache
 * and fetches again. Item taps open ContentFragment through MainActivity, and favorite taps flip a
 * database row off the main thread. onViewCreated must create every adapter before a response
 * arrives, because the callback calls notifyDataSetChanged on each of them.
 */
package net.callevex.cine.video.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ironsource.mediationsdk.IronSource
import com.kakyiretechnologies.appreview.reviewApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.callevex.cine.video.MovieApplication
import net.callevex.cine.video.R
import net.callevex.cine.video.adapters.GenreHomeAdapter
import net.callevex.cine.video.adapters.MoviesAdapter
import net.callevex.cine.video.adapters.SeriesAdapter
import net.callevex.cine.video.ads.AppLovinAds
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.databinding.FragmentHomeBinding
import net.callevex.cine.video.interfaces.OnClickListenerMovie
import net.callevex.cine.video.interfaces.OnClickListenerSerie
import net.callevex.cine.video.models.HomeMain
import net.callevex.cine.video.models.Movie
import net.callevex.cine.video.network.providers.HomeProvider
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.ConverterModels
import net.callevex.cine.video.utils.Helpers
import net.callevex.cine.video.utils.PopUpShare
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements both click interfaces so the movie and series adapters can take this fragment as
 * their listener.
 */
class HomeFragment : Fragment(), OnClickListenerMovie, OnClickListenerSerie {

    /**
     * Premiere movies adapter; mAdapter is latest movies, spAdapter premiere series, sAdapter
     * latest series. All are lateinit and set by the setup methods, which must run before
     * clearRecyclerView or the network callback touches them.
     */
    private lateinit var mpAdapter: MoviesAdapter
    private lateinit var mAdapter: MoviesAdapter
    private lateinit var sAdapter: SeriesAdapter
    private lateinit var spAdapter: SeriesAdapter
    private lateinit var genreHomeAdapter: GenreHomeAdapter
    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws if read while _binding is null; nothing here sets it back to null after it is
     * inflated.
     */
    private val binding get() = _binding!!
    /**
     * Set in setupActionBar, and null when the host activity is not a MainActivity.
     */
    private var mActivity: MainActivity? = null
    /**
     * Replaced by each setup method, so each RecyclerView keeps its own manager and the field ends
     * up holding the genre list's one.
     */
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    /**
     * Holds the result of the most recent favorite lookup; each saveFavorite call overwrites it.
     */
    private var isFavorite = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {


        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ActionBar
        setupActionBar()


        // Ad switches are compared as the string "1". Each view creation adds one to a shared
        // counter, and the interstitial shows only when the counter equals ADS_COUNT_SHOW, after
        // which it resets. With ADS_COUNT_SHOW = 3 and the counter starting at 0, the third home
        // visit shows the ad.
        if (Constants.adsConfig?.adsEnable == "1") {

            if (Constants.adsConfig?.ironsourceEnable == "1") {
                Constants.ADS_COUNT = Constants.ADS_COUNT.plus(1)
                if (Constants.ADS_COUNT == Constants.ADS_COUNT_SHOW) {
                    IronSourceAds.showIronSourceInterstitial(mActivity!!)
                    Constants.ADS_COUNT = 0
                }
            }

        }


        // Called before the adapters exist, yet the enqueued callback runs later on the main
        // thread, by which time the setup calls below have set every adapter. On a cache hit no
        // callback runs, and the lists are already filled.
        getHomeContent()
        // RecyclerView Movies Premiere
        setupRecyclerViewMoviePremiere()
        // RecyclerView Series Premiere
        setupRecyclerViewSeriesPremiere()
        // RecyclerView Movies
        setupRecyclerViewLastMovies()
        // RecyclerView Series
        setupRecyclerViewLastSeries()
        // RecyclerView Genres
        setupRecyclerViewGenresHome()

        // Section visibility is computed from the lists as they are now, which are empty on a
        // first load and filled on a cache hit.
        setupPopulateView()
        initComponent()



        // If PopUpShare says the popup should show, a second instance is filled with remote texts,
        // each falling back to a string resource when Constants.shareAPP or its field is null.
        // Otherwise the review prompt is tried, and any exception it throws is only logged.
        if(PopUpShare(mActivity!!).shouldShow(5)){
            val share = PopUpShare(mActivity!!)
            share.urlImg = Constants.shareAPP?.apkImagePopup ?: getString(R.string.popup_share_img)
            share.title = Constants.shareAPP?.apkTitlePopup ?: getString(R.string.popup_share_title)
            share.description = Constants.shareAPP?.apkDescriptionPopup ?: getString(R.string.popup_share_desc)
            share.btnShareText = Constants.shareAPP?.apkBtnSharePopup ?: getString(R.string.popup_share_text)
            share.btnCancelText = Constants.shareAPP?.apkBtnCancelPopup ?: getString(R.string.popup_share_btn_cancel)
            share.shareText = Constants.shareAPP?.apkShareTextPopup ?: getString(R.string.popup_share_btn_ok)
            share.show()
        }else{
            try {
                reviewApp()
            } catch (e: Exception){
                Log.d("reviewApp", "Exception => $e")
            }
        }

        // Native ads fill the two layouts placed between the movie and series sections.
        if (Constants.adsConfig?.adsEnable == "1") {

            if (Constants.adsConfig?.appLovinEnable == "1") {
                AppLovinAds.createNativeAd(context, binding.nativeAdLayoutMovies)
                AppLovinAds.createNativeAd(context, binding.nativeAdLayoutSeries)
            }

        }



    }


    private fun initComponent() {
        // A refresh must clear first, since getHomeContent only requests when homeResponse is
        // null.
        binding.swipeLayout.setOnRefreshListener {
            clearRecyclerView()
            getHomeContent()
        }
    }



    /**
     * Empties each shared list, then tells its adapter, so the carousels redraw empty. Nulling
     * homeResponse forces the next getHomeContent to hit the network.
     */
    private fun clearRecyclerView() {
        Constants.premiereMovies.clear()
        binding.recyclerViewMoviePremiere.removeAllViews()
        mpAdapter.notifyDataSetChanged()

        Constants.premiereSeries.clear()
        binding.recyclerViewSeriesPremiere.removeAllViews()
        spAdapter.notifyDataSetChanged()

        Constants.latestMovies.clear()
        binding.recyclerViewLastMovies.removeAllViews()
        mAdapter.notifyDataSetChanged()

        Constants.latestSeries.clear()
        binding.recyclerViewLastSeries.removeAllViews()
        sAdapter.notifyDataSetChanged()

        Constants.homeGenres.clear()
        binding.recyclerViewByGenre.removeAllViews()
        genreHomeAdapter.notifyDataSetChanged()

        Constants.homeResponse = null
        Constants.genresResponse = null
    }


    /**
     * Sets section visibility and wires each "more" button to the full list screen for that
     * section.
     */
    private fun setupPopulateView() {
        showHideConstrainSections()

        binding.btnMoreMoviePremiere.setOnClickListener {
            launchFragment(PremiereMoviesFragment())
        }

        binding.btnMoreSeriesPremiere.setOnClickListener {
            launchFragment(PremiereSeriesFragment())
        }

        binding.btnMoreMovies.setOnClickListener {
            launchFragment(MoviesFragment())
        }

        binding.btnMoreSeries.setOnClickListener {
            launchFragment(SeriesFragment())
        }
    }

    /**
     * A section is shown only when its list is non-empty; the genre list toggles the RecyclerView
     * itself rather than a container.
     */
    private fun showHideConstrainSections() {
        if (Constants.premiereMovies.isNotEmpty()) {
            binding.constainMoviePremiere.visibility = View.VISIBLE
        } else {
            binding.constainMoviePremiere.visibility = View.GONE
        }

        if (Constants.premiereSeries.isNotEmpty()) {
            binding.constainSeriesPremiere.visibility = View.VISIBLE
        } else {
            binding.constainSeriesPremiere.visibility = View.GONE
        }
        if (Constants.latestMovies.isNotEmpty()) {
            binding.constainLatestMovies.visibility = View.VISIBLE
        } else {
            binding.constainLatestMovies.visibility = View.GONE
        }

        if (Constants.latestSeries.isNotEmpty()) {
            binding.constainLatestSeries.visibility = View.VISIBLE
        } else {
            binding.constainLatestSeries.visibility = View.GONE
        }

        if (Constants.homeGenres.isNotEmpty()) {
            binding.recyclerViewByGenre.visibility = View.VISIBLE
        } else {
            binding.recyclerViewByGenre.visibility = View.GONE
        }
    }


    /**
     * Passes arg_back = true to the target fragment and does nothing when there is no
     * MainActivity.
     */
    private fun launchFragment(fragment: Fragment) {
        val bundle = Bundle()
        bundle.putBoolean("arg_back", true)
        if (mActivity != null) {
            mActivity!!.launchMovieFragment(bundle, fragment)
        }
    }




    private fun setupActionBar() {
        // The safe cast yields null instead of throwing when the host is another activity.
        mActivity = activity as? MainActivity

        // Tells the host that this fragment adds items to the options menu.
        setHasOptionsMenu(true)


        if (mActivity != null) {
            mActivity?.supportActionBar?.title = getString(R.string.menu_bottom_home)
            if (mActivity?.supportActionBar != null) {
                mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
        }

    }


    /**
     * Premiere movies are laid out as a horizontal carousel over Constants.premiereMovies.
     */
    private fun setupRecyclerViewMoviePremiere() {

        mpAdapter = MoviesAdapter(Constants.premiereMovies, this, true)
        mLinearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        binding.recyclerViewMoviePremiere.apply {
            setHasFixedSize(true)
            layoutManager = mLinearLayoutManager
            adapter = mpAdapter
        }

    }


    /**
     * Premiere series are laid out as a horizontal carousel over Constants.premiereSeries.
     */
    private fun setupRecyclerViewSeriesPremiere() {

        spAdapter = SeriesAdapter(Constants.premiereSeries, this, true)
        mLinearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        binding.recyclerViewSeriesPremiere.apply {
            setHasFixedSize(true)
            layoutManager = mLinearLayoutManager
            adapter = spAdapter
        }

    }


    /**
     * Latest movies are laid out as a horizontal carousel over Constants.latestMovies.
     */
    private fun setupRecyclerViewLastMovies() {

        mAdapter = MoviesAdapter(Constants.latestMovies, this, true)
        mLinearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        binding.recyclerViewLastMovies.apply {
            setHasFixedSize(true)
            layoutManager = mLinearLayoutManager
            adapter = mAdapter
        }

    }

    /**
     * Latest series are laid out as a horizontal carousel over Constants.latestSeries.
     */
    private fun setupRecyclerViewLastSeries() {

        sAdapter = SeriesAdapter(Constants.latestSeries, this, true)
        mLinearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        binding.recyclerViewLastSeries.apply {
            setHasFixedSize(true)
            layoutManager = mLinearLayoutManager
            adapter = sAdapter
        }

    }





    /**
     * Genres are stacked vertically, unlike the four carousels, and the adapter gets this fragment
     * along with the shared homeGenres list.
     */
    private fun setupRecyclerViewGenresHome() {

        genreHomeAdapter = GenreHomeAdapter(this@HomeFragment, Constants.homeGenres, true)
        mLinearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        binding.recyclerViewByGenre.apply {
            setHasFixedSize(true)
            layoutManager = mLinearLayoutManager
            adapter = genreHomeAdapter
        }



    }




    /**
     * Public entry that opens GenresMoviesFragment with the genre id and title under arg_genre_id
     * and arg_genre_title.
     */
    fun launchFragmentGenreById(genreId: Int, title: String) {
        val bundle = Bundle()
        bundle.putInt("arg_genre_id", genreId)
        bundle.putString("arg_genre_title", title)
        mActivity?.launchMovieFragment(bundle, GenresMoviesFragment())
    }





    /**
     * Movies and series both open ContentFragment with the item serialized under the same key,
     * arg_movie.
     */
    override fun onClickMovie(movie: Movie) {

            val bundle = Bundle()
            bundle.putSerializable("arg_movie", movie)
            mActivity?.launchMovieFragment(bundle, ContentFragment())

    }



    override fun onClickFavoriteMovie(movie: Movie) {
        saveFavorite(movie)
    }



    override fun onClickSerie(serie: Movie) {

            val bundle = Bundle()
            bundle.putSerializable("arg_movie", serie)
            mActivity?.launchMovieFragment(bundle, ContentFragment())


    }

    override fun onClickFavoriteSerie(serie: Movie) {
        saveFavorite(serie)
    }

    /**
     * Toggles the favorite. It reads on IO whether the id is stored, then deletes it or inserts a
     * converted entity, also on IO. The scope is not tied to the fragment, so before each toast it
     * checks isAdded, because getString needs an attached fragment. Example: tapping an already
     * saved movie deletes it and shows remove_favorite.
     */
    private fun saveFavorite(movie: Movie) {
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

                // The conversion runs on the main thread, and only the insert moves to IO.
                val movieEntity = ConverterModels.movieToEntity(movie)

                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().addFavoriteMovie(movieEntity)
                }

                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.save_favorite))
            }
        }
    }



    /**
     * Hides content and error and shows the shimmer. It then either enqueues a request or, when a
     * cached response exists, shows the content straight away.
     */
    private fun getHomeContent() {
        binding.run {
            LayoutMaster.visibility = View.GONE
            shimmerHome.visibility = View.VISIBLE
            lyErrorData.visibility = View.GONE
        }


        if (Constants.homeResponse == null) {
            val mHomeProvider = mActivity?.let { HomeProvider(it) }

            val callHome =  mHomeProvider?.getHomeContent()
            callHome?.enqueue(object : Callback<HomeMain> {
                override fun onResponse(call: Call<HomeMain>, response: Response<HomeMain>) {

                    if (response.isSuccessful) {
                        // Stores the body as the cache. The apply block below runs only when the
                        // body is non-null.
                        Constants.homeResponse = response.body()

                        Constants.homeResponse?.apply {
                            // Also refreshes the shared genresList used outside this screen.
                            Constants.genresResponse = this.allGenres
                            Constants.genresList.clear()
                            Constants.genresList.addAll(this.allGenres)
                            //Populate RecyclerView premiere movies
                            Constants.premiereMovies.clear()
                            Constants.premiereMovies.addAll(this.premiereMovies)
                            mpAdapter.notifyDataSetChanged()
                            //Populate RecyclerView premiere series
                            Constants.premiereSeries.clear()
                            Constants.premiereSeries.addAll(this.premiereSeries)
                            spAdapter.notifyDataSetChanged()
                            // Populate RecyclerView latest movies
                            Constants.latestMovies.clear()
                            Constants.latestMovies.addAll(this.latestMovies)
                            mAdapter.notifyDataSetChanged()
                            // Populate RecyclerView latest series
                            Constants.latestSeries.clear()
                            Constants.latestSeries.addAll(this.latestSeries)
                            sAdapter.notifyDataSetChanged()
                            // Populate RecyclerView Genres
                            Constants.homeGenres.clear()
                            Constants.homeGenres.addAll(this.homeGenres)
                            genreHomeAdapter.notifyDataSetChanged()

                            // Content is revealed first, then empty sections are hidden one by
                            // one.
                            binding.run {
                                LayoutMaster.visibility = View.VISIBLE
                                shimmerHome.visibility = View.GONE
                            }

                            showHideConstrainSections()

                            // When all five lists are empty the whole content is replaced by the
                            // no_data message.
                            if (Constants.premiereMovies.isEmpty()
                                && Constants.premiereSeries.isEmpty()
                                && Constants.latestMovies.isEmpty()
                                && Constants.latestSeries.isEmpty()
                                && Constants.homeGenres.isEmpty()
                            ) {

                                binding.run {
                                    tvErrorData.setText(R.string.no_data)
                                    LayoutMaster.visibility = View.GONE
                                    shimmerHome.visibility = View.GONE
                                    lyErrorData.visibility = View.VISIBLE
                                }

                            }


                        }

                    } else {

                        // A non-successful HTTP status shows the error layout without changing its
                        // text.
                        binding.run {
                            LayoutMaster.visibility = View.GONE
                            shimmerHome.visibility = View.GONE
                            lyErrorData.visibility = View.VISIBLE
                        }

                    }


                }

                // Covers transport failures such as no connection. The error layout is shown the
                // same way as for a bad status.
                override fun onFailure(call: Call<HomeMain>, t: Throwable) {
                    Log.d("API", "Se produce un error ${t.message}")
                    binding.run {
                        LayoutMaster.visibility = View.GONE
                        shimmerHome.visibility = View.GONE
                        lyErrorData.visibility = View.VISIBLE
                    }
                }
            })


        } else {
            // Cache hit: the lists were filled by an earlier response, so the content shows
            // without a request.
            binding.run {
                LayoutMaster.visibility = View.VISIBLE
                lyErrorData.visibility = View.GONE
                shimmerHome.visibility = View.GONE
            }
        }



        // Runs right after the request is queued, so the refresh spinner stops before the response
        // arrives.
        if (binding.swipeLayout.isRefreshing) {
            binding.swipeLayout.isRefreshing = false
        }



    }


    override fun onResume() {
        super.onResume()
        // Forwards the lifecycle to the IronSource SDK, relying on mActivity set in onViewCreated,
        // which runs before onResume.
        IronSource.onResume(mActivity!!)
    }


    override fun onPause() {
        super.onPause()
        // Pairs with onResume so the SDK sees the activity pause.
        IronSource.onPause(mActivity!!)
    }



}
