/*
 * Gives callers the genre list request from a fresh ApiRoutes built on the activity, so each
 * provider instance makes its own ApiRoutes.
 */
package net.callevex.cine.video.network.providers

import android.app.Activity
import net.callevex.cine.video.models.Genre
import net.callevex.cine.video.network.api.ApiRoutes
import net.callevex.cine.video.network.routes.GenresApi
import retrofit2.Call

class GenresProvider(val activity: Activity) {
    private var genresApi: GenresApi? = ApiRoutes(activity).genresRoute

    fun getGenres(): Call<List<Genre>>? {
        return genresApi?.getGenres()
    }

}
