/*
 * Shows one movie's detail screen from a Movie passed in the fragment arguments, filling the view
 * binding with text, rating and images. It also lets the user toggle the movie as a favorite in
 * the local database, share it, or fetch its playable details. onViewCreated drives the flow: it
 * reads the argument, sets up the action bar (which also captures the host MainActivity that later
 * calls rely on), counts views toward an interstitial ad, then binds fields and wires click
 * listeners. Pressing play enqueues a SingleDetails request, and on success the body goes to a
 * SelectorFragment through the activity.
 */
package net.callevex.cine.video.ui.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.material.checkbox.MaterialCheckBox
import com.ironsource.mediationsdk.IronSource
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.callevex.cine.video.MovieApplication
import net.callevex.cine.video.R
import net.callevex.cine.video.ads.AppLovinAds
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.database.MovieEntity
import net.callevex.cine.video.databinding.FragmentContentBinding
import net.callevex.cine.video.models.Movie
import net.callevex.cine.video.models.SingleDetails
import net.callevex.cine.video.network.providers.SingleDetailsProvider
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.ConverterModels
import net.callevex.cine.video.utils.Helpers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

@Suppress("PropertyName", "PLATFORM_EXTENSION_SHADOWED_BY_MEMBER", "KotlinConstantConditions",
    "SpellCheckingInspection"
)
class ContentFragment : Fragment() {

    /**
     * Assigned only in onViewCreated from the "arg_movie" argument, so reading it earlier throws.
     */
    private lateinit var movie: Movie
    /**
     * Holds "-" when the movie title is empty, and is shared by the action bar title and the title
     * text.
     */
    private var titlePoster: String? = null
    /**
     * Null until setupActionBar runs, and stays null if the host is not a MainActivity, in which
     * case every !! use below throws.
     */
    private var mActivity: MainActivity? = null
    private lateinit var binding: FragmentContentBinding
    /**
     * Overwritten by each database read, so saveFavorite decides from a fresh query rather than
     * this cached value.
     */
    private var isFavorite: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentContentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing or non-Movie argument makes this cast fail and crashes the screen.
        movie = arguments?.getSerializable("arg_movie") as Movie
        titlePoster = if (movie.title.isEmpty()) "-" else movie.title
        // Must run before the ad block because it assigns mActivity, which the interstitial call
        // dereferences with !!.
        setupActionBar()
        if (Constants.adsConfig?.adsEnable == "1" && Constants.adsConfig?.ironsourceEnable == "1"){
            // ADS_COUNT is a shared global, so openings of any screen that bumps it add up. With
            // ADS_COUNT_SHOW = 3, every third counted opening shows the interstitial and resets
            // the count to 0.
            Constants.ADS_COUNT += 1
            if (Constants.ADS_COUNT == Constants.ADS_COUNT_SHOW){
                IronSourceAds.showIronSourceInterstitial(mActivity!!)
                Constants.ADS_COUNT = 0
            }
        }
        if (Constants.adsConfig?.adsEnable == "1" && Constants.adsConfig?.appLovinEnable == "1"){
            AppLovinAds.createNativeAd(context, binding.nativeAdLayout)
        }


        binding.tvQuality.text = movie.quality.ifEmpty { "HD" }.uppercase(Locale.ROOT)
        isFavoriteMovie(movie, binding.cbFavorite)
        binding.tvTitle.text = titlePoster
        binding.tvTitle.isSelected = true
        // A NaN rating falls back to 4.0. The stars get half the value on a ten-point scale, so
        // 7.6 shows 3.8 stars, and the text truncates to "7/10".
        val rating = if (movie.rating.isNaN()) 4.0F else movie.rating.toFloat()
        binding.ratingBar.rating = rating/2
        binding.numRating.text = "${rating.toInt()}/10"
        binding.tvDetails.text = movie.details.ifEmpty { "-" }
        binding.tvDirectorName.text = movie.director.ifEmpty { "-" }
        binding.tvReleaseDate.text = movie.release.ifEmpty { "-" }
        binding.tvRuntimeData.text = movie.runtime.ifEmpty { "-" }
        binding.tvGenreName.text = movie.genre.ifEmpty { "-" }
        // Stored globally so the player screen can read the title later.
        Constants.titleMoviePlayer = movie.title

        // The listener is attached whenever repEnable is true, but only the licence check makes
        // the row visible.
        if (Constants.configApp?.appConfig?.repEnable == true){
            if (Helpers.isNotBotLicence(mActivity!!)) binding.linearPlay.visibility = View.VISIBLE
            binding.linearPlay.setOnClickListener {
                if (Helpers.checkPackPlayer(mActivity)) {
                    // Any type other than "movie" is sent as "tvseries".
                    val typeMovie = getTypeMovie(movie.type)
                    val idMovie = movie.idMovie
                    getSingleDetails(typeMovie, idMovie)
                } else mActivity?.installPlayer()
            }
        }

        binding.cbFavorite.setOnClickListener { saveFavorite(movie) }
        binding.imgGift.setOnClickListener { mActivity?.showMoreApps() }
        binding.imgShare.setOnClickListener {
            Helpers.shareApp(
                context,
                movie.title
            )
        }

        loadImageContent(movie.poster, binding.imgPoster)
        loadImageContent(movie.cover, binding.imgThumb)
    }

    private fun getSingleDetails(type: String, idMovie: Long) {
        Log.d("API", "type: $type id: $idMovie")
        // Disabling the row blocks repeated taps until one of the callbacks re-enables it.
        binding.linearPlay.isEnabled = false
        binding.progressBar.visibility = View.VISIBLE
        // When mActivity is null, no call is built or enqueued, so neither callback runs to
        // restore the row and spinner.
        val call = mActivity?.let {
            val provider = SingleDetailsProvider(it)
            provider.getSingleDetails(type, idMovie.toString())
        }
        call?.enqueue(object : Callback<SingleDetails> {
            override fun onResponse(call: Call<SingleDetails>, response: Response<SingleDetails>) {
                // A successful response with a null body still reaches launchFragment with null. A
                // non-2xx response only restores the UI, without a message.
                if (response.isSuccessful) {
                    binding.linearPlay.isEnabled = true
                    binding.progressBar.visibility = View.GONE
                    val details = response.body()
                    launchFragment(details)
                }else {
                    binding.linearPlay.isEnabled = true
                    binding.progressBar.visibility = View.GONE
                }
            }
            override fun onFailure(call: Call<SingleDetails>, t: Throwable) {
                // Skips view and resource access once the fragment is detached, since getString
                // needs an attached context.
                if (!isAdded) return
                binding.linearPlay.isEnabled = true
                binding.progressBar.visibility = View.GONE
                Helpers.showToast(context, getString(R.string.error_get_details_data))
            }
        })
    }

    private fun loadImageContent(urlImage: String, imageView: ImageView) {
        // fit() delays loading until the ImageView has been measured. The same placeholder
        // drawable is shown while loading and after an error.
        Picasso.get().load(urlImage).fit()
            .placeholder(R.drawable.ic_poster_placeholder)
            .error(R.drawable.ic_poster_placeholder).into(imageView)
    }

    private fun getTypeMovie(type: String): String {
        return when (type) {
            "movie" -> type
            else -> "tvseries"
        }
    }

    private fun launchFragment(details: SingleDetails?) {
        val bundle = Bundle()
        // The details are stored under "arg_details" and may be null.
        bundle.putSerializable("arg_details", details)
        mActivity?.launchMovieFragment(bundle, SelectorFragment())
    }

    @Suppress("PLATFORM_EXTENSION_SHADOWED_BY_MEMBER")
    @SuppressLint("UseRequireInsteadOfGet", "ApplySharedPref")
    private fun setupActionBar() {
        // The safe cast yields null instead of throwing when the host activity is of another type.
        mActivity = activity as? MainActivity
        setHasOptionsMenu(true)
        mActivity?.supportActionBar?.title = titlePoster
        mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun saveFavorite(movie: Movie) {
        // Each tap runs a read, then a delete or insert, on the IO dispatcher and returns to Main
        // for the toast. An existing favorite is removed, and a missing one is converted with
        // ConverterModels and inserted. The scope is not tied to the fragment, hence the isAdded
        // checks before the toasts.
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
                val movieConverted: MovieEntity = ConverterModels.movieToEntity(movie)
                withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().addFavoriteMovie(movieConverted)
                }
                if (!isAdded) return@launch
                Helpers.showToast(context, getString(R.string.save_favorite))
            }
        }
    }

    /**
     * The checkbox starts in its default state and is corrected once the database read returns.
     * Later taps change its checked state through the widget itself, not through this method.
     */
    private fun isFavoriteMovie(movie: Movie, favorite: MaterialCheckBox) {
        CoroutineScope(Dispatchers.Main).launch {
            isFavorite = withContext(Dispatchers.IO) {
                    MovieApplication.database.movieDao().getFavoriteMovieById(movie.idMovie)
                }
            favorite.isChecked = isFavorite
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Hides the share item that the activity's menu contributes while this screen is shown.
        menu.findItem(R.id.action_share).isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            android.R.id.home ->{
                // Routes the action bar up arrow to the activity's back handling.
                mActivity?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Forwards the lifecycle to the IronSource SDK and depends on mActivity having been set in
        // onViewCreated.
        IronSource.onResume(mActivity!!)
    }

    override fun onPause() {
        super.onPause()
        IronSource.onPause(mActivity!!)
    }

    override fun onDestroy() {
        // Restores the host's up arrow according to whether back stack entries remain, and shows
        // the bottom menu again. Any exception, including a null mActivity hitting !!, is only
        // logged so super.onDestroy still runs.
        try {
            val supportFragmentManager = mActivity!!.supportFragmentManager
            if (supportFragmentManager.backStackEntryCount > 0){
                mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            } else mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            mActivity?.showMenuBottom(true)
            setHasOptionsMenu(false)
        }catch (e: Exception){
            Log.d("onDestroy", e.toString())
        }
        super.onDestroy()
    }
}
