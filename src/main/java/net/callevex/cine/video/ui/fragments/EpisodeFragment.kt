/*
 * Shows the episode list passed in its arguments and, when a row is tapped, opens a VideoFragment
 * with that episode's streams through MainActivity.launchMovieFragment. While it is visible it
 * takes over the host's action bar: it sets the title, shows the up arrow and hides three menu
 * items. When it is destroyed it sets the up arrow according to the back stack and shows the
 * bottom menu again. Each time the view is created, the global Constants.ADS_COUNT is advanced and
 * an interstitial may be shown. IronSource is given the host activity on resume and on pause.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ironsource.mediationsdk.IronSource
import java.io.Serializable
import net.callevex.cine.video.R
import net.callevex.cine.video.adapters.SelectorEpisodeAdapter
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.databinding.FragmentEpisodeBinding
import net.callevex.cine.video.interfaces.OnClickListenerEpisode
import net.callevex.cine.video.models.Episode
import net.callevex.cine.video.models.Video
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.utils.Constants

/**
 * A simple [Fragment] subclass.
 */
class EpisodeFragment : Fragment(), OnClickListenerEpisode {

    /**
     * Assigned in onViewCreated from the arguments before setupRecyclerView hands it to the
     * adapter.
     */
    private lateinit var episodes: List<Episode>
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    private lateinit var mAdapter: SelectorEpisodeAdapter
    /**
     * Assigned in setupActionBar; stays null when the host is not a MainActivity.
     */
    private var mActivity: MainActivity? = null

    private lateinit var binding: FragmentEpisodeBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = FragmentEpisodeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The caller must store a serializable list of Episode under ARG_EPISODE. The list is read
        // again each time the view is created.
        episodes = arguments?.getSerializable(ARG_EPISODE) as MutableList<Episode>

        // Runs before the ad block because that block needs mActivity, which setupActionBar
        // assigns.
        setupActionBar()

        Constants.adsConfig?.let {

            if (it.adsEnable == "1" && it.ironsourceEnable == "1") {

                // The counter is global and climbs by one on each view creation; once it equals
                // ADS_COUNT_SHOW an interstitial is shown and it resets to 0. Example: with
                // ADS_COUNT_SHOW at 4, counts 1, 2 and 3 show nothing and 4 shows the ad.
                Constants.ADS_COUNT++

                if (Constants.ADS_COUNT == Constants.ADS_COUNT_SHOW) {
                    IronSourceAds.showIronSourceInterstitial(mActivity!!)
                    Constants.ADS_COUNT = 0
                }
            }
        }

        setupRecyclerView()

    }

    private fun setupActionBar() {

        mActivity = activity as? MainActivity
        setHasOptionsMenu(true)
        mActivity?.supportActionBar?.title = getString(R.string.episodes_title)
        mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupRecyclerView() {

        // This fragment is passed as the OnClickListenerEpisode, so row taps arrive in
        // onClickEpisode.
        mAdapter = SelectorEpisodeAdapter(episodes, this)
        mLinearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        binding.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = mLinearLayoutManager
            adapter = mAdapter
        }
    }

    override fun onClickEpisode(episode: Episode) {
        launchVideoFragment(episode.streams)
    }

    private fun launchVideoFragment(videos: List<Video>) {
        val bundle = Bundle()
        // The streams list is stored under the key "arg_videos" in the bundle passed to
        // launchMovieFragment along with the new VideoFragment.
        bundle.putSerializable("arg_videos", (videos as Serializable))
        mActivity?.launchMovieFragment(bundle, VideoFragment())
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // The share, terms and DMCA items of the host menu stay hidden while this screen is shown.
        menu.findItem(R.id.action_share).isVisible = false
        menu.findItem(R.id.action_terms).isVisible = false
        menu.findItem(R.id.action_dmca).isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The up arrow acts like Back on the host. Any other item goes to the default
            // handling, and that result is returned.
            android.R.id.home -> mActivity?.onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onDestroy() {
        try {

            // On leaving, the up arrow stays only if entries remain on the back stack. Any
            // exception, including a null mActivity, is logged, and super.onDestroy still runs.
            if ((mActivity!!.supportFragmentManager.backStackEntryCount > 0)) {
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

    override fun onResume() {
        super.onResume()
        // IronSource receives the host activity, not the fragment, for both the resume and the
        // pause call.
        IronSource.onResume(mActivity!!)
    }

    override fun onPause() {
        super.onPause()
        IronSource.onPause(mActivity!!)
    }

    companion object {
        const val ARG_EPISODE: String = "arg_episode"
    }

}
