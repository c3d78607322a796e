/*
 * Forwards paged series requests, premiere and full list, to SeriesApi, and returns the Movie
 * lists as unsent Calls or null.
 */
package net.callevex.cine.video.network.providers

import android.app.Activity
import net.callevex.cine.video.models.Movie
import net.callevex.cine.video.network.api.ApiRoutes
import net.callevex.cine.video.network.routes.SeriesApi
import retrofit2.Call

class SeriesProvider (val activity: Activity) {
    private var seriesApi: SeriesApi? = ApiRoutes(activity).seriesRoute

    /**
     * page goes straight into the query string, with no range check here.
     */
    fun getSeriesPremiere(page: Int): Call<List<Movie>>? {
        return seriesApi?.getSeriesPremiere(page)
    }

    fun getSeries(page: Int): Call<List<Movie>>? {
        return seriesApi?.getSeries(page)
    }
}
