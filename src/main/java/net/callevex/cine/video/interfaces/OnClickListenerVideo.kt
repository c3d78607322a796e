/*
 * Callback contract: implementers receive the Video passed to onClickVideo.
 */
package net.callevex.cine.video.interfaces

import net.callevex.cine.video.models.Video

interface OnClickListenerVideo {
    fun onClickVideo(video: Video)
}
