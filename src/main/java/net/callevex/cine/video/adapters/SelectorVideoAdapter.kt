/*
 * Presents Video entries as title cards for choosing a video, with native ads placed in some of
 * them. The context stored at view creation lets binding call AppLovinAds.createNativeAd on a
 * card's ad layout. Binding applies the ad rule, then shows the label and attaches a click
 * handler. The handler passes the bound Video to the listener.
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
import net.callevex.cine.video.interfaces.OnClickListenerVideo
import net.callevex.cine.video.models.Video
import net.callevex.cine.video.utils.Constants

class SelectorVideoAdapter(
    private var streams: List<*>,
    private var listener: OnClickListenerVideo
) : RecyclerView.Adapter<SelectorVideoAdapter.ViewHolder>() {

    /**
     * Taken from the parent in onCreateViewHolder. onBindViewHolder depends on this having run
     * first for the holder it binds.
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
                // Example with a threshold of 3: a 2-item list shows an ad at position 0 only,
                // while a 7-item list shows them at positions 2 and 5.
                if (itemCount < Constants.ADS_COUNT_NATIVE_ITEM_SHOW && position == 0 || adPosition == 0) {
                    holder.loadAds(context)
                } else {
                    holder.binding.nativeAdLayout.visibility = View.GONE
                }
            }
        }
        // The list is declared as List<*>, so each element must be a Video, or this cast throws
        // ClassCastException.
        val alternativeVideo = streams[position] as Video
        holder.bind(alternativeVideo)
    }

    override fun getItemCount(): Int = streams.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val binding = ItemDetailsCardBinding.bind(view)
        fun bind(video: Video) {
            setListener(video)
            // Empty labels are replaced by "-".
            binding.tvTitle.text = video.label.ifEmpty { "-" }
        }

        private fun setListener(video: Video) {
            binding.card.setOnClickListener {
                // Re-attached on each bind so the callback matches the video now shown in this
                // card.
                listener.onClickVideo(video)
            }
        }

        fun loadAds(context: Context) {
            AppLovinAds.createNativeAd(context, binding.nativeAdLayout)
        }
    }
}
