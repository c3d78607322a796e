package net.callevex.cine.video

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.squareup.picasso.PicassoProvider
import com.google.gson.JsonParser
import java.io.File
import java.lang.reflect.Modifier
import java.net.ServerSocket
import java.time.Duration
import net.callevex.cine.video.stubs.server.ApiServer
import net.callevex.cine.video.ui.activities.MainActivity
import net.callevex.cine.video.ui.activities.StartActivity
import net.callevex.cine.video.utils.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app against the stand-in API server. Every test starts as on a phone with a messaging
 * app and the external player installed, so the app's licence check passes on its own.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected lateinit var server: ApiServer
    private val controllers = mutableListOf<ActivityController<*>>()
    private val crashes = mutableListOf<Throwable>()
    private val crashHandler = Thread.currentThread().uncaughtExceptionHandler

    @Before
    fun startServer() {
        // Android creates the manifest's providers as the process starts; Robolectric waits for a
        // lookup. Picasso takes its context from its provider.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        useMainThreadCallbacks()
        // An exception that a coroutine on the main thread leaves uncaught crashes the app.
        Thread.currentThread().setUncaughtExceptionHandler { _, crash -> crashes += crash }
        resetConstants()
        server = ApiServer()
        System.setProperty("cine.api.url", server.baseUrl)
        install("com.whatsapp")
        install(Constants.PACKAGE_PLAYER)
    }

    @After
    fun stopServer() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        runCatching { server.stop() }
        Thread.currentThread().uncaughtExceptionHandler = crashHandler
        crashes.firstOrNull()?.let { throw it }
    }

    /** Serves a copy of the default catalog changed by [edit]. */
    protected fun serveCatalog(edit: (JsonObject) -> Unit) {
        server.stop()
        val catalog = JsonParser.parseString(File("stubs/catalog.json").readText()).asJsonObject
        edit(catalog)
        val file = File.createTempFile("catalog", ".json").apply { writeText(catalog.toString()) }
        server = ApiServer(file)
        System.setProperty("cine.api.url", server.baseUrl)
    }

    /**
     * Points the app at a port that takes requests and never answers while [steps] run, then
     * closes it: the requests still pending fail, as on a dropped network, and reach their screens.
     */
    protected fun withSilentServer(steps: () -> Unit) {
        ServerSocket(0).use { silent ->
            System.setProperty("cine.api.url", "http://localhost:${silent.localPort}/")
            steps()
        }
        idleFor(1000)
    }

    /** Idles the main looper for [millis], so that work ending on other threads reaches it. */
    protected fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitFor { System.currentTimeMillis() > end }
    }

    protected fun config(catalog: JsonObject): JsonObject = catalog.getAsJsonObject("config")

    protected fun install(packageName: String) {
        val app = ApplicationProvider.getApplicationContext<MovieApplication>()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName })
    }

    protected fun uninstall(packageName: String) {
        val app = ApplicationProvider.getApplicationContext<MovieApplication>()
        shadowOf(app.packageManager).removePackage(packageName)
    }

    protected fun <T : android.app.Activity> launch(type: Class<T>, intent: Intent? = null, visible: Boolean = true): T {
        val controller = if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)
        controllers += controller
        controller.create().start().postCreate(null).resume()
        if (visible) controller.visible()
        return controller.get()
    }

    /**
     * Runs the splash and follows it into MainActivity, with the remote config loaded. The splash
     * is not made visible: it holds back its frames until it stays, which native graphics would
     * draw again and again.
     */
    protected fun launchFromSplash(visible: Boolean = true): MainActivity {
        val start = launch(StartActivity::class.java, visible = false)
        val next = waitFor { shadowOf(start).nextStartedActivity }
        return launch(MainActivity::class.java, next, visible)
    }

    protected fun launchMain(): MainActivity = launch(MainActivity::class.java)

    /** Idles the main looper until [value] gives a non-null, non-false answer. */
    protected fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val result = runCatching(value).getOrNull()
            if (result != null && result != false) return result
            Thread.sleep(10)
        }
        fail("timed out waiting")
        throw IllegalStateException()
    }

    protected fun current(activity: MainActivity): Fragment = shown(activity)

    protected inline fun <reified F : Fragment> shown(activity: MainActivity): F =
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.container) as? F }

    /** The titles a list shows, once it shows at least [count] rows. */
    protected fun titles(list: RecyclerView, count: Int = 1): List<String> {
        waitFor { (list.adapter?.itemCount ?: 0) >= count }
        return (0 until list.adapter!!.itemCount).map { position ->
            list.scrollToPosition(position)
            val holder = waitFor { list.findViewHolderForAdapterPosition(position) }
            holder.itemView.findViewById<TextView>(R.id.tv_title).text.toString()
        }
    }

    protected fun clickItem(list: RecyclerView, position: Int, id: Int = View.NO_ID) {
        waitFor { (list.adapter?.itemCount ?: 0) > position }
        list.scrollToPosition(position)
        val item = waitFor { list.findViewHolderForAdapterPosition(position) }.itemView
        (if (id == View.NO_ID) item else item.findViewById(id)).performClick()
        waitFor { true }
    }

    /** Drags [list] up from its last row, as a user who reached the bottom would. */
    protected fun scrollToEnd(list: RecyclerView) {
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitFor { true }
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = list.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, list.width / 2f, y * list.height, 0))
        touch(MotionEvent.ACTION_DOWN, 0.8f)
        for (y in listOf(0.7f, 0.6f, 0.5f, 0.4f)) touch(MotionEvent.ACTION_MOVE, y)
        touch(MotionEvent.ACTION_UP, 0.4f)
        waitFor { true }
    }

    protected fun tab(activity: MainActivity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
    }

    /** Types [query] into the action bar's search box and submits it. */
    protected fun search(activity: MainActivity, query: String) {
        val toolbar = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        val item = waitFor { toolbar.menu.findItem(R.id.action_search) }
        item.expandActionView()
        (item.actionView as SearchView).setQuery(query, true)
        waitFor { true }
    }

    protected fun menuItem(activity: MainActivity, id: Int) {
        val toolbar = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        activity.onOptionsItemSelected(waitFor { toolbar.menu.findItem(id) })
    }

    protected fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun assertVisible(expected: Boolean, view: View) =
        assertEquals(expected, view.visibility == View.VISIBLE)

    private fun resetConstants() {
        initialConstants.forEach { (field, value) ->
            field.set(null, if (value is MutableList<*>) ArrayList<Any>() else value)
        }
    }

    companion object {
        /** Constants as a new process has them; each test starts from these. */
        private val initialConstants = Constants::class.java.declaredFields
            .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
            .onEach { it.isAccessible = true }
            .associateWith { it.get(null) }

        /**
         * Retrofit calls back on the main looper when it sees Android's VM, as on a phone; OkHttp
         * still takes the JVM's way.
         */
        private fun useMainThreadCallbacks() {
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            Class.forName("retrofit2.Platform", true, AppTest::class.java.classLoader)
            System.setProperty("java.vm.name", vm)
        }
    }
}
