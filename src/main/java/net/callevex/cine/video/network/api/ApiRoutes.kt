/*
 * Hands out Retrofit service proxies for each REST route group, all sharing one base URL fixed at
 * construction. Every getter builds a fresh Retrofit instance and OkHttp client through
 * RetrofitClient and then creates the interface. Each access therefore yields a new proxy whose
 * calls carry the headers from a HeaderInterceptor bound to the given activity.
 */
package net.callevex.cine.video.network.api

import android.app.Activity

import net.callevex.cine.video.network.routes.ConfigApi
import net.callevex.cine.video.network.routes.GenresApi
import net.callevex.cine.video.network.routes.HomeContentApi
import net.callevex.cine.video.network.routes.MoviesApi
import net.callevex.cine.video.network.routes.SearchApi
import net.callevex.cine.video.network.routes.SearchGeneralApi
import net.callevex.cine.video.network.routes.SeriesApi
import net.callevex.cine.video.network.routes.SingleDetailsApi

class ApiRoutes(val activity: Activity) {
	
	private var apiUrl: String
	/**
	 * Stateless builder, so this one instance serves every getter below.
	 */
	private var retrofit: RetrofitClient
	
	init {
		// Retrofit rejects a base URL without a trailing slash. Endpoint paths resolve relative to
		// it. The system property cine.api.url points the app at another server.
		apiUrl = System.getProperty("cine.api.url") ?: "https://streaming.example/rest-api/remake/"
		retrofit = RetrofitClient()
	}
	
	/**
	 * Each read rebuilds Retrofit and its OkHttp client, so repeated reads create separate
	 * connection pools instead of reusing one.
	 */
	val config: ConfigApi
		get() = retrofit.getRetrofit(apiUrl, activity).create(ConfigApi::class.java)
	
	val homeRoute: HomeContentApi
		get() = retrofit.getRetrofit(apiUrl, activity).create(HomeContentApi::class.java)
	
	val genresRoute: GenresApi
		get() = retrofit.getRetrofit(apiUrl, activity).create(GenresApi::class.java)
	
	val moviesRoute: MoviesApi
		get() = retrofit.getRetrofit(apiUrl, activity).create(MoviesApi::class.java)
	
	val seriesRoute: SeriesApi
		get() = retrofit.getRetrofit(apiUrl, activity).create(SeriesApi::class.java)
	
	val singleDetails: SingleDetailsApi
		get() = retrofit.getRetrofit(apiUrl, activity).create(SingleDetailsApi::class.java)
	
	val searchData: SearchApi
		get() = retrofit.getRetrofit(apiUrl, activity).create(SearchApi::class.java)
	
	val searchGeneralData: SearchGeneralApi
		get() = retrofit.getRetrofit(apiUrl, activity).create(SearchGeneralApi::class.java)
}
