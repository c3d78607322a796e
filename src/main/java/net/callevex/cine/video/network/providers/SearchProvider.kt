/*
 * Builds the type-filtered and the general search requests, and returns each as an unsent Call or
 * null.
 */
package net.callevex.cine.video.network.providers

import android.app.Activity
import net.callevex.cine.video.models.Search
import net.callevex.cine.video.models.SearchGeneral
import net.callevex.cine.video.network.api.ApiRoutes
import net.callevex.cine.video.network.routes.SearchApi
import net.callevex.cine.video.network.routes.SearchGeneralApi
import retrofit2.Call

class SearchProvider(val activity: Activity) {
    /**
     * Both fields are set only in init and stay null only if ApiRoutes returns null for them.
     */
    private var searchApi: SearchApi?
    private var searchGeneralApi: SearchGeneralApi?

    init {
        // Both routes come from the same ApiRoutes instance
        val routes = ApiRoutes(activity)
        searchApi = routes.searchData
        searchGeneralApi = routes.searchGeneralData
    }

    /**
     * query, type and page are passed straight to SearchApi, with no trimming or validation here.
     */
    fun getSearchData(query: String, type: String, page: Int): Call<Search>? {
        return searchApi?.getSearchData(query, type, page)
    }

    fun getSearchGeneralData(query: String, page: Int): Call<SearchGeneral>? {
        return searchGeneralApi?.getSearchGeneralData(query, page)
    }

}
