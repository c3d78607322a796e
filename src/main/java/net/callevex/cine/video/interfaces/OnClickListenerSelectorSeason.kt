/*
 * Callback contract: implementers receive the Season passed to onClickSeason.
 */
package net.callevex.cine.video.interfaces

import net.callevex.cine.video.models.Season

interface OnClickListenerSelectorSeason {
    fun onClickSeason(season: Season)
}
