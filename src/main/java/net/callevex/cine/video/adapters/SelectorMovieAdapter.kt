/*
 * Lists StreamVideo entries as title cards that the user taps to pick a stream, with a native ad
 * placed in some cards. The adapter keeps the parent context from view creation so that binding
 * can load ads into a card's nativeAdLayout. Each bind first settles the ad slot, then sets the
 * card's title and click handler. A click passes the bound StreamVideo to listenerVideo.
 */
package net.callevex.cine.video.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import net.callevex.cine.video.R
import net.callevex.cine.video.ads.AppLovinAds
import net.callevex.cine.video.databinding.ItemDetailsCardBinding
import net.callevex.cine.video.interfaces.OnClickListenerSelectorMovie
import net.callevex.cine.video.models.StreamVideo
import net.callevex.cine.video.utils.Constants

class SelectorMovieAdapter(
    private var streams: List<StreamVideo> = ArrayList(),
    private var listenerVideo: OnClickListenerSelectorMovie,
) : RecyclerView.Adapter<SelectorMovieAdapter.ViewHolder>() {
    /**
     * Set in onCreateViewHolder. RecyclerView creates a holder before binding it, so the value is
     * ready by the time onBindViewHolder reads it.
     */
    private lateinit var context: Context
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_details_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (Constants.adsConfig?.adsEnable == "1") {
            if (Constants.adsConfig?.appLovinEnable == "1") {
                // Native ad on every Nth item, or on the first one when the list is shorter than N
                val adPosition = (holder.absoluteAdapterPosition + 1) % Constants.ADS_COUNT_NATIVE_ITEM_SHOW
                // The second test uses absoluteAdapterPosition while the first uses the bind
                // position. With a threshold of 4, an 8-item list shows ads at positions 3 and 7.
                if (itemCount < Constants.ADS_COUNT_NATIVE_ITEM_SHOW && position == 0 || adPosition == 0) {
                    holder.loadAds(context)
                } else {
                    holder.binding.nativeAdLayout.visibility = View.GONE
                }
            }
        }
        // Unlike the episode and video adapters, this list is typed, so no cast is needed.
        val streamVideo = streams[position]
        holder.bind(streamVideo)

    }


    override fun getItemCount(): Int {
        return streams.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val binding = ItemDetailsCardBinding.bind(view)
        fun bind(streamVideo: StreamVideo) {
            setListenerMovie(streamVideo)
            // A blank label falls back to "-".
            binding.tvTitle.text = streamVideo.label.ifEmpty { "-" }
        }

        private fun setListenerMovie(streamVideo: StreamVideo) {
            // The handler is replaced on every bind, so a recycled card always reports the stream
            // it currently shows.
            binding.card.setOnClickListener {
                listenerVideo.onClickVideo(streamVideo)
            }
        }

        fun loadAds(context: Context) {
            AppLovinAds.createNativeAd(context, binding.nativeAdLayout)
        }
    }
}
