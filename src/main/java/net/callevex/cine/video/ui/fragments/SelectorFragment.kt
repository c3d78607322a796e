/*
 * Shows a pick screen for one title passed in as a serialized SingleDetails: a header with its
 * title and two images, then a vertical list of either its videos (type "movie") or its seasons
 * (any other type). The fragment is the click listener for both list adapters. A click packs the
 * chosen streams or episodes into a Bundle and asks MainActivity to open VideoFragment or
 * EpisodeFragment. A counter kept in Constants decides when an IronSource interstitial appears.
 */
package net.callevex.cine.video.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.ironsource.mediationsdk.IronSource
import com.squareup.picasso.Picasso

import java.io.Serializable

import net.callevex.cine.video.R
import net.callevex.cine.video.adapters.SelectorMovieAdapter
import net.callevex.cine.video.adapters.SelectorSeasonAdapter
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.databinding.FragmentSelectorBinding
import net.callevex.cine.video.interfaces.OnClickListenerSelectorMovie
import net.callevex.cine.video.interfaces.OnClickListenerSelectorSeason
import net.callevex.cine.video.models.Episode
import net.callevex.cine.video.models.Season
import net.callevex.cine.video.models.SingleDetails
import net.callevex.cine.video.models.StreamVideo
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.Helpers

class SelectorFragment : Fragment(), OnClickListenerSelectorMovie, OnClickListenerSelectorSeason {

    /**
     * Set only in setupActionBar, so it is null until onViewCreated runs, and stays null if the
     * host activity is not a MainActivity.
     */
    private var mActivity: MainActivity? = null
    private lateinit var binding: FragmentSelectorBinding
    private lateinit var singleDetails: SingleDetails
    private var titleSelector: String? = null
    private lateinit var mAdapter: SelectorMovieAdapter
    private lateinit var sAdapter: SelectorSeasonAdapter
    private lateinit var mLinearLayoutManager: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSelectorBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The caller must put a SingleDetails under "arg_details"; if it is missing, the cast of
        // null throws.
        singleDetails = arguments?.getSerializable("arg_details") as SingleDetails
        // An empty title shows as "-" both here and in the action bar, which reads titleSelector
        // later.
        titleSelector = if (singleDetails.title.isNotEmpty()) singleDetails.title else "-"
        binding.tvTitle.text = titleSelector
        binding.tvTitle.isSelected = true
        loadImageContent(singleDetails.poster, binding.imgPoster)
        loadImageContent(singleDetails.cover, binding.imgThumb)

        // Must run before the ad block and the list setup because it assigns mActivity, which the
        // interstitial call dereferences with !!.
        setupActionBar()

        // IRONSOURCE ADS
        if (Constants.adsConfig?.adsEnable == "1" && Constants.adsConfig?.ironsourceEnable == "1") {
            // The counter lives in Constants, so it carries over between openings; with
            // ADS_COUNT_SHOW at 3, every third pass shows the interstitial and then resets the
            // count to 0.
            Constants.ADS_COUNT += 1
            if (Constants.ADS_COUNT == Constants.ADS_COUNT_SHOW) {
                IronSourceAds.showIronSourceInterstitial(mActivity!!)
                Constants.ADS_COUNT = 0
            }
        }

        setupRecyclerView()

    }

    private fun setupRecyclerView() {
        mLinearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Only the adapter for the chosen branch is created, so the other lateinit adapter field
        // stays uninitialized and must not be read.
        if (singleDetails.type == "movie") { // MOVIES
            mAdapter = SelectorMovieAdapter(singleDetails.videos, this@SelectorFragment)
            binding.recyclerView.apply {
                setHasFixedSize(true)
                layoutManager = mLinearLayoutManager
                adapter = mAdapter
            }
        } else { // SERIES
            sAdapter = SelectorSeasonAdapter(singleDetails.season, this@SelectorFragment)
            binding.recyclerView.apply {
                setHasFixedSize(true)
                layoutManager = mLinearLayoutManager
                adapter = sAdapter
            }
        }

    }

    private fun loadImageContent(urlImage: String?, imageView: ImageView) {
        Picasso.get()
            .load(urlImage)
            .fit()
            .placeholder(R.drawable.ic_poster_placeholder)
            .error(R.drawable.ic_poster_placeholder)
            .into(imageView)

    }

    private fun setupActionBar() {
        mActivity = activity as? MainActivity
        setHasOptionsMenu(true)
        (mActivity?.supportActionBar)?.title = titleSelector.toString()
        mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onClickSeason(season: Season) {
        // A season with no episodes shows a toast and opens nothing.
        if (season.episodes.size > 0) launchEpisodesFragment(season.episodes)
        else Helpers.showToast(context, getString(R.string.no_episodes))
    }

    override fun onClickVideo(video: StreamVideo) {
        if (video.streams.size > 0) {
            val arg = Bundle()
            // The stream list is stored as Serializable under "arg_videos", the key VideoFragment
            // is given to read.
            arg.putSerializable("arg_videos", video.streams as Serializable)
            mActivity?.launchMovieFragment(arg, VideoFragment())
        } else {
            Helpers.showToast(context, getString(R.string.no_movies))
        }
    }

    private fun launchEpisodesFragment(episodes: List<Episode>) {
        val arg = Bundle()
        arg.putSerializable("arg_episode", episodes as Serializable)
        mActivity?.launchMovieFragment(arg, EpisodeFragment())
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Hides the share, terms and DMCA items from the activity's menu while this screen is
        // shown.
        menu.findItem(R.id.action_share).isVisible = false
        menu.findItem(R.id.action_terms).isVisible = false
        menu.findItem(R.id.action_dmca).isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                mActivity?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        try {
            // The up arrow stays only while back stack entries remain. If mActivity is null, the
            // !! throws, and the catch below logs it, skipping the rest of the cleanup.
            val isBackstack = mActivity?.supportFragmentManager?.backStackEntryCount!! > 0
            if (isBackstack) mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true) else mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            mActivity?.showMenuBottom(true)
            // Stops this fragment from adding options menu items once it is destroyed.
            setHasOptionsMenu(false)
        } catch (ex: Exception) {
            Log.d("onDestroy", ex.toString())
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Forwards the lifecycle event to IronSource. This relies on mActivity having been set in
        // onViewCreated, or the !! throws.
        IronSource.onResume(mActivity!!)
    }

    override fun onPause() {
        super.onPause()
        IronSource.onPause(mActivity!!)
    }
}
