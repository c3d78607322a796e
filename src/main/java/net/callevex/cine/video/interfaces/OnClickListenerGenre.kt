/*
 * Callback contract: implementers receive the Genre passed to onClickGenre.
 */
package net.callevex.cine.video.interfaces

import net.callevex.cine.video.models.Genre

interface OnClickListenerGenre {
    fun onClickGenre(genre: Genre)
}
