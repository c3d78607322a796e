/*
 * A custom AlertDialog that shows an image, title, description and two buttons taken from its
 * constructor values. onCreate inflates pop_up_share, makes the window transparent and centred,
 * fills the views, and lets Picasso load urlImg asynchronously into the large image; both buttons
 * dismiss the dialog, and the share button first opens a share chooser. shouldShow keeps its own
 * SharedPreferences counter and reads only the context's preferences, so it works whether or not
 * the dialog has been shown.
 */
package net.callevex.cine.video.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.squareup.picasso.Picasso
import net.callevex.cine.video.R

class PopUpShare(
    context: Activity,
    var urlImg: String = "",
    var title: String = "",
    var description: String = "",
    var btnShareText: String = "",
    var btnCancelText: String = "",
    var shareText: String = ""
) : AlertDialog(context) {

    /**
     * Preference file and key for this popup's counter; they differ from those in Helpers, so the
     * two counters advance independently.
     */
    private var keyPref: String = "pop_up"
    private var keySession: String = "session_popup"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pop_up_share)
        // A transparent drawable replaces the default window background so only the layout's own
        // shape is visible.
        val backgroundColor: Drawable? =
            ActivityCompat.getDrawable(context, com.balysv.materialripple.R.color.transparent)

        // Clearing these flags lets the dialog window take focus and interact with the input
        // method.
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window!!.setGravity(Gravity.CENTER)
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        window!!.setBackgroundDrawable(backgroundColor)

        val imageViewBig = findViewById<ImageView>(R.id.img_big)

        val titleTextView = findViewById<TextView>(R.id.title_text_share)
        val descriptionTextView = findViewById<TextView>(R.id.content_text_share)
        val btnShare = findViewById<TextView>(R.id.share_btn)
        val btnCancel = findViewById<TextView>(R.id.cancel_btn)

        // The loading drawable shows while the image downloads and stays in place if the load
        // fails.
        Picasso.get().load(Uri.parse(urlImg))
            .fit()
            .placeholder(R.drawable.ic_loading)
            .error(R.drawable.ic_loading)
            .into(imageViewBig)

        // The ?. calls skip any of these views the layout lacks instead of throwing.
        titleTextView?.text = title
        descriptionTextView?.text = description
        btnShare?.text = btnShareText
        btnCancel?.text = btnCancelText

        btnShare?.setOnClickListener {
            // The chooser is started before the dialog is dismissed.
            shareTo()
            dismiss()
        }

        btnCancel?.setOnClickListener {
            dismiss()
        }
    }

    private fun shareTo() {
        val sendIntent = Intent()

        sendIntent.action = Intent.ACTION_SEND
        // The shared text is the description, a space, then the apk link from
        // Constants.controlVersion.
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            description + " " + Constants.controlVersion?.apkUrl
        )
        sendIntent.type = "text/plain"

        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_app_using)))
    }

    /**
     * Same counter logic as Helpers.showAdsSplashEvery: with sessionFre 3 the calls return false
     * three times, then true once, and the count resets to 0.
     */
    fun shouldShow(sessionFre: Int): Boolean {
        val prefs = context.getSharedPreferences(keyPref, Context.MODE_PRIVATE)
        var showPopup = false

        if (prefs.getInt(keySession, 0) >= sessionFre) {
            showPopup = true
        }
        if (prefs.getInt(keySession, 0) < sessionFre) {
            prefs.edit().putInt(keySession, prefs.getInt(keySession, 0) + 1).apply()
        } else {
            prefs.edit().putInt(keySession, 0).apply()
        }
        return showPopup
    }
}
