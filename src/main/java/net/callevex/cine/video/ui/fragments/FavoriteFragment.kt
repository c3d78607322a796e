/*
 * Shows the favorite movies stored in the local database as a flexbox grid and reloads them on
 * swipe-to-refresh. Loading and deleting both run the database call on the IO dispatcher, then
 * resume on the main thread and stop early if the fragment is no longer added. Each time the view
 * is created, it also adds to a shared interstitial ad counter. Tapping an item opens
 * ContentFragment with the converted movie. Deleting an item removes it from both the database and
 * the adapter, and shows the empty message once none remain.
 */
package net.callevex.cine.video.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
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
import net.callevex.cine.video.adapters.FavoritesAdapter
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.database.MovieEntity
import net.callevex.cine.video.databinding.FragmentFavoriteBinding
import net.callevex.cine.video.interfaces.OnClickListenerFavorite
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.ConverterModels
import net.callevex.cine.video.utils.Helpers

/**
 * A simple {@link Fragment} subclass.
 */
class FavoriteFragment : Fragment(), OnClickListenerFavorite {

    private lateinit var binding: FragmentFavoriteBinding
    private lateinit var mGridLayout: GridLayoutManager
    private lateinit var mAdapter: FavoritesAdapter
    /**
     * Set by setupActionBar and stays null if the host is not a MainActivity, yet the ad step and
     * the IronSource lifecycle calls unwrap it with !!.
     */
    private var mActivity: MainActivity? = null
    /**
     * Assigned only by loadDataEntity, so setupRecyclerView must run after a completed query.
     */
    private lateinit var moviesEntity: List<MovieEntity>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentFavoriteBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the ad block, because it assigns mActivity, which that block
        // dereferences.
        setupActionBar()

        if (Constants.adsConfig?.adsEnable == "1") {
            if (Constants.adsConfig?.ironsourceEnable == "1") {
                // The counter lives in Constants and is shared with other screens; if
                // ADS_COUNT_SHOW were 3, the third entry shows the ad and resets the count to 0.
                Constants.ADS_COUNT += 1
                if (Constants.ADS_COUNT == Constants.ADS_COUNT_SHOW) {
                    IronSourceAds.showIronSourceInterstitial(mActivity!!)
                    Constants.ADS_COUNT = 0
                }
            }
        }

        initComponent()
    }

    private fun initComponent() {
        loadDataEntity()

        binding.swipeLayout.run {
            setOnRefreshListener {
                loadDataEntity()
            }
        }
    }

    private fun setupActionBar() {
        mActivity = activity as? MainActivity
        setHasOptionsMenu(true)
        mActivity?.supportActionBar?.title = getString(R.string.menu_bottom_favorites)
    }

    private fun loadDataEntity() {
        CoroutineScope(Dispatchers.Main).launch {
            moviesEntity = withContext(Dispatchers.IO) {
                MovieApplication.database.movieDao().getAllFavoriteMovies()
            }
            // The query may finish after the fragment is detached, and getString would then throw
            // because there is no context.
            if (!isAdded) return@launch

            if (moviesEntity.isEmpty()) {
                showNoData(true)
            } else {
                setupRecyclerView()
            }

            // The first load is not started by a swipe, so the flag is false and nothing changes.
            if (binding.swipeLayout.isRefreshing) {
                binding.swipeLayout.isRefreshing = false
            }
        }
    }

    private fun showNoData(isVisible: Boolean = true) {
        if (isVisible) {
            binding.lyErrorData.visibility = View.VISIBLE
            binding.tvErrorData.text = getString(R.string.no_favorites)
        } else {
            binding.lyErrorData.visibility = View.GONE
            binding.tvErrorData.text = getString(R.string.no_favorites)
        }
    }

    private fun setupRecyclerView() {
        // Builds a new adapter and layout manager on every load, so a refresh replaces the list
        // with the new query result.
        mAdapter = FavoritesAdapter(moviesEntity, this)
        val mLayoutManager = FlexboxLayoutManager(context)
        mLayoutManager.flexDirection = FlexDirection.ROW
        mLayoutManager.justifyContent = JustifyContent.SPACE_BETWEEN
        binding.recyclerView.run {
            setHasFixedSize(true)
            layoutManager = mLayoutManager
            adapter = mAdapter
        }
    }

    override fun onClickFavorite(movieEntity: MovieEntity) {
        Bundle().apply {
            putSerializable("arg_movie", ConverterModels.entityToMovie(movieEntity))
            // Inside apply, this is the Bundle, so the argument travels with the fragment launch.
            mActivity?.launchMovieFragment(this, ContentFragment())
        }
    }

    override fun onClickDeleteFavorite(movieEntity: MovieEntity) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                MovieApplication.database.movieDao().deleteFavoriteMovie(movieEntity)
            }
            if (!isAdded) return@launch
            Helpers.showToast(context, getString(R.string.remove_favorite))
            // Runs only after the IO delete returns; if the delete throws, the coroutine ends
            // before the adapter changes.
            mAdapter.delete(movieEntity)

            // Deleting the only remaining item leaves itemCount at 0 and shows the empty message.
            if (mAdapter.itemCount <= 0) {
                showNoData(true)
            } else {
                showNoData(false)
            }
        }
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
