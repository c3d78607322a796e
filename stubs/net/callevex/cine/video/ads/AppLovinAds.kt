// Stand-in for the app's AppLovin native ads: no ad is loaded here, so the native slot stays empty
// and takes no room.
package net.callevex.cine.video.ads

import android.content.Context
import android.view.View

object AppLovinAds {

    fun createNativeAd(context: Context?, adLayout: View) {
        adLayout.visibility = View.GONE
    }
}
