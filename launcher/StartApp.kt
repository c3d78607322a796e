// Starts the app as a user would, with Robolectric as the Android host: the stand-in API server
// (its catalog from -Dcatalog, else stubs/catalog.json), the splash, then the home screen, whose
// texts it prints and whose picture it writes to target/home.png.
package net.callevex.cine.video

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.View.MeasureSpec
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp : AppTest() {

    @Test
    fun start() {
        // The window is laid out here rather than by the host's frames, which native graphics
        // would keep drawing while the home screen loads.
        val activity = launchFromSplash(visible = false)
        val screen = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        fun layout() {
            screen.measure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.EXACTLY))
            screen.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        waitFor { listOf(R.id.LayoutMaster, R.id.ly_error_data).any { screen.findViewById<View>(it).visibility == View.VISIBLE } }
        repeat(3) { layout(); waitFor<Boolean> { true } }
        texts(screen).filter { it.isNotBlank() }.forEach(::println)

        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/home.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.absolutePath}")
    }
}
