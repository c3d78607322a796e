// Stand-in for the app's REST API (network/api/ApiRoutes, routes in network/routes): a small
// server on 127.0.0.1 that computes every reply from a catalog data file, and answers image paths
// with a plain placeholder PNG, so nothing leaves this machine.
package net.callevex.cine.video.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

/**
 * Starts on construction on an ephemeral port of 127.0.0.1 and serves the routes under [baseUrl].
 * Relative image and video paths of the catalog are sent as URLs at this server.
 */
class ApiServer(catalogFile: File = defaultCatalog()) {

    private val catalog = JsonParser.parseString(catalogFile.readText()).asJsonObject
    private val genres = catalog.getAsJsonArray("genres").map { it.asJsonObject }
    private val genreTitles = genres.associate { it["id"].asInt to it["title"].asString }
    private val movies = items("movies", "movie")
    private val series = items("series", "tvseries")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val origin = "http://127.0.0.1:${server.address.port}/"
    val baseUrl = origin + BASE_PATH

    private val placeholder = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, 0x4A5568)
        ImageIO.write(image, "png", out)
    }.toByteArray()

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private class NotFound(message: String) : Exception(message)

    private fun items(key: String, type: String) =
        catalog.getAsJsonArray(key).map { it.asJsonObject.apply { addProperty("type", type) } }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }
        try {
            when {
                exchange.requestMethod != "GET" -> throw NotFound("unknown route")
                IMAGE.matches(path) -> send(exchange, 200, "image/png", placeholder)
                else -> {
                    val route = if (path.startsWith("/$BASE_PATH")) path.substring(BASE_PATH.length + 1) else ""
                    send(exchange, 200, JSON, route(route, params).toString().toByteArray())
                }
            }
        } catch (e: NotFound) {
            val error = JsonObject().apply { addProperty("error", e.message) }
            send(exchange, 404, JSON, error.toString().toByteArray())
        }
    }

    private fun route(route: String, params: Map<String, String>): JsonElement = when (route) {
        "config_gaymovielgbt" -> absolute(catalog["config"])
        "home_content_for_android" -> home()
        "all_genre" -> genreList()
        "movies" -> page(movies, params)
        "movies_premiere" -> page(movies.filter(::premiere), params)
        "tvseries" -> page(series, params)
        "tvseries_premiere" -> page(series.filter(::premiere), params)
        "content_by_genre_id" -> {
            val id = params["id"]?.toIntOrNull()?.takeIf { it in genreTitles } ?: throw NotFound("unknown genre")
            page((movies + series).filter { inGenre(it, id) }, params)
        }
        "search" -> {
            val (key, list) = when (params["type"]) {
                "movie" -> "movies" to movies
                "tvseries" -> "tvseries" to series
                else -> throw NotFound("unknown type")
            }
            JsonObject().apply { add(key, page(matching(list, params), params)) }
        }
        "search_general" -> JsonObject().apply { add("movies", page(matching(movies + series, params), params)) }
        "single_details" -> details(params)
        else -> throw NotFound("unknown route")
    }

    private fun home() = JsonObject().apply {
        add("all_genre", genreList())
        add("premiere_movies", list(movies.filter(::premiere)))
        add("premiere_tvseries", list(series.filter(::premiere)))
        add("latest_movies", list(latest(movies)))
        add("latest_tvseries", list(latest(series)))
        add("home_genres", JsonArray().apply {
            for (genre in genres) {
                val id = genre["id"].asInt
                val its = movies.filter { inGenre(it, id) }
                if (its.isEmpty()) continue
                add(JsonObject().apply {
                    addProperty("id", id)
                    addProperty("title", genre["title"].asString)
                    add("movies", list(its))
                })
            }
        })
    }

    private fun details(params: Map<String, String>): JsonObject {
        val type = params["type"]
        val list = when (type) {
            "movie" -> movies
            "tvseries" -> series
            else -> throw NotFound("unknown type")
        }
        val id = params["id"]?.toLongOrNull()
        val found = list.firstOrNull { it["id"].asLong == id } ?: throw NotFound("unknown id")
        return JsonObject().apply {
            addProperty("title", found["title"].asString)
            addProperty("poster", url(found["poster"].asString))
            addProperty("cover", url(found["cover"].asString))
            addProperty("type", type)
            // Both lists are always sent; the one that doesn't apply to the type is empty.
            add("videos", absolute(found["videos"] ?: JsonArray()))
            add("season", absolute(found["seasons"] ?: JsonArray()))
        }
    }

    private fun genreList() = JsonArray().apply {
        for (genre in genres) add(JsonObject().apply {
            addProperty("id", genre["id"].asInt)
            addProperty("title", genre["title"].asString)
        })
    }

    /**
     * `page` counts from 1 and defaults to 1; a page past the end is empty.
     */
    private fun page(items: List<JsonObject>, params: Map<String, String>): JsonArray {
        val page = params["page"]?.let { it.toIntOrNull()?.takeIf { n -> n >= 1 } ?: throw NotFound("bad page") } ?: 1
        val from = (page - 1).toLong() * PAGE_SIZE
        return if (from >= items.size) JsonArray() else list(items.drop(from.toInt()))
    }

    /** The first [PAGE_SIZE] items as list items: the Movie keys only. */
    private fun list(items: List<JsonObject>) = JsonArray().apply {
        for (item in items.take(PAGE_SIZE)) add(JsonObject().apply {
            addProperty("id", item["id"].asLong)
            addProperty("type", item["type"].asString)
            for (key in TEXT_KEYS) addProperty(key, item[key].asString)
            addProperty("genre", item.getAsJsonArray("genre_ids").mapNotNull { id -> genreTitles[id.asInt] }.joinToString(", "))
            addProperty("rating", item["rating"].asDouble)
            addProperty("cover", url(item["cover"].asString))
            addProperty("poster", url(item["poster"].asString))
        })
    }

    private fun matching(items: List<JsonObject>, params: Map<String, String>): List<JsonObject> {
        val query = params["q"]?.trim() ?: throw NotFound("no query")
        return items.filter { it["title"].asString.contains(query, ignoreCase = true) }
    }

    private fun latest(items: List<JsonObject>) =
        items.sortedWith(compareByDescending<JsonObject> { it["release"].asString }.thenByDescending { it["id"].asLong })

    private fun premiere(item: JsonObject) = item["premiere"]?.asBoolean == true

    private fun inGenre(item: JsonObject, id: Int) = item.getAsJsonArray("genre_ids").any { it.asInt == id }

    private fun url(path: String) = origin + path.trimStart('/')

    /** A copy of [element] with the catalog's relative paths turned into URLs at this server. */
    private fun absolute(element: JsonElement): JsonElement = when {
        element.isJsonObject -> JsonObject().also { copy ->
            for ((key, value) in element.asJsonObject.entrySet()) {
                copy.add(key, if (key in URL_KEYS) JsonPrimitive(url(value.asString)) else absolute(value))
            }
        }
        element.isJsonArray -> JsonArray().also { copy -> element.asJsonArray.forEach { copy.add(absolute(it)) } }
        else -> element
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
        exchange.close()
    }

    private fun String.decode() = URLDecoder.decode(this, Charsets.UTF_8)

    companion object {
        private const val BASE_PATH = "rest-api/"
        private const val PAGE_SIZE = 10
        private const val JSON = "application/json; charset=utf-8"
        private val TEXT_KEYS = listOf("title", "details", "director", "release", "runtime", "quality")
        private val URL_KEYS = setOf("cover", "poster", "apk_image_popup", "file_url")
        private val IMAGE = Regex(".+\\.(png|jpe?g|webp|gif)", RegexOption.IGNORE_CASE)

        /**
         * The system property `catalog` when set, else stubs/catalog.json of the working directory.
         */
        private fun defaultCatalog() =
            File(System.getProperty("catalog")?.takeIf { it.isNotEmpty() } ?: "stubs/catalog.json")
    }
}
