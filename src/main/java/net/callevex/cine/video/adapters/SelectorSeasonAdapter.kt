/*
 * Shows seasons as tappable title cards, with an AppLovin native ad placed into some of them. The
 * context captured in onCreateViewHolder is reused by onBindViewHolder for ad loading. Binding
 * checks the ad flags and the position rule, then writes the season name and a click handler. A
 * click gives the chosen Season to listenerSeason.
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
import net.callevex.cine.video.interfaces.OnClickListenerSelectorSeason
import net.callevex.cine.video.models.Season
import net.callevex.cine.video.utils.Constants

class SelectorSeasonAdapter(
    private var seasons: List<Season> = ArrayList(),
    private var listenerSeason: OnClickListenerSelectorSeason,
) : RecyclerView.Adapter<SelectorSeasonAdapter.ViewHolder>() {
    /**
     * Filled by onCreateViewHolder. It must hold a value before loadAds runs, which holds because
     * holders are always created before they are bound.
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
                // With a threshold of 5 and 2 seasons, only position 0 gets an ad. With 12
                // seasons, positions 4 and 9 do, since (p + 1) % 5 == 0 there.
                if (itemCount < Constants.ADS_COUNT_NATIVE_ITEM_SHOW && position == 0 || adPosition == 0) {
                    holder.loadAds(context)
                } else {
                    // Cards outside the ad rule have their ad slot collapsed so it takes up no
                    // space.
                    holder.binding.nativeAdLayout.visibility = View.GONE
                }
            }
        }
        val season = seasons[position]
        holder.bind(season)
    }

    override fun getItemCount(): Int {
        return seasons.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val binding = ItemDetailsCardBinding.bind(view)
        fun bind(season: Season) {
            setListenerSeason(season)
            // An empty seasonsName is shown as "-".
            binding.tvTitle.text = season.seasonsName.ifEmpty { "-" }
        }

        private fun setListenerSeason(season: Season) {
            binding.card.setOnClickListener {
                // Set anew on every bind, so a reused holder calls back with its current season
                // rather than an earlier one.
                listenerSeason.onClickSeason(season)
            }
        }

        fun loadAds(context: Context) {
            AppLovinAds.createNativeAd(context, binding.nativeAdLayout)
        }
    }
}
