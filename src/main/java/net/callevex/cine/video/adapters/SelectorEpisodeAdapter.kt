/*
 * Shows episodes as title cards in a RecyclerView, some of which also hold an AppLovin native ad.
 * onCreateViewHolder inflates the shared card layout and stores the parent's context, and
 * onBindViewHolder later passes that context to the ad loader. Each bind decides whether the card
 * gets an ad, then fills in the title and click handler. Tapping a card hands its Episode to the
 * listener.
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
import net.callevex.cine.video.interfaces.OnClickListenerEpisode
import net.callevex.cine.video.models.Episode
import net.callevex.cine.video.utils.Constants

class SelectorEpisodeAdapter(
    private var episodes: List<*>,
    private var listener: OnClickListenerEpisode,
) : RecyclerView.Adapter<SelectorEpisodeAdapter.ViewHolder>() {
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_details_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Ads are considered only when both config flags equal "1". A null adsConfig skips this
        // block and leaves the ad slot's visibility as it already was.
        if (Constants.adsConfig?.adsEnable == "1") {
            if (Constants.adsConfig?.appLovinEnable == "1") {
                // Native ad on every Nth item, or on the first one when the list is shorter than N
                val adPosition = (holder.absoluteAdapterPosition + 1) % Constants.ADS_COUNT_NATIVE_ITEM_SHOW
                // Say ADS_COUNT_NATIVE_ITEM_SHOW were 4. A 3-item list then gets an ad only at
                // position 0, because no position p has (p + 1) % 4 == 0. A 10-item list gets ads
                // at positions 3 and 7.
                if (itemCount < Constants.ADS_COUNT_NATIVE_ITEM_SHOW && position == 0 || adPosition == 0) {
                    holder.loadAds(context)
                } else {
                    holder.binding.nativeAdLayout.visibility = View.GONE
                }
            }
        }
        // The list is untyped, so every element must be an Episode, or this cast throws
        // ClassCastException.
        val episode = episodes[position] as Episode
        holder.bind(episode)
    }

    override fun getItemCount(): Int = episodes.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val binding = ItemDetailsCardBinding.bind(view)
        fun bind(episode: Episode) {
            setListener(episode)
            // An empty name shows "-" so the card never has a blank title.
            binding.tvTitle.text =  episode.episodesName.ifEmpty { "-" }
        }

        private fun setListener(episode: Episode) {
            binding.card.setOnClickListener { listener.onClickEpisode(episode) }
        }

        fun loadAds(context: Context) {
            AppLovinAds.createNativeAd(context, binding.nativeAdLayout)
        }
    }
}
