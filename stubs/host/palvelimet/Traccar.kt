// Stand-in: the Traccar server at seuranta.example (REST API, the /api/socket WebSocket), with the Kameraposti
// token exchange /api/session/token, the app's update check and its download, as the app's TraccarApi,
// KamerapostiApi.traccarTunnus and MainActivity call them.
package fi.teltano.palvelimet

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * Devices are reached only through each one's single owner, whereas Traccar grants access through
 * user, group and device permissions, so other members of a porukka never see a shared device
 * here.
 */
object Traccar : Palvelu {
    override fun kasittele(p: Pyynto, t: Tila): MockResponse {
        val osat = p.polku.removePrefix("/").split('/')
        when {
            p.polku == "/api/session" -> return istunto(p, t)
            p.polku == "/api/session/token" && p.metodi == "POST" -> return token(p, t)
            p.polku == "/api/server" -> return json(200, t.tiedosto.palvelin.let {
                // Only latitude, longitude, zoom and an mmlKey attribute are returned, while
                // Traccar's server object carries many more fields.
                buildJsonObject {
                    put("latitude", it.latitude); put("longitude", it.longitude); put("zoom", it.zoom)
                    put("attributes", buildJsonObject { it.mmlKey?.let { k -> put("mmlKey", k) } })
                }
            })
            // UpdateCheck.fetch reads the offered version; MainActivity opens the download.
            p.polku == "/paivitys/teltano.json" -> return json(200, buildJsonObject { put("version", t.tiedosto.versio) })
            p.polku == "/lataa/teltano.apk" -> return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().writeUtf8("Teltano ${t.tiedosto.versio}\n"))
        }
        // Only the JSESSIONID cookie signs a request in here; Traccar also accepts Basic
        // authentication and a bearer token in the Authorization header.
        val kayttaja = t.kayttaja(t.istunnot[p.evaste("JSESSIONID")]) ?: return teksti(401, "HTTP 401 Unauthorized")
        if (p.polku == "/api/socket") return soketti(kayttaja, t)
        if (p.metodi != "GET" && kayttaja.vainLuku) return teksti(400, "SecurityException: Write access denied")
        val id = osat.getOrNull(2)?.toLongOrNull()
        return when ("${p.metodi} /${osat.take(3).joinToString("/").replace(Regex("/\\d+$"), "/{id}")}") {
            "GET /api/devices" -> json(200, JsonArray(omatLaitteet(kayttaja, t)
                .filter { l -> p.url.queryParameterValues("id").let { it.isEmpty() || l.id.toString() in it } }
                .map { laiteJson(it, t) }))
            "GET /api/devices/{id}" -> oma(kayttaja, t, id) { json(200, laiteJson(it, t)) }
            "POST /api/devices" -> {
                val uniqueId = p.json["uniqueId"]?.jsonPrimitive?.contentOrNull
                val name = p.json["name"]?.jsonPrimitive?.contentOrNull
                if (uniqueId.isNullOrBlank() || name.isNullOrBlank()) return teksti(400, "name and uniqueId required")
                if (t.laitteet.any { it.uniqueId == uniqueId }) return teksti(400, "Duplicate entry for uniqueId $uniqueId")
                val l = Laite(t.uusiId(), name, uniqueId, p.json["category"]?.jsonPrimitive?.contentOrNull ?: "default", kayttaja.id)
                t.laitteet += l
                laitteetMuuttuivat(t, l)
                json(200, laiteJson(l, t))
            }
            "PUT /api/devices/{id}" -> oma(kayttaja, t, id) { l ->
                val uniqueId = p.json["uniqueId"]?.jsonPrimitive?.contentOrNull ?: l.uniqueId
                // Fields left out of the body keep their old values here, whereas Traccar's PUT
                // stores the whole device object it is sent.
                if (t.laitteet.any { it.uniqueId == uniqueId && it !== l }) return teksti(400, "Duplicate entry for uniqueId $uniqueId")
                l.uniqueId = uniqueId
                p.json["name"]?.jsonPrimitive?.contentOrNull?.let { l.name = it }
                p.json["category"]?.jsonPrimitive?.contentOrNull?.let { l.category = it }
                (p.json["attributes"] as? JsonObject)?.let { l.attributes = it }
                laitteetMuuttuivat(t, l)
                json(200, laiteJson(l, t))
            }
            "DELETE /api/devices/{id}" -> oma(kayttaja, t, id) { l ->
                t.laitteet.remove(l); t.sijainnit.removeAll { it.deviceId == l.id }; t.linkit.removeAll { it.first == l.id }
                t.porukat.forEach { it.koirat.remove(l.id) }
                MockResponse().setResponseCode(204)
            }
            "GET /api/positions" -> {
                val laite = p.kysely("deviceId")?.toLongOrNull()
                if (laite == null) json(200, JsonArray(omatLaitteet(kayttaja, t).mapNotNull { t.viimeisin(it.id)?.let(::sijaintiJson) }))
                else oma(kayttaja, t, laite) { l -> json(200, JsonArray(reitti(p, t, l).map(::sijaintiJson))) }
            }
            "GET /api/positions/gpx" -> oma(kayttaja, t, p.kysely("deviceId")?.toLongOrNull()) { l ->
                teksti(200, gpx(l, reitti(p, t, l)), "application/gpx+xml")
            }
            "GET /api/groups" -> json(200, JsonArray(t.porukat.filter { kayttaja.id in it.jasenet }.map {
                // Groups here are the porukat the user belongs to, each with groupId 0; Traccar
                // lists the groups the user has permission for, each with its own parent groupId.
                buildJsonObject { put("id", it.id); put("name", it.nimi); put("groupId", 0) }
            }))
            "GET /api/geofences" -> {
                val laite = p.kysely("deviceId")?.toLongOrNull()
                json(200, JsonArray(t.geoaidat.filter { it.omistaja == kayttaja.id }
                    .filter { g -> laite == null || (laite to g.id) in t.linkit }.map(::geoaitaJson)))
            }
            "POST /api/geofences" -> {
                val area = p.json["area"]?.jsonPrimitive?.contentOrNull
                val name = p.json["name"]?.jsonPrimitive?.contentOrNull
                if (area.isNullOrBlank() || name.isNullOrBlank()) return teksti(400, "name and area required")
                val g = Geoaita(t.uusiId(), kayttaja.id, name, p.json["description"]?.jsonPrimitive?.contentOrNull, area)
                t.geoaidat += g
                json(200, geoaitaJson(g))
            }
            "DELETE /api/geofences/{id}" -> {
                val g = t.geoaidat.firstOrNull { it.id == id && it.omistaja == kayttaja.id } ?: return teksti(404, "Geofence not found")
                t.geoaidat.remove(g); t.linkit.removeAll { it.second == g.id }
                MockResponse().setResponseCode(204)
            }
            "POST /api/permissions", "DELETE /api/permissions" -> {
                // Only deviceId and geofenceId pairs are handled, whereas Traccar's permissions
                // endpoint links other kinds of ids too, such as userId with deviceId.
                val laite = p.json["deviceId"]?.jsonPrimitive?.longOrNull
                val aita = p.json["geofenceId"]?.jsonPrimitive?.longOrNull
                if (t.laite(laite)?.omistaja != kayttaja.id) return teksti(400, "SecurityException: Device access denied")
                if (t.geoaidat.none { it.id == aita && it.omistaja == kayttaja.id }) return teksti(400, "SecurityException: Geofence access denied")
                if (p.metodi == "POST") t.linkit += laite!! to aita!! else t.linkit -= laite!! to aita!!
                MockResponse().setResponseCode(204)
            }
            "GET /api/notifications" -> json(200, JsonArray(t.ilmoitukset.filter { it.omistaja == kayttaja.id }.map(::ilmoitusJson)))
            "GET /api/notifications/notificators" -> json(200, JsonArray(t.tiedosto.ilmoitustavat.map { buildJsonObject { put("type", it) } }))
            "POST /api/notifications" -> {
                val type = p.json["type"]?.jsonPrimitive?.contentOrNull ?: return teksti(400, "type required")
                val i = Ilmoitus(t.uusiId(), kayttaja.id, type, p.json["always"]?.jsonPrimitive?.contentOrNull == "true",
                    p.json["notificators"]?.jsonPrimitive?.contentOrNull, p.json["description"]?.jsonPrimitive?.contentOrNull)
                t.ilmoitukset += i
                json(200, ilmoitusJson(i))
            }
            "DELETE /api/notifications/{id}" -> {
                if (!t.ilmoitukset.removeIf { it.id == id && it.omistaja == kayttaja.id }) return teksti(404, "Notification not found")
                MockResponse().setResponseCode(204)
            }
            "PUT /api/users/{id}" -> {
                // A user may edit only themselves, and only name and attributes change; Traccar
                // saves the whole user object and lets administrators and managers edit other
                // users.
                if (id != kayttaja.id) return teksti(400, "SecurityException: Manager access required")
                p.json["name"]?.jsonPrimitive?.contentOrNull?.let { kayttaja.name = it }
                (p.json["attributes"] as? JsonObject)?.let { kayttaja.attributes = it }
                json(200, kayttajaJson(kayttaja))
            }
            else -> teksti(404, "Not Found")
        }
    }

    private fun istunto(p: Pyynto, t: Tila): MockResponse = when (p.metodi) {
        "POST" -> {
            val k = t.kayttajat.firstOrNull { it.email == p.lomake["email"] && it.password == p.lomake["password"] }
            val koodi = p.lomake["code"]
            when {
                k == null -> teksti(401, "HTTP 401 Unauthorized")
                k.totpKoodi != null && koodi == null -> teksti(401, "HTTP 401 Unauthorized").setHeader("WWW-Authenticate", "TOTP")
                k.totpKoodi != null && koodi != k.totpKoodi -> teksti(401, "HTTP 401 Unauthorized")
                else -> uusiIstunto(k, t)
            }
        }
        "DELETE" -> {
            t.istunnot.remove(p.evaste("JSESSIONID"))
            MockResponse().setResponseCode(204)
        }
        else -> {
            val token = p.kysely("token")
            if (token != null) t.kayttaja(t.traccarTokenit[token])?.let { uusiIstunto(it, t) } ?: teksti(400, "Invalid token")
            else t.kayttaja(t.istunnot[p.evaste("JSESSIONID")])?.let { json(200, kayttajaJson(it)) } ?: teksti(404, "Not Found")
        }
    }

    private fun uusiIstunto(k: Kayttaja, t: Tila): MockResponse {
        val s = satunnainen(32)
        t.istunnot[s] = k.id
        return json(200, kayttajaJson(k)).addHeader("Set-Cookie", "JSESSIONID=$s; Path=/; HttpOnly")
    }

    /** A Kameraposti bearer token gives the linked user's Traccar token and a session cookie. */
    private fun token(p: Pyynto, t: Tila): MockResponse {
        val k = t.kayttaja(t.kpTokenit[p.bearer]) ?: return virhe(401, "message", "Unauthenticated.")
        val token = satunnainen(32)
        t.traccarTokenit[token] = k.id
        val s = satunnainen(32)
        t.istunnot[s] = k.id
        return json(200, buildJsonObject { put("token", token); put("nimi", k.name); put("evaste", "JSESSIONID=$s") })
    }

    private fun soketti(k: Kayttaja, t: Tila) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(t) {
            t.soketit += k.id to webSocket
            val omat = omatLaitteet(k, t)
            webSocket.send(viesti("devices", omat.map { laiteJson(it, t) }))
            webSocket.send(viesti("positions", omat.mapNotNull { t.viimeisin(it.id)?.let(::sijaintiJson) }))
            Unit
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = pois(webSocket)
        override fun onFailure(webSocket: WebSocket, t2: Throwable, response: Response?) = pois(webSocket)
        private fun pois(ws: WebSocket) = synchronized(t) { t.soketit.removeAll { it.second == ws }; ws.close(1000, null); Unit }
    })

    /** Tells the owner's sockets about a new position of [l]. */
    fun uusiSijainti(t: Tila, l: Laite, s: Sijainti) {
        t.sijainnit += s
        laitteetMuuttuivat(t, l)
        t.soketit.filter { it.first == l.omistaja }.forEach { it.second.send(viesti("positions", listOf(sijaintiJson(s)))) }
    }

    fun laitteetMuuttuivat(t: Tila, l: Laite) =
        t.soketit.filter { it.first == l.omistaja }.forEach { it.second.send(viesti("devices", listOf(laiteJson(l, t)))) }

    private fun viesti(avain: String, lista: List<JsonElement>) = JsonObject(mapOf(avain to JsonArray(lista))).toString()

    private fun omatLaitteet(k: Kayttaja, t: Tila) = t.laitteet.filter { it.omistaja == k.id }

    private inline fun oma(k: Kayttaja, t: Tila, id: Long?, tee: (Laite) -> MockResponse): MockResponse {
        val l = t.laite(id) ?: return teksti(404, "Device not found")
        return if (l.omistaja != k.id) teksti(400, "SecurityException: Device access denied") else tee(l)
    }

    private fun reitti(p: Pyynto, t: Tila, l: Laite): List<Sijainti> {
        // A deviceId without from and to gives every stored position up to now here, whereas
        // Traccar then answers with only the device's latest position.
        val alku = p.kysely("from")?.let(Instant::parse) ?: Instant.EPOCH
        val loppu = p.kysely("to")?.let(Instant::parse) ?: Instant.now()
        return t.sijainnit.filter { it.deviceId == l.id && it.aika in alku..loppu }.sortedBy { it.aika }
    }

    private fun gpx(l: Laite, reitti: List<Sijainti>) = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"Traccar\" xmlns=\"http://www.topografix.com/GPX/1/1\">")
        append("<trk><name>").append(l.name.replace("&", "&amp;").replace("<", "&lt;")).append("</name><trkseg>")
        for (s in reitti) append("<trkpt lat=\"${s.lat}\" lon=\"${s.lon}\"><ele>${s.altitude}</ele><time>${s.aika}</time></trkpt>")
        append("</trkseg></trk></gpx>\n")
    }

    fun laiteJson(l: Laite, t: Tila): JsonObject {
        val viimeisin = t.viimeisin(l.id)
        return buildJsonObject {
            // The status is worked out from the age of the last position, whereas Traccar sets it
            // from the device's connection and can also report unknown.
            put("id", l.id); put("name", l.name); put("uniqueId", l.uniqueId); put("groupId", l.groupId); put("category", l.category)
            // Online while positions keep coming, as Traccar shows a device whose connection is up.
            put("status", if (viimeisin != null && Duration.between(viimeisin.aika, Instant.now()).toMinutes() < 10) "online" else "offline")
            viimeisin?.let { put("lastUpdate", it.aika.toString()); put("positionId", it.id) }
            put("attributes", l.attributes)
        }
    }

    fun sijaintiJson(s: Sijainti) = buildJsonObject {
        // fixTime and deviceTime share the one stored time and valid is always true; Traccar keeps
        // the two times apart, adds serverTime and takes validity from the device.
        put("id", s.id); put("deviceId", s.deviceId); put("fixTime", s.aika.toString()); put("deviceTime", s.aika.toString())
        put("latitude", s.lat); put("longitude", s.lon); put("altitude", s.altitude); put("speed", s.speed)
        put("course", s.course); put("accuracy", s.accuracy); put("valid", true); put("attributes", s.attributes)
    }

    private fun geoaitaJson(g: Geoaita) = buildJsonObject {
        put("id", g.id); put("name", g.name); put("description", g.description); put("area", g.area)
        put("attributes", JsonObject(emptyMap()))
    }

    private fun ilmoitusJson(i: Ilmoitus) = buildJsonObject {
        put("id", i.id); put("type", i.type); put("always", i.always); put("notificators", i.notificators)
        put("description", i.description); put("attributes", JsonObject(emptyMap()))
    }

    private fun kayttajaJson(k: Kayttaja) = buildJsonObject {
        // administrator is always false here, whereas Traccar reports the user's own flag.
        put("id", k.id); put("name", k.name); put("email", k.email); put("administrator", false)
        put("readonly", k.vainLuku)
        put("attributes", k.attributes)
    }
}
