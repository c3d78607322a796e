/*
 * Retrofit interface whose single GET returns the genres as a list.
 */
package net.callevex.cine.video.network.routes

import net.callevex.cine.video.models.Genre
import retrofit2.Call
import retrofit2.http.GET

interface GenresApi {
    @GET("all_genre")
    fun getGenres(): Call<List<Genre>>
}
