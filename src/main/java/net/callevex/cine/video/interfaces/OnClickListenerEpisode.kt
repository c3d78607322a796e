/*
 * Callback contract: implementers receive the Episode passed to onClickEpisode.
 */
package net.callevex.cine.video.interfaces

import net.callevex.cine.video.models.Episode

interface OnClickListenerEpisode {
    fun onClickEpisode(episode: Episode)
}
