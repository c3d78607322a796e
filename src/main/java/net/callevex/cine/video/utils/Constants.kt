/*
 * Holds app-wide constants together with mutable, process-wide state: cached network responses,
 * paged result lists with their page counters, and ad counters. Being a Kotlin object, it has
 * exactly one instance, so a value written by one screen is what every other caller reads next for
 * the life of the process. The const vals are inlined at compile time, while the vars can be
 * reassigned or mutated freely by any caller.
 */
package net.callevex.cine.video.utils

import net.callevex.cine.video.models.AdsConfig
import net.callevex.cine.video.models.Config
import net.callevex.cine.video.models.ControlVersion
import net.callevex.cine.video.models.Genre
import net.callevex.cine.video.models.HomeGenre
import net.callevex.cine.video.models.HomeMain
import net.callevex.cine.video.models.Movie
import net.callevex.cine.video.models.PopUpShare

object Constants {

    /**
     * All three are var, so the display thresholds can be replaced at runtime, not just the
     * running counter that starts at zero.
     */
    var ADS_COUNT = 0
    var ADS_COUNT_SHOW = 4
    var ADS_COUNT_NATIVE_ITEM_SHOW = 3

    const val PRODUCTION: Boolean = true
    /**  DATABASE  Data**/
    const val DATABASE_NAME = "gaymovielgbt101220221213am.db"
    /**  PLAYER MOVIES  Data**/
    var titleMoviePlayer = "Video Player"
    const val VERIFICATION_STATUS = true
    const val REVIEW_APP_ENABLE = true
    const val PACKAGE_PLAYER ="com.media.movie.cryptoplayer"



    /** ONE SIGNAL KEYS **/
    const val ONESIGNAL_APP_ID:String = "YOUR_ONESIGNAL_APP_ID"
    /** API Data**/
    const val API_TOKEN:String = "YOUR_API_TOKEN"

    const val URL_TERMS :String = "https://legal.example/privacy"
    const val URL_DMCA :String = "https://legal.example/dmca"
    const val MORE_APPS:String = "https://moreapps.example/more_apps.json"


    /**
     * Each response cache starts null, meaning nothing has been loaded yet, so readers must handle
     * the null case.
     */
    var homeResponse: HomeMain? = null
    var moviesResponse: List<Movie>? = null
    var seriesResponse: List<Movie>? = null
    var genresResponse: List<Genre>? = null
    var moviesByGenreResponse: List<Movie>? = null
    /**
     * Only one genre's results are held at a time, since there is a single moviesByGenreResponse
     * and moviesByGenreList.
     */
    var lastGenreId: Int  = 0
    var moviesPremiereResponse: List<Movie>? = null
    var seriesPremiereResponse: List<Movie>? = null
    var controlVersion: ControlVersion? = null
    var shareAPP: PopUpShare? = null
    var configApp: Config? = null
    var adsConfig: AdsConfig? = null
    var premiereMovies: MutableList<Movie> = ArrayList()
    var premiereSeries: MutableList<Movie> = ArrayList()
    var latestMovies: MutableList<Movie> = ArrayList()
    var latestSeries: MutableList<Movie> = ArrayList()
    var homeGenres: MutableList<HomeGenre> = ArrayList()
    /**
     * Page counters start at 1 while each paired list starts empty, so the first request is for
     * page 1.
     */
    var moviesPremierePageCount = 1
    var moviesPremiereList: MutableList<Movie> = ArrayList()
    var seriesPremierePageCount = 1
    var seriesPremiereList: MutableList<Movie> = ArrayList()
    var moviesPageCount = 1
    var moviesList: MutableList<Movie> = ArrayList()
    var seriesPageCount = 1
    var seriesList: MutableList<Movie> = ArrayList()
    var genresList: MutableList<Genre> = ArrayList()
    var moviesByGenrePageCount = 1
    var moviesByGenreList: MutableList<Movie> = ArrayList()

}
