/*
 * Callback contract for series, typed as Movie, with open and favorite handlers.
 */
package net.callevex.cine.video.interfaces

import net.callevex.cine.video.models.Movie

interface OnClickListenerSerie {
    fun onClickSerie(serie: Movie)
    fun onClickFavoriteSerie(serie: Movie)
}
