/*
 * Callback contract with two separate MovieEntity handlers: one for favoriting, one for deleting.
 */
package net.callevex.cine.video.interfaces

import net.callevex.cine.video.database.MovieEntity

interface OnClickListenerFavorite {
    fun onClickFavorite(movieEntity: MovieEntity)
    fun onClickDeleteFavorite(movieEntity: MovieEntity)
}
