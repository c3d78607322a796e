/*
 * Shows a list of genre names. A tap on a row hands that row's Genre object to the
 * OnClickListenerGenre passed in by the caller.
 */
package net.callevex.cine.video.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.callevex.cine.video.R
import net.callevex.cine.video.databinding.ItemGenreBinding
import net.callevex.cine.video.interfaces.OnClickListenerGenre
import net.callevex.cine.video.models.Genre

class GenresAdapter(
    private var genres: MutableList<Genre> = mutableListOf(),
    private var listenerGenre: OnClickListenerGenre
) : RecyclerView.Adapter<GenresAdapter.ViewHolder>() {
    /**
     * Set from the parent in onCreateViewHolder before any bind runs.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_genre, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(genres[position])
    }

    override fun getItemCount(): Int = genres.size

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val binding: ItemGenreBinding = ItemGenreBinding.bind(view)
        fun bind(genre: Genre) {
            // The click listener is replaced on each bind, so a recycled view reports the genre it
            // currently shows.
            setListener(genre)

            // An empty title is shown as "-".
            binding.tvGenreName.text =  genre.title.ifEmpty { "-" }
            // A TextView only runs a marquee while it is selected, so setting this lets a long
            // name scroll if the layout uses marquee ellipsizing.
            binding.tvGenreName.isSelected = true
        }

        private fun setListener(genre: Genre) {
            binding.root.setOnClickListener { listenerGenre.onClickGenre(genre) }
        }
    }
}
