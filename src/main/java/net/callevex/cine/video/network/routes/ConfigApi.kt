/*
 * Declares the parameterless GET that Retrofit turns into the config request.
 */
package net.callevex.cine.video.network.routes

import net.callevex.cine.video.models.Config
import retrofit2.Call
import retrofit2.http.GET

interface ConfigApi {

    @GET("config_gaymovielgbt")
    fun getConfig(): Call<Config>

}
