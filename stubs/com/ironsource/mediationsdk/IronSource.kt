// Stand-in for the ironSource mediation SDK: the lifecycle calls that every screen makes. No ad SDK
// runs here, so they do nothing.
package com.ironsource.mediationsdk

import android.app.Activity

object IronSource {

    fun onResume(activity: Activity) {
    }

    fun onPause(activity: Activity) {
    }
}
