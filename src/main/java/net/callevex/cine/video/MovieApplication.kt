/*
 * Application.onCreate runs before any activity or fragment, so the shared database is in place
 * before screens use it; push messaging is then set up with its app id and its open handler.
 */
package net.callevex.cine.video

import android.app.Application
import androidx.room.Room
import com.onesignal.OneSignal
import net.callevex.cine.video.database.MovieDatabase
import net.callevex.cine.video.utils.Constants
import net.callevex.cine.video.utils.NotificationClickHandler

/**
 * Opens the favourites database and hands notification clicks to NotificationClickHandler.
 */
class MovieApplication : Application() {

    companion object {
        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var database: MovieDatabase
    }

    override fun onCreate() {
        super.onCreate()
        database = Room.databaseBuilder(this, MovieDatabase::class.java, Constants.DATABASE_NAME).build()

        OneSignal.initWithContext(this)
        OneSignal.setAppId(Constants.ONESIGNAL_APP_ID)
        OneSignal.setNotificationOpenedHandler(NotificationClickHandler(this))
    }
}
