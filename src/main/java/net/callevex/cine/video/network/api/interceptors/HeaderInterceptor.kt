/*
 * Adds User-Agent, Accept and API-KEY headers to every outgoing request before passing it down the
 * OkHttp chain.
 */
package net.callevex.cine.video.network.api.interceptors

import android.app.Activity

import java.io.IOException

import net.callevex.cine.video.utils.Helpers

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(val activity: Activity) : Interceptor {
	@Throws(IOException::class)
	override fun intercept(chain: Interceptor.Chain): Response {
		// This is checked on every request, so the flag follows the current Helpers result; for
		// example, true gives "AppRequest/0/1.0.10".
		val isBot = if (Helpers.isNotBotLicence(activity)) "0" else "1"
		var request = chain.request()
		request = request.newBuilder()
						  .addHeader("User-Agent", "AppRequest/$isBot/1.0.10")
						  .addHeader("Accept", "application/json")
						  .addHeader("API-KEY", "YOUR_API_KEY")
						  .build()
		return chain.proceed(request)
	}
}
