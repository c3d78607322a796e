/*
 * Requests the details of one item, identified by type and id, through SingleDetailsApi from a
 * per-instance ApiRoutes.
 */
package net.callevex.cine.video.network.providers

import android.app.Activity
import net.callevex.cine.video.models.SingleDetails
import net.callevex.cine.video.network.api.ApiRoutes
import net.callevex.cine.video.network.routes.SingleDetailsApi
import retrofit2.Call

class SingleDetailsProvider(val activity: Activity) {
    private var singleDetailsApi: SingleDetailsApi? = ApiRoutes(activity).singleDetails

    /**
     * Both arguments are strings, passed through unchanged as query parameters.
     */
    fun getSingleDetails(type: String, id: String): Call<SingleDetails>? {
        return singleDetailsApi?.getSingleDetails(type, id)
    }

}
