/*
 * Declares the general search GET, which sends the query text under the key q together with page.
 */
package net.callevex.cine.video.network.routes

import net.callevex.cine.video.models.SearchGeneral
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchGeneralApi {
    @GET("search_general")
    fun getSearchGeneralData(@Query("q") query: String, @Query("page") page: Int): Call<SearchGeneral>
}
