// Stand-in: the OsmAnd position receiver at gps.example (Traccar's OsmAnd protocol: the position in the query,
// id = the device's uniqueId), as OmaJakoService sends through OsmAndRequest. A known device's position is stored
// for Traccar and pushed to the owner's /api/socket.
package fi.teltano.palvelimet

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse

object OsmAnd : Palvelu {
    override fun kasittele(p: Pyynto, t: Tila): MockResponse {
        fun luku(vararg nimet: String) = nimet.firstNotNullOfOrNull { p.kysely(it)?.toDoubleOrNull() }
        val id = p.kysely("id") ?: p.kysely("deviceid")
        val laite = t.laitteet.firstOrNull { it.uniqueId == id } ?: return teksti(404, "Unknown device")
        val lat = luku("lat") ?: return teksti(400, "lat missing")
        val lon = luku("lon") ?: return teksti(400, "lon missing")
        // timestamp: seconds or milliseconds since 1970, or ISO-8601
        val aika = p.kysely("timestamp")?.let { ts ->
            ts.toLongOrNull()?.let { if (it > 100_000_000_000L) Instant.ofEpochMilli(it) else Instant.ofEpochSecond(it) }
                ?: runCatching { Instant.parse(ts) }.getOrNull()
        } ?: Instant.now()
        val akku = luku("batt", "battery")
        Traccar.uusiSijainti(t, laite, Sijainti(t.uusiId(), laite.id, aika, lat, lon, speed = luku("speed") ?: 0.0,
            course = luku("bearing", "heading") ?: 0.0, altitude = luku("altitude") ?: 0.0, accuracy = luku("accuracy", "hdop") ?: 0.0,
            attributes = JsonObject(if (akku != null) mapOf("batteryLevel" to JsonPrimitive(akku)) else emptyMap())))
        return MockResponse().setResponseCode(200)
    }
}
