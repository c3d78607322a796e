/*
 * Collects helpers used by the app's activities: device checks that query the package manager, the
 * developer-settings flag and network interfaces; share and toast helpers; picking the matching
 * entry from a supplied ControlVersion or PopUpShare list; comparing a built-in version string
 * with another; and blocking dialogs whose exit paths end the process. The only persistent state
 * is a SharedPreferences counter that showAdsSplashEvery reads and rewrites on every call. Dialog
 * builders return null for a null activity and leave showing the dialog to the caller.
 */
package net.callevex.cine.video.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import kotlin.system.exitProcess
import net.callevex.cine.video.R
import net.callevex.cine.video.models.ControlVersion
import net.callevex.cine.video.ui.activities.MainActivity

object Helpers {

    /**
     * Preference file name and counter key for the splash-ad counter; nothing here reassigns them,
     * so every call shares one stored count.
     */
    private var keyPref: String = "ads_splash"
    private var keySession: String = "ads_splash_count"

    // Passes only when at least one common social or messaging app is installed.
    fun isNotBotLicence(activity: Activity): Boolean {
        val devOn = isDevOn(activity)
        // Whatever isDevOn returns, each branch reduces to checkPackBot alone, so the result
        // depends only on whether one of the listed packages is installed.
        if (devOn && !checkPackBot(activity) || !devOn && !checkPackBot(activity)) {
            return false
        }
        return devOn && checkPackBot(activity) || !devOn && checkPackBot(activity)
    }

    private fun isDevOn(activity: Activity): Boolean {
        // A missing setting defaults to 0 and counts as off; only exactly 1 counts as on.
        return Settings.Secure.getInt(
            activity.contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            0
        ) == 1
    }

    private fun isPackageExisted(targetPackage: String, pack: PackageManager): Boolean {
        // getPackageInfo throws NameNotFoundException for an absent package, which becomes false;
        // the returned info itself is not used.
        return try {
            pack.getPackageInfo(targetPackage, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun checkPackPlayer(activity: MainActivity?): Boolean {
        // A null activity yields false without querying anything.
        val packageManager = activity?.packageManager ?: return false
        return isPackageExisted(Constants.PACKAGE_PLAYER, packageManager)
    }

    private fun checkPackBot(activity: Activity): Boolean {
        // The || chain stops at the first installed package, so the number of lookups depends on
        // the order of the names.
        return isPackageExisted(
            "com.whatsapp",
            activity.packageManager
        ) || isPackageExisted("com.whatsapp.w4b", activity.packageManager) || isPackageExisted(
            "com.facebook.katana",
            activity.packageManager
        ) || isPackageExisted(
            "com.facebook.lite",
            activity.packageManager
        ) || isPackageExisted(
            "com.facebook.orca",
            activity.packageManager
        ) || isPackageExisted("com.facebook.mlite", activity.packageManager) || isPackageExisted(
            "com.instagram.android",
            activity.packageManager
        ) || isPackageExisted(
            "com.zhiliaoapp.musically.go",
            activity.packageManager
        ) || isPackageExisted(
            "com.zhiliaoapp.musically",
            activity.packageManager
        ) || isPackageExisted("org.telegram.messenger", activity.packageManager)
    }

    fun shareApp(context: Context?, body: String) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        // The message is the caller's body, a blank line, the share_body string and then the apk
        // link from Constants.controlVersion, joined with no separator between the last two.
        val shareBody = body + "\n\n" + context?.getString(R.string.share_body) + Constants.controlVersion?.apkUrl
        val shareSub = context?.getString(R.string.share_app)
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        // The chooser is launched only when context is non-null.
        context?.startActivity(
            Intent.createChooser(
                sharingIntent,
                context.getString(R.string.share_app_using)
            )
        )
    }

    fun showToast(context: Context?, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun isNetworkAvailable(activity: Activity): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23 and later only the active network's transports are checked, so any of the four
        // listed types counts as available without checking for validated internet; older versions
        // use the connected-or-connecting state of NetworkInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val currentNetwork = cm.activeNetwork ?: return false
            val caps: NetworkCapabilities = cm.getNetworkCapabilities(currentNetwork)
                ?: return false
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            val activeNetwork = cm.activeNetworkInfo ?: return false
            return activeNetwork.isConnectedOrConnecting
        }
    }

    // Detects an active VPN by the names of the network interfaces that are up.
    fun isVirtualPNet(): Boolean {
        try {
            var iface: String
            val networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in networkInterfaces) {
                // Interfaces that are down get an empty name so they cannot match; the test is a
                // substring match, and the first matching interface returns true.
                iface = if (intf.isUp) intf.name else ""
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true
                }
            }
        } catch (e1: SocketException) {
            // If the interface list cannot be read, the exception is printed and the method
            // reports no VPN.
            e1.printStackTrace()
        }
        return false
    }

    fun getVersionShareApp(
        popUpShare: List<net.callevex.cine.video.models.PopUpShare>,
        activity: Activity
    ): net.callevex.cine.video.models.PopUpShare? {
        for (i in popUpShare.indices) {
            // Only an entry whose code equals 10 and whose package equals this app's package
            // matches; the first such entry wins, later duplicates are ignored, and null means no
            // match.
            val versionCode = popUpShare[i].apkVersionCodePopup.toInt()
            val apkPackage = popUpShare[i].apkPackagePopup
            if (versionCode == 10 && activity.packageName == apkPackage) {
                return popUpShare[i]
            }
        }
        return null
    }

    fun getVersionApp(versionControlList: List<ControlVersion>, activity: Activity): ControlVersion? {
        for (i in versionControlList.indices) {
            // Same rule as getVersionShareApp: the first entry with code 10 and this app's package
            // is returned.
            val versionCode = versionControlList[i].apkVersionCode.toInt()
            val apkPackage = versionControlList[i].apkPackage
            if (versionCode == 10 && activity.packageName == apkPackage) {
                return versionControlList[i]
            }
        }
        return null
    }

    fun versionLocalMayorQue(versionName: String): Boolean {
        val versionNow = "1.0.10"
        // True when the built-in "1.0.10" is newer than versionName; for "1.0.9" the third
        // segments compare 10 with 9, so it returns true.
        val isBetterVersion = compareVersions(versionNow, versionName) > 0
        Log.d("Update", isBetterVersion.toString())
        return isBetterVersion
    }

    fun versionLocalMenorQue(versionName: String): Boolean {
        val versionNow = "1.0.10"
        // True only when versionName is newer; "1.1" differs at the second segment, 0 against 1.
        // Equal versions make both this and versionLocalMayorQue return false.
        val isBetterVersion = compareVersions(versionNow, versionName) < 0
        Log.d("Update", isBetterVersion.toString())
        return isBetterVersion
    }

    // Compares dot-separated versions segment by segment as numbers; a missing segment counts as 0.
    private fun compareVersions(first: String, second: String): Int {
        // A segment that is not an integer, such as in "1.0-beta", makes toInt throw
        // NumberFormatException, which reaches the caller.
        val firstParts = first.trim().split(".").map { it.toInt() }
        val secondParts = second.trim().split(".").map { it.toInt() }
        for (i in 0 until maxOf(firstParts.size, secondParts.size)) {
            // Example: "1.0" against "1.0.0" pads the missing third segment with 0 and returns 0;
            // callers use only the sign of the result.
            val difference = firstParts.getOrElse(i) { 0 }.compareTo(secondParts.getOrElse(i) { 0 })
            if (difference != 0) return difference
        }
        return 0
    }

    fun updateApp(activity: Activity?, appStore: String): AlertDialog? {
        return if (activity != null) {
            // Back and outside taps are ignored; the positive button opens appStore through
            // ACTION_VIEW and leaves the app running, while the negative button calls cancel,
            // which fires the cancel listener below.
            MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage(activity.getString(R.string.update_text_content))
                .setCancelable(false)
                .setPositiveButton(
                    activity.getString(R.string.update_text)
                ) { _, _ ->
                    Log.d("Update", "Update APP")
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(appStore)
                        )
                    )
                }
                .setNegativeButton(activity.getString(R.string.cancel_text)) { dialog, _ ->
                    run {
                        dialog.cancel()
                    }
                }
                .setOnCancelListener {
                    // Finishing the activity and then calling exitProcess(0) ends the whole
                    // process, so declining the update closes the app.
                    activity.finish()
                    exitProcess(0)
                }.create()
        } else null
    }

    fun serverOffline(activity: Activity?): AlertDialog? {
        return if (activity != null) {
            // The only button finishes the activity and ends the process, and setCancelable(false)
            // leaves no other way out.
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage(activity.getString(R.string.server_offline_content))
                .setCancelable(false)
                .setPositiveButton(
                    activity.getString(R.string.accept_text)
                ) { _, _ ->
                    Log.d("ServerOff", "Server Offline")
                    activity.finish()
                    exitProcess(0)
                }.create()
        } else null
    }

    fun serverOfflineMaterial(activity: Activity?): AlertDialog? {
        return if (activity != null) {
            // Same behaviour as serverOffline, built with the Material dialog builder instead.
            MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage(activity.getString(R.string.server_offline_content))
                .setCancelable(false)
                .setPositiveButton(
                    activity.getString(R.string.accept_text)
                ) { _, _ ->
                    Log.d("ServerOff", "Server Offline")
                    activity.finish()
                    exitProcess(0)
                }.create()
        } else null
    }

    fun showAdsSplashEvery(activity: Activity, sessionFre: Int): Boolean {
        val prefs = activity.getSharedPreferences(keyPref, Context.MODE_PRIVATE)
        var showPopup = false

        // Returns true once the stored count has reached sessionFre and resets it to 0; otherwise
        // increments it. With sessionFre 2 successive calls see 0, 1, 2 and return false, false,
        // true, then start again at 0. A sessionFre of 0 or less makes every call return true.
        if (prefs.getInt(keySession, 0) >= sessionFre) {
            showPopup = true
        }
        if (prefs.getInt(keySession, 0) < sessionFre) {
            // apply writes to disk asynchronously, but the new value is visible at once to later
            // reads of these preferences in the same process.
            prefs.edit().putInt(keySession, prefs.getInt(keySession, 0) + 1).apply()
        } else {
            prefs.edit().putInt(keySession, 0).apply()
        }
        return showPopup
    }

}
