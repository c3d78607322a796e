/*
 * Forwards paged movie requests to MoviesApi and returns each one as an unsent Call, or null when
 * the route is missing.
 */
package net.callevex.cine.video.network.providers

import android.app.Activity
import net.callevex.cine.video.models.Movie
import net.callevex.cine.video.network.api.ApiRoutes
import net.callevex.cine.video.network.routes.MoviesApi
import retrofit2.Call

class MoviesProvider(val activity: Activity) {
    private var moviesApi: MoviesApi? = ApiRoutes(activity).moviesRoute

    fun getMoviesPremiere(page: Int): Call<List<Movie>>? {
        return moviesApi?.getMoviesPremiere(page)
    }

    fun getMovies(page: Int): Call<List<Movie>>? {
        return moviesApi?.getMovies(page)
    }

    /**
     * genreId is sent as the id query parameter, so genreId 3 with page 2 gives
     * content_by_genre_id?id=3&page=2.
     */
    fun getMoviesByGenreId(genreId: Int, page: Int): Call<List<Movie>>? {
        return moviesApi?.getMovieByGenreId(genreId, page)
    }
}
