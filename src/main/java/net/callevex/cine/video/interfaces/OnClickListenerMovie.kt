/*
 * Callback contract pairing a Movie open handler with a favorite handler.
 */
package net.callevex.cine.video.interfaces

import net.callevex.cine.video.models.Movie

interface OnClickListenerMovie {
    fun onClickMovie(movie: Movie)
    fun onClickFavoriteMovie(movie: Movie)
}
