/*
 * Retrofit interface whose one GET fetches the home content, parsed into HomeMain.
 */
package net.callevex.cine.video.network.routes

import net.callevex.cine.video.models.HomeMain
import retrofit2.Call
import retrofit2.http.GET

interface HomeContentApi {
    @GET("home_content_for_android")
    fun getHomeContent(): Call<HomeMain>
}
