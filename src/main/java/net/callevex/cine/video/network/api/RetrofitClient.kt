/*
 * Builds a Retrofit instance for a base URL, with Gson JSON conversion and an OkHttp client
 * carrying HeaderInterceptor. Nothing is cached between calls.
 */
package net.callevex.cine.video.network.api

import android.app.Activity

import net.callevex.cine.video.network.api.interceptors.HeaderInterceptor

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient {
	
	fun getRetrofit(url: String, activity: Activity): Retrofit {
		return Retrofit.Builder()
				.baseUrl(url)
				.addConverterFactory(GsonConverterFactory.create())
				.client(getClient(activity))
				.build()
	}
	
	/**
	 * The activity is handed to the interceptor, which reads it on every request.
	 */
	private fun getClient(activity: Activity): OkHttpClient {
		return OkHttpClient.Builder()
					   .addInterceptor(HeaderInterceptor(activity))
					   .build()
	}
}
