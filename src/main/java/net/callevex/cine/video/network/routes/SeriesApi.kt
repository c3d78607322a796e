/*
 * Retrofit routes for paged series lists, both parsed into Movie objects, so series reuse the
 * movie model.
 */
package net.callevex.cine.video.network.routes

import net.callevex.cine.video.models.Movie
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SeriesApi {
    @GET("tvseries_premiere")
    fun getSeriesPremiere(@Query("page") page: Int): Call<List<Movie>>

    @GET("tvseries")
    fun getSeries(@Query("page") page: Int): Call<List<Movie>>
}
