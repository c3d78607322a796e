/*
 * Supplies the home content request, taken from an ApiRoutes created once per provider instance.
 */
package net.callevex.cine.video.network.providers

import android.app.Activity
import net.callevex.cine.video.models.HomeMain
import net.callevex.cine.video.network.api.ApiRoutes
import net.callevex.cine.video.network.routes.HomeContentApi
import retrofit2.Call

class HomeProvider(val activity: Activity) {
    private var homeContentApi: HomeContentApi? = ApiRoutes(activity).homeRoute

    /**
     * Returns null if homeRoute was null; the request runs only once it is executed or enqueued.
     */
    fun getHomeContent(): Call<HomeMain>? {
        return homeContentApi?.getHomeContent()
    }

}
