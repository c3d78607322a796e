/*
 * Shows the splash screen, asks ConfigProvider for the remote Config through a Retrofit call, and
 * uses the reply to decide whether to go on to MainActivity (directly or through an IronSourceAds
 * interstitial) or to stop on a toast or an update dialog. A pre-draw listener keeps the splash on
 * top by cancelling every frame until isReady turns true, so each branch that stays on this screen
 * sets isReady. The parsed config is stored in Constants fields (configApp, adsConfig,
 * controlVersion, shareAPP and the ad counters) for later screens to read. Both dialogs are kept
 * in fields so that onDestroy can dismiss them.
 */
package net.callevex.cine.video.ui.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import net.callevex.cine.video.ads.IronSourceAds
import net.callevex.cine.video.databinding.ActivityStartBinding
import net.callevex.cine.video.models.Config
import net.callevex.cine.video.network.providers.ConfigProvider
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.Helpers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StartActivity : AppCompatActivity() {

    private lateinit var binding: ActivityStartBinding

    /**
     * Built once in onCreate and dismissed in onDestroy if it is still showing.
     */
    private var pDialogOffline: AlertDialog? = null
    /**
     * Stays null until a config reply asks for an update; at that point it is built and shown.
     */
    private var pDialogUpdate: AlertDialog? = null


    /**
     * Read by the pre-draw listener on every frame; while it is false, nothing of this layout is
     * drawn and the splash screen stays visible.
     */
    private var isReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        installSplashScreen()

        binding = ActivityStartBinding.inflate(layoutInflater)
        setContentView(binding.root)

        pDialogOffline = Helpers.serverOfflineMaterial(this)

        // Check if the initial data is ready.
        val content: View = findViewById(android.R.id.content)

        // Returning false from onPreDraw cancels that draw, so the layout stays hidden until
        // isReady is true; the listener then removes itself so that later frames draw normally.
        content.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    return if (isReady) {
                        content.viewTreeObserver.removeOnPreDrawListener(this)
                        true
                    } else {
                        false
                    }
                }
            }
        )

        // The request is asynchronous, so onCreate returns at once while the listener above keeps
        // holding back the first frame.
        getConfiguration()

    }

    /**
     * The isShowing check stops a second call from showing again a dialog that is already on
     * screen; dialogUpdateApp uses the same guard.
     */
    private fun serverOffline() {
        if (pDialogOffline != null && !pDialogOffline!!.isShowing) {
            pDialogOffline?.show()
        }
    }

    private fun dialogUpdateApp() {
        if (pDialogUpdate != null && !pDialogUpdate!!.isShowing) {
            pDialogUpdate?.show()
        }
    }

    /**
     * Both dismiss helpers act only on a dialog that exists and is showing, which makes calling
     * them from onDestroy harmless when nothing was shown.
     */
    private fun dismissDialogOffline() {
        pDialogOffline?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    private fun dismissDialogUpdate() {
        pDialogUpdate?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    /**
     * finish removes the splash from the back stack, so pressing Back in MainActivity does not
     * come back here.
     */
    private fun startIntentActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun getConfiguration() {

        // getConfig may return null; the ?. below then skips enqueue and no callback runs.
        val configCall = ConfigProvider(this).getConfig()

        configCall?.enqueue(object : Callback<Config> {
            override fun onResponse(call: Call<Config>, response: Response<Config>) {
                // A reply that arrives after the splash is gone starts nothing and shows no dialog.
                if (isDestroyed) return

                // A non-2xx status, a null body and a null version config all end the same way: a
                // toast, with isReady set so the start layout is drawn.
                if (response.isSuccessful) {

                    // Stored globally before any check runs, so later code can read the config
                    // even when this screen stops on a dialog.
                    Constants.configApp = response.body()

                    Constants.configApp?.let { configApp ->

                        val configUpdate = Helpers.getVersionApp(configApp.controlVersion, this@StartActivity)
                        val popUpShare = Helpers.getVersionShareApp(configApp.popUpShare,  this@StartActivity)
                        Constants.adsConfig = configApp.adsConfig

                        // shareAPP is replaced only when getVersionShareApp returned a value;
                        // otherwise it keeps whatever it held before.
                        popUpShare?.let {
                            Constants.shareAPP = popUpShare
                        }

                        // The checks run in a fixed order: banned build, then an older local
                        // version, then maintenance mode. The first one that matches returns
                        // without leaving this activity.
                        configUpdate?.let {

                            Constants.controlVersion = it

                            // A banned build and an outdated version lead to the same update
                            // dialog built from apkUrl. Setting isReady lets the layout draw
                            // behind the dialog, and return skips the launch further down.
                            if (it.apkBanned) {

                                val apkUrl = it.apkUrl

                                pDialogUpdate = Helpers.updateApp(this@StartActivity, apkUrl)

                                dialogUpdateApp()

                                isReady = true

                                return
                            }

                            if (Helpers.versionLocalMenorQue(it.apkVersionName)) {

                                val apkUrl = it.apkUrl

                                pDialogUpdate = Helpers.updateApp(this@StartActivity, apkUrl)

                                dialogUpdateApp()

                                isReady = true

                                return
                            }

                            // In maintenance mode the user gets a toast and stays on the start
                            // layout.
                            if (it.apkMaintenanceMode) {

                                Helpers.showToast(
                                    this@StartActivity,
                                    "Server problem try again later."
                                )

                                isReady = true

                                return
                            } else {

                                // Missing counts fall back to 4 for interstitials and 3 for native
                                // items.
                                val adsFrequency = configApp.adsConfig.adsCountShow?.toInt() ?: 4

                                // Numero de anuncios nativos mostrados.
                                val adsFrequencyNativeItemShow = configApp.adsConfig.adsCountNativeItemShow?.toInt() ?: 3

                                // Parsed but not used.
                                configApp.adsConfig.adsSplashCountShow?.toInt()

                                // A counter is overwritten only when ads are enabled for that
                                // network and the count is positive. Example: "1"/"1" with
                                // adsCountShow 5 sets ADS_COUNT_SHOW to 5, while a count of 0
                                // leaves the current value in place.
                                if (configApp.adsConfig.adsEnable == "1" && configApp.adsConfig.ironsourceEnable == "1" && adsFrequency > 0) {
                                    Constants.ADS_COUNT_SHOW = adsFrequency
                                }

                                if (configApp.adsConfig.adsEnable == "1" && configApp.adsConfig.appLovinEnable == "1" && adsFrequencyNativeItemShow > 0) {
                                    Constants.ADS_COUNT_NATIVE_ITEM_SHOW = adsFrequencyNativeItemShow
                                }

                                // On the splash-ad path, MainActivity's class is handed to
                                // IronSourceAds, and this code does not call startIntentActivity
                                // itself.
                                if (configApp.adsConfig.adsEnable == "1" && configApp.adsConfig.adsSplashEnable == "1" && configApp.adsConfig.ironsourceEnable == "1") {
                                    IronSourceAds.showIronSourceInterstitialToActivity(this@StartActivity, MainActivity::class.java)
                                } else {

                                    startIntentActivity()
                                }
                            }
                        } ?: run {
                            // Reached when getVersionApp returned null.
                            Helpers.showToast(this@StartActivity, "Server problem try again later.")
                            isReady = true
                        }
                    } ?: run {
                        Helpers.showToast(this@StartActivity, "Server problem try again later.")
                        isReady = true
                    }
                } else {
                    Helpers.showToast(this@StartActivity, "Server problem try again later.")
                    isReady = true

                }
            }

            // Covers failures where no HTTP reply was obtained. The error is logged, the user gets
            // a toast, and isReady releases the splash so the start layout shows.
            override fun onFailure(call: Call<Config>, t: Throwable) {
                Log.d("API", "Se produce un error " + t.message)
                Helpers.showToast(this@StartActivity, "Server problem try again later.")
                isReady = true
            }

        })
    }

    /**
     * Dismissing here keeps a dialog window from staying attached to an activity that is being
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissDialogOffline()
        dismissDialogUpdate()
    }

}
