/*
 * Holds a fixed in-memory genre list, created once in the companion object and exposed read-only
 * through its List type.
 */
package net.callevex.cine.video.providers

import net.callevex.cine.video.models.Genre

class GenresProvider {
    companion object {
        val genreList: List<Genre> = mutableListOf(
            Genre(1, "Accion"),
            Genre(2, "Suspenso"),
            Genre(3, "Terror"),
            Genre(4, "Anime")
        )
    }
}
