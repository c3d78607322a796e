// Stand-in for the app's ironSource interstitial ads: no ad is shown here, and the flow goes on as
// it would after a closed ad.
package net.callevex.cine.video.ads

import android.app.Activity
import android.content.Intent

object IronSourceAds {

    fun showIronSourceInterstitial(activity: Activity) {
    }

    /**
     * Goes on to [target] and closes [activity], as when the interstitial is closed.
     */
    fun showIronSourceInterstitialToActivity(activity: Activity, target: Class<*>) {
        activity.startActivity(Intent(activity, target))
        activity.finish()
    }
}
