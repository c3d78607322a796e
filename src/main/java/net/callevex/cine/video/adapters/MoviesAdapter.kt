/*
 * Shows movie cards with a cover, title, quality badge, star rating and favorite checkbox. Taps on
 * the card and on the checkbox are forwarded to an OnClickListenerMovie. Each checkbox's state is
 * loaded asynchronously from the database DAO. The list changes through setMovies, add, update and
 * delete; the last three find items with equals via contains and indexOf, then send the matching
 * notify call.
 */
package net.callevex.cine.video.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.callevex.cine.video.MovieApplication
import net.callevex.cine.video.R
import net.callevex.cine.video.databinding.ItemMovieMinBinding
import net.callevex.cine.video.interfaces.OnClickListenerMovie
import net.callevex.cine.video.models.Movie

open class MoviesAdapter(
    private var movies: MutableList<Movie> = arrayListOf(),
    private var listenerMovie: OnClickListenerMovie,
    private var hideFavorite: Boolean = false
) : RecyclerView.Adapter<MoviesAdapter.ViewHolder>() {
    private lateinit var context: Context
    /**
     * Shared by every row, so it holds the result of whichever favorite lookup finished last.
     */
    private var isFavorite: Boolean = false
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_movie_min, parent, false))
    }

    override fun onBindViewHolder(holder: MoviesAdapter.ViewHolder, position: Int) {
        holder.bind(movies[position])
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val binding = ItemMovieMinBinding.bind(view)
        fun bind(movie: Movie) {
            setListener(movie)
            // With hideFavorite set, the checkbox is hidden and no database lookup is made.
            if (hideFavorite) binding.cbFavorite.visibility = View.GONE else isFavoriteMovie(movie, binding.cbFavorite)
            // A blank quality falls back to "HD", and any value is uppercased, so "cam" shows as
            // "CAM".
            binding.tvQuality.text = movie.quality.ifEmpty { "HD" }.uppercase()
            binding.tvTitle.text =  movie.title.ifEmpty { "-" }
            binding.tvTitle.isSelected = true
            // A NaN rating falls back to 4; the value is then halved for the bar, so 7.0 shows 3.5
            // stars and the fallback shows 2.
            val rating = if (movie.rating.isNaN()) 4f else movie.rating.toFloat()
            binding.ratingBar.rating = rating/2
            // fit() scales the image to the ImageView's bounds; the placeholder shows while
            // loading and also when loading fails.
            Picasso.get()
                .load(movie.cover)
                .fit()
                .placeholder(R.drawable.ic_poster_placeholder)
                .error(R.drawable.ic_poster_placeholder)
                .into(binding.imgCover)
        }

        private fun setListener(movie: Movie) {
            binding.root.setOnClickListener { listenerMovie.onClickMovie(movie) }
            // The checkbox toggles its own checked state; the listener only reports the movie so
            // the caller can change the stored favorite.
            binding.cbFavorite.setOnClickListener {
                listenerMovie.onClickFavoriteMovie(movie)
            }
        }
    }

    // Looks up the favorite state in the database off the main thread, then updates the checkbox
    private fun isFavoriteMovie(movie: Movie, favorite: MaterialCheckBox){
        // The DAO query runs on IO. The checkbox is updated back on Main once the lookup returns,
        // unless the row has been rebound to another movie meanwhile.
        favorite.tag = movie.idMovie
        CoroutineScope(Dispatchers.Main).launch {
            isFavorite = withContext(Dispatchers.IO) {
                MovieApplication.database.movieDao().getFavoriteMovieById(movie.idMovie)
            }
            if (favorite.tag == movie.idMovie) favorite.isChecked = isFavorite
        }
    }

    override fun getItemCount(): Int = movies.size

    /**
     * Keeps the given list itself rather than a copy and redraws every row.
     */
    fun setMovies(movies: MutableList<Movie>) {
        this.movies = movies
        notifyDataSetChanged()
    }

    /**
     * A movie equal to one already present is ignored; new items go at the end, so with 3 items
     * the insert is reported at index 3.
     */
    fun add(movie: Movie) {
        if (movie in movies) return
        movies.add(movie)
        notifyItemInserted(movies.size - 1)
    }

    /**
     * Finds the row by equals, so the new object must equal the old one while carrying new data; a
     * movie that is not found is ignored.
     */
    fun update(movie: Movie) {
        val index = movies.indexOf(movie)
        if (index != -1) {
            movies[index] = movie
            notifyItemChanged(index)
        }
    }

    /**
     * Removes only the first equal match; if no movie matches, nothing happens.
     */
    fun delete(movie: Movie) {
        val index = movies.indexOf(movie)
        if (index != -1) {
            movies.removeAt(index)
            notifyItemRemoved(index)
        }
    }
}
