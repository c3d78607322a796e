/*
 * Hands callers an unsent config request, taken from an ApiRoutes built with the given activity.
 */
package net.callevex.cine.video.network.providers

import android.app.Activity
import net.callevex.cine.video.models.Config
import net.callevex.cine.video.network.api.ApiRoutes
import net.callevex.cine.video.network.routes.ConfigApi
import retrofit2.Call

class ConfigProvider(val activity: Activity) {
    private var configApi: ConfigApi? = ApiRoutes(activity).config

    /**
     * Returns null when the config route is null; nothing is sent until the caller executes or
     * enqueues the Call.
     */
    fun getConfig(): Call<Config>? {
        return configApi?.getConfig()
    }
}
