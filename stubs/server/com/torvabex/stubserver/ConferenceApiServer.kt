// Stand-in for the conference API server that the app reaches at ApiService.API_PATH
// (server + "api/v0/"), which cannot be reached from this machine. It serves the seed data of
// stubs/server/seed.json, checks logins against the seed users, keeps favorites, attendee counts,
// forms and devices in memory, and serves paper PDFs from stubs/server/files/, over HTTPS on
// loopback only with a self-signed certificate made by the JDK's keytool at start.
package com.torvabex.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.Security
import java.security.cert.Certificate
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class ConferenceApiServer private constructor(seedFile: File) {

    /** Raised to answer with an error status and an ErrorResponse body. */
    private class Refusal(val code: Int, message: String) : Exception(message)

    private val seedText = seedFile.readText()
    private val paperFile = File(seedFile.absoluteFile.parentFile, "files/paper.pdf")
    private val gson = GsonBuilder().serializeNulls().create()

    private lateinit var server: HttpsServer
    private lateinit var executor: ExecutorService
    private lateinit var certificate: Certificate

    val port: Int get() = server.address.port
    val baseUrl: String get() = "https://localhost:$port/"

    // Each seed user gets an auth token for the life of this server; the same one at every login.
    private val tokens: Map<String, Int> = seed()["users"].asJsonArray
            .associate { UUID.randomUUID().toString().replace("-", "") to it.asJsonObject["id"].asInt }

    private val postedBodies = LinkedHashMap<String, MutableList<String>>()
    private val favorites = ArrayList<JsonObject>()
    private var lastFavoriteId = 0

    /** Accepted JSON request bodies by path under api/v0/ (e.g. "favorites", "devices"), in order. */
    val posted: Map<String, List<String>>
        get() = synchronized(this) { postedBodies.mapValues { it.value.toList() } }

    /** The favorites stored for the user holding this token, as GET favorites answers them. */
    fun favoritesOf(token: String): List<JsonObject> = synchronized(this) {
        favorites.filter { it["user_id"].asInt == tokens[token] }.map { it.deepCopy() }
    }

    /** The auth token that login answers for this seed user name. */
    fun tokenOf(userName: String): String? {
        val id = users().firstOrNull { it["user_name"].asString == userName }?.get("id")?.asInt
        return tokens.entries.firstOrNull { it.value == id }?.key
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /**
     * Makes this JVM trust the server's certificate (with every other server started here and the
     * JDK's cacerts): the default SSLContext, and javax.net.ssl.trustStore for any
     * TrustManagerFactory initialised from the default store (OkHttp's platforms, Conscrypt).
     */
    fun trustInThisJvm() = synchronized(Companion) {
        if (certificate !in trusted) trusted += certificate
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
        if (cacerts.isFile) {
            val defaults = KeyStore.getInstance(cacerts, "changeit".toCharArray())
            for (alias in defaults.aliases()) {
                if (defaults.isCertificateEntry(alias)) store.setCertificateEntry(alias, defaults.getCertificate(alias))
            }
        }
        trusted.forEachIndexed { i, cert -> store.setCertificateEntry("conference-api-stub-$i", cert) }
        val file = File.createTempFile("conference-api-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASSWORD) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) })
    }

    private fun listen(port: Int) {
        val dir = Files.createTempDirectory("conference-api-stub").toFile().apply { deleteOnExit() }
        val keystore = File(dir, "server.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keystore.path, "-storetype", "PKCS12", "-storepass", String(PASSWORD), "-keypass", String(PASSWORD),
                "-noprompt").redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        keystore.deleteOnExit()

        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD) } }
        certificate = keys.getCertificate("server")
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASSWORD) }
        val context = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        primeJsse(context)

        executor = Executors.newCachedThreadPool { r -> Thread(r, "conference-api-stub").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
    }

    /**
     * SunJSSE reads the EC curve parameters once, in a static initialiser, from the first provider
     * of "EC" parameters; Conscrypt, which Robolectric installs first, rejects the binary curves
     * there and every later handshake fails. So the first engine is made with the JDK's own
     * providers only, and any provider ranked before them is put back at its place afterwards.
     */
    private fun primeJsse(context: SSLContext) = synchronized(Security::class.java) {
        val foreign = Security.getProviders().takeWhile { it.name != "SUN" }
        foreign.forEach { Security.removeProvider(it.name) }
        try {
            context.createSSLEngine()
        } finally {
            foreign.forEachIndexed { i, provider -> Security.insertProviderAt(provider, i + 1) }
        }
    }

    /*================================== Routing ==================================*/

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val route = path.removePrefix(API)
            val get = ex.requestMethod == "GET"
            val post = ex.requestMethod == "POST"
            when {
                get && path.startsWith("/files/") -> serveFile(ex, path.removePrefix("/files/"))
                !path.startsWith(API) -> throw Refusal(404, "Not found")
                get && route in LISTS -> send(ex, 200, list(route))
                get && route == "downloads" -> download(ex)
                get && route == "favorites" -> send(ex, 200, gson.toJson(favoritesOf(token(ex, required = true)!!)))
                post && route == "users" -> login(ex)
                post && route == "favorites" -> setFavorite(ex)
                post && route == "presentations/add_presentation_detail" -> addPresentationDetail(ex)
                post && route == "quizzes/conference_volunteer" -> storeForm(ex, route, tokenRequired = true)
                post && route == "quizzes/conference_evaluation" -> storeForm(ex, route, tokenRequired = false)
                post && route == "devices" -> storeForm(ex, route, tokenRequired = false)
                else -> throw Refusal(404, "Not found")
            }
        } catch (e: Refusal) {
            send(ex, e.code, gson.toJson(JsonObject().apply {
                addProperty("message", e.message)
                addProperty("status", e.code)
                addProperty("response_status", e.code)
            }))
        } catch (e: Exception) {
            send(ex, 400, gson.toJson(JsonObject().apply { addProperty("message", "Bad request: $e"); addProperty("status", 400) }))
        } finally {
            ex.close()
        }
    }

    /*================================== Seed data ==================================*/

    /** The seed with {{TODAY±N}} and {{BASE}} replaced, read fresh so that "today" stays today. */
    private fun seed(): JsonObject {
        val today = LocalDate.now(ZONE)
        val text = Regex("""\{\{TODAY([+-]\d+)?\}\}""").replace(seedText) { m ->
            today.plusDays(m.groupValues[1].ifEmpty { "0" }.toLong()).toString()
        }
        return JsonParser.parseString(text.replace("{{BASE}}", if (::server.isInitialized) baseUrl else "")).asJsonObject
    }

    private fun users(): List<JsonObject> = seed()["users"].asJsonArray.map { it.asJsonObject }

    private fun presentation(id: Int): JsonObject? =
            seed()["presentations"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["presentation_id"].asInt == id }

    /** One seed list, with the fields the server derives from the presentations filled in. */
    private fun list(name: String): String {
        val seed = seed()
        val presentations = seed["presentations"].asJsonArray.map { it.asJsonObject }
        val items = seed[name].asJsonArray.map { it.asJsonObject }
        when (name) {
            "rooms" -> items.forEach { room ->
                val ids = presentations.filter { it["room_id"].asInt == room["id"].asInt }.map { it["presentation_id"].asInt }
                room.addProperty("presentation_ids", ids.joinToString(","))
                room.addProperty("presentations_count", ids.size.toString())
            }
            "speakers" -> items.forEach { speaker ->
                val ids = presentations.filter { p -> p["speaker_ids"].asJsonArray.any { it.asString == speaker["id"].asString } }
                        .map { it["presentation_id"].asInt }
                speaker.addProperty("presentation_ids", ids.joinToString(","))
                speaker.addProperty("presentations_count", ids.size)
            }
            "presentations" -> {
                val rooms = seed["rooms"].asJsonArray.map { it.asJsonObject }
                items.forEach { p ->
                    p.addProperty("room_name", rooms.firstOrNull { it["id"].asInt == p["room_id"].asInt }?.get("name")?.asString ?: "")
                }
            }
        }
        return gson.toJson(JsonArray().apply { items.forEach { add(it) } })
    }

    /*================================== Users ==================================*/

    /** The user of the request's `Authorization: Token token=<token>`; 401 if required and missing or unknown. */
    private fun token(ex: HttpExchange, required: Boolean): String? {
        val token = ex.requestHeaders.getFirst("Authorization")?.trim()?.removePrefix("Token")?.trim()
                ?.removePrefix("token=")?.trim('"', ' ')
        if (token != null && token in tokens) return token
        if (required) throw Refusal(401, if (token == null) "Authorization token missing" else "Invalid authorization token")
        return null
    }

    private fun userOf(token: String): JsonObject = users().first { it["id"].asInt == tokens[token] }

    private fun login(ex: HttpExchange) {
        val form = readBody(ex).split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val user = users().firstOrNull { it["user_name"].asString == form["user_name"] && it["password"].asString == form["password"] }
                ?: throw Refusal(401, "Invalid user name or password")
        send(ex, 200, gson.toJson(JsonObject().apply {
            addProperty("auth_token", tokenOf(user["user_name"].asString))
            for (key in listOf("role_level", "registered", "session_ids", "download_interval")) add(key, user[key])
        }))
    }

    /** Registered users and those above track organizer may download papers during their download interval. */
    private fun mayDownload(user: JsonObject): Boolean {
        val interval = user["download_interval"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return false
        val dateIn = interval["date_in"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val dateOut = interval["date_out"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val today = LocalDate.now(ZONE).toString()
        val privileged = user["registered"].asBoolean || user["role_level"].asInt > TRACK_ORGANIZER
        return privileged && dateIn.isNotEmpty() && dateOut.isNotEmpty() && today >= dateIn && today <= dateOut
    }

    /*================================== Downloads ==================================*/

    private fun checkPaper(ex: HttpExchange, id: Int?) {
        val user = userOf(token(ex, required = true)!!)
        if (id == null || presentation(id) == null) throw Refusal(404, "Paper not found")
        if (!mayDownload(user)) throw Refusal(403, "Papers can be downloaded only by registered attendees during their download interval")
    }

    /** downloads?by_paper=<id> redirects to a .pdf path, since the app names the saved file after the final path segment. */
    private fun download(ex: HttpExchange) {
        val id = ex.requestURI.rawQuery.orEmpty().split("&").firstOrNull { it.startsWith("by_paper=") }
                ?.substringAfter("=")?.toIntOrNull()
        checkPaper(ex, id)
        ex.responseHeaders.set("Location", "/files/paper-$id.pdf")
        ex.sendResponseHeaders(302, -1)
    }

    private fun serveFile(ex: HttpExchange, name: String) {
        val match = Regex("""(paper|plenary)-(\d+)\.pdf""").matchEntire(name) ?: throw Refusal(404, "File not found")
        val id = match.groupValues[2].toInt()
        if (match.groupValues[1] == "paper") {
            checkPaper(ex, id)
        } else if (seed()["plenaries"].asJsonArray.none { it.asJsonObject["id"].asInt == id }) {
            throw Refusal(404, "File not found")
        }
        send(ex, 200, paperFile.readBytes(), "application/pdf")
    }

    /*================================== Stored posts ==================================*/

    private fun readJson(ex: HttpExchange): Pair<String, JsonObject> {
        val body = readBody(ex)
        return body to JsonParser.parseString(body).asJsonObject
    }

    private fun record(route: String, body: String) = synchronized(this) {
        postedBodies.getOrPut(route) { ArrayList() } += body
    }

    private fun setFavorite(ex: HttpExchange) {
        val userId = tokens.getValue(token(ex, required = true)!!)
        val (raw, body) = readJson(ex)
        val id = body["presentation_id"].asInt
        val type = body["presentation_type"].asString
        if (presentation(id) == null) throw Refusal(404, "Presentation not found")
        val add = body["is_favorite"].asString.let { it == "1" || it == "true" }
        record("favorites", raw)
        synchronized(this) {
            favorites.removeIf { it["user_id"].asInt == userId && it["presentation_id"].asInt == id && it["presentation_type"].asString == type }
            if (add) {
                val now = LocalDateTime.now(ZONE).format(TIME)
                favorites += JsonObject().apply {
                    addProperty("id", ++lastFavoriteId)
                    addProperty("created_at", now)
                    addProperty("presentation_id", id)
                    addProperty("presentation_type", type)
                    addProperty("updated_at", now)
                    addProperty("user_id", userId)
                }
            }
        }
        send(ex, 200, status(if (add) "Added to favorites" else "Removed from favorites"))
    }

    /** Session chairs may set the attendees count of their sessions' presentations, users above track organizer of any. */
    private fun addPresentationDetail(ex: HttpExchange) {
        val user = userOf(token(ex, required = true)!!)
        val (raw, body) = readJson(ex)
        val presentation = presentation(body["presentation_id"].asInt) ?: throw Refusal(404, "Presentation not found")
        val chaired = user["session_ids"].asJsonArray.any { it.asString == presentation["session_id"].asString }
        if (!chaired && user["role_level"].asInt <= TRACK_ORGANIZER) {
            throw Refusal(403, "Only the session chair may set the attendees count")
        }
        val count = body["count"].asInt
        record("presentations/add_presentation_detail", raw)
        val speakers = seed()["speakers"].asJsonArray.map { it.asJsonObject }
        val presenter = presentation["speaker_ids"].asJsonArray
                .mapNotNull { id -> speakers.firstOrNull { it["id"].asString == id.asString }?.get("full_name")?.asString }
                .joinToString(", ").ifEmpty { null }
        send(ex, 200, gson.toJson(JsonObject().apply {
            addProperty("status", "1")
            add("presentation_detail_response", JsonObject().apply {
                addProperty("presentation_id", presentation["presentation_id"].asInt)
                addProperty("presentation_type", body["presentation_type"]?.asString ?: presentation["presentation_type"].asString)
                addProperty("presenter_name", presenter)
                addProperty("count", count)
            })
        }))
    }

    /** Volunteer and evaluation answers carry no message, which the app reads as success. */
    private fun storeForm(ex: HttpExchange, route: String, tokenRequired: Boolean) {
        token(ex, tokenRequired)
        val (raw, _) = readJson(ex)
        record(route, raw)
        send(ex, 200, if (route == "devices") status("Device registered") else status(null))
    }

    /*================================== Helpers ==================================*/

    private fun status(message: String?): String = gson.toJson(JsonObject().apply {
        addProperty("status", 1)
        if (message != null) addProperty("message", message)
    })

    private fun readBody(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun send(ex: HttpExchange, code: Int, body: String) =
            send(ex, code, body.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    companion object {
        private const val API = "/api/v0/"
        private const val TRACK_ORGANIZER = 5
        private val LISTS = setOf("sessions", "rooms", "plenaries", "presentations", "speakers", "tracks")
        private val ZONE: ZoneId = ZoneId.of("America/Boise")
        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val PASSWORD = "conference-stub".toCharArray()
        private val trusted = ArrayList<Certificate>()

        /** Starts on loopback (port 0 = any free port) and makes this JVM trust it. */
        fun start(port: Int = 0, seed: File = File("stubs/server/seed.json")): ConferenceApiServer {
            val server = ConferenceApiServer(seed)
            server.listen(port)
            server.trustInThisJvm()
            return server
        }
    }
}

/** Runs the server alone: args are [port, default 8443] [seed file, default stubs/server/seed.json]. */
fun main(args: Array<String>) {
    val server = ConferenceApiServer.start(
            args.getOrNull(0)?.toInt() ?: 8443,
            File(args.getOrNull(1) ?: "stubs/server/seed.json"))
    println(server.baseUrl)
    Thread.currentThread().join()
}
