/*
 * A single GET fetches the details for one item, with type and id both sent as string query
 * parameters.
 */
package net.callevex.cine.video.network.routes

import net.callevex.cine.video.models.SingleDetails
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SingleDetailsApi {
    @GET("single_details")
    fun getSingleDetails(@Query("type") type: String, @Query("id") id: String): Call<SingleDetails>
}
