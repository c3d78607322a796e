package net.callevex.cine.video.models

import com.google.gson.annotations.SerializedName

/**
 * The whole home screen in one response.
 */
data class HomeMain(
    @SerializedName("all_genre")
    var allGenres: List<Genre> = listOf(),
    @SerializedName("premiere_movies")
    var premiereMovies: List<Movie> = listOf(),
    @SerializedName("premiere_tvseries")
    var premiereSeries: List<Movie> = listOf(),
    @SerializedName("latest_movies")
    var latestMovies: List<Movie> = listOf(),
    @SerializedName("latest_tvseries")
    var latestSeries: List<Movie> = listOf(),
    @SerializedName("home_genres")
    var homeGenres: List<HomeGenre> = listOf()
)
