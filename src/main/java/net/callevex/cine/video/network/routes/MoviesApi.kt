/*
 * Retrofit routes for paged movie lists; all three send page as a query parameter and expect a
 * Movie list.
 */
package net.callevex.cine.video.network.routes

import net.callevex.cine.video.models.Movie
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface MoviesApi {
    @GET("movies_premiere")
    fun getMoviesPremiere(@Query("page") page: Int): Call<List<Movie>>

    @GET("movies")
    fun getMovies(@Query("page") page: Int): Call<List<Movie>>

    /**
     * The genre id travels under the query key id, not genreId.
     */
    @GET("content_by_genre_id")
    fun getMovieByGenreId(@Query("id") id: Int, @Query("page") page: Int): Call<List<Movie>>

}
