/*
 * Shows a list of stream choices and opens the tapped one in the external player through a typed
 * ACTION_VIEW intent. While shown it sets the action bar title and Up arrow; onDestroy gives back
 * the Up arrow state and the bottom navigation that launching it had hidden.
 */
package net.callevex.cine.video.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import net.callevex.cine.video.adapters.SelectorVideoAdapter
import net.callevex.cine.video.databinding.FragmentVideoBinding
import net.callevex.cine.video.interfaces.OnClickListenerVideo
import net.callevex.cine.video.models.Video
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.utils.Constants

/**
 * Lists the videos passed in "arg_videos" and hands the picked one to the external player.
 */
class VideoFragment : Fragment(), OnClickListenerVideo {

    private var mActivity: MainActivity? = null
    private lateinit var binding: FragmentVideoBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentVideoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments must carry arg_videos as a serialized list; when it is missing, casting
        // the null result throws.
        val videos = arguments?.getSerializable("arg_videos") as List<*>
        mActivity = activity as? MainActivity
        // Needed so that Up reaches onOptionsItemSelected in this fragment.
        setHasOptionsMenu(true)
        mActivity?.supportActionBar?.title = Constants.titleMoviePlayer
        mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = SelectorVideoAdapter(videos, this)
    }

    override fun onClickVideo(video: Video) {
        val intent = Intent(Intent.ACTION_VIEW)
        // setData and setType each clear the other, so both are set in one call.
        intent.setDataAndType(Uri.parse(video.fileUrl), "video/*")
        // Restricting the package sends the stream straight to that player instead of a chooser.
        intent.setPackage(Constants.PACKAGE_PLAYER)
        intent.putExtra(Intent.EXTRA_TITLE, Constants.titleMoviePlayer)
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up acts as Back, popping the entry that launchMovieFragment pushed.
            mActivity?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        try {
            // The Up arrow stays only while screens remain on the back stack; the try catches a
            // null or detached activity and only logs it.
            val hasBackStack = mActivity!!.supportFragmentManager.backStackEntryCount > 0
            mActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(hasBackStack)
            mActivity?.showMenuBottom(true)
            setHasOptionsMenu(false)
        } catch (e: Exception) {
            Log.d("onDestroy", e.toString())
        }
        super.onDestroy()
    }
}
