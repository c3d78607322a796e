/*
 * Shows the home screen as a vertical list of genre sections. Each section has a title, a "more"
 * button and a horizontal carousel of that genre's movies. Every bind builds a fresh MoviesAdapter
 * for the carousel and passes the HomeFragment to it as the movie click listener. The "more"
 * button calls back into the same fragment with the genre's id and title. The row also requests a
 * native ad when ads are enabled.
 */
package net.callevex.cine.video.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.callevex.cine.video.R
import net.callevex.cine.video.ads.AppLovinAds
import net.callevex.cine.video.databinding.ItemGenreHomeBinding
import net.callevex.cine.video.models.HomeGenre
import net.callevex.cine.video.ui.fragments.HomeFragment
import net.callevex.cine.video.utils.Constants

class GenreHomeAdapter(
    private val homeContext: HomeFragment,
    private var genresHome: MutableList<HomeGenre> = arrayListOf(),
    private var hideFavorite: Boolean = false,
) : RecyclerView.Adapter<GenreHomeAdapter.ViewHolder>() {
    /**
     * Captured from the parent in onCreateViewHolder and read later in bind; this works because
     * RecyclerView always creates a holder before binding it.
     */
    private lateinit var context: Context
    /**
     * Reassigned on every bind, so this and the layout manager below only hold the objects of the
     * most recently bound section.
     */
    private lateinit var mAdapter: MoviesAdapter
    private lateinit var mLinearLayoutManager: LinearLayoutManager

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_genre_home, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(genresHome[position])
    }

    override fun getItemCount(): Int = genresHome.size

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val binding = ItemGenreHomeBinding.bind(view)
        fun bind(genre: HomeGenre) {
            // The listener is set again on every bind, so a recycled row opens the genre it now
            // shows rather than the one it showed before.
            setMoreGenre(genre)

            // An empty title is shown as "Genre: -".
            binding.tvGenresTitle.text =
                "Genre: ${genre.title.ifEmpty { "-" }}"

            // hideFavorite is passed down, so every carousel hides its favorite checkboxes when
            // this adapter does.
            mAdapter = MoviesAdapter(genre.movies, homeContext, hideFavorite)
            mLinearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

            binding.recyclerViewGenres.setHasFixedSize(true)
            binding.recyclerViewGenres.layoutManager = mLinearLayoutManager
            binding.recyclerViewGenres.adapter = mAdapter

            // The ad is requested only when adsConfig is non-null and adsEnable is exactly the
            // string "1"; a null config shows no ad, and each rebind requests another ad.
            if (Constants.adsConfig?.adsEnable == "1") {
                AppLovinAds.createNativeAd(context, binding.nativeAdLayoutGenres)
            }
        }

        private fun setMoreGenre(genre: HomeGenre) {
            binding.btnMoreGenres.setOnClickListener {
                homeContext.launchFragmentGenreById(genre.id, genre.title)
            }
        }
    }
}
