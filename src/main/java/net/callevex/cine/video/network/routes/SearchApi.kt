package net.callevex.cine.video.network.routes

import net.callevex.cine.video.models.Search
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchApi {
    /**
     * type is "movie" or "tvseries"; the reply fills the list of that type.
     */
    @GET("search")
    fun getSearchData(@Query("q") query: String, @Query("type") type: String, @Query("page") page: Int): Call<Search>
}
