/*
 * Callback contract: implementers receive the StreamVideo passed to onClickVideo.
 */
package net.callevex.cine.video.interfaces

import net.callevex.cine.video.models.StreamVideo

interface OnClickListenerSelectorMovie {
    fun onClickVideo(video: StreamVideo)
}
