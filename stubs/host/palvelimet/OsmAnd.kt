// Stand-in: the OsmAnd position receiver at gps.example (Traccar's OsmAnd protocol: the position in the query,
// id = the device's uniqueId, timestamp in seconds), as OmaJakoService sends through OsmAndRequest. A known device's position is stored
// for Traccar and pushed to the owner's /api/socket.
package fi.teltano.palvelimet

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse

object OsmAnd : Palvelu {
    override fun kasittele(p: Pyynto, t: Tila): MockResponse {
        fun luku(nimi: String) = p.kysely(nimi)?.toDoubleOrNull()
        val laite = t.laitteet.firstOrNull { it.uniqueId == p.kysely("id") } ?: return teksti(404, "Unknown device")
        val lat = luku("lat") ?: return teksti(400, "lat missing")
        val lon = luku("lon") ?: return teksti(400, "lon missing")
        val aika = p.kysely("timestamp")?.toLongOrNull()?.let(Instant::ofEpochSecond) ?: Instant.now()
        val akku = luku("batt")
        Traccar.uusiSijainti(t, laite, Sijainti(t.uusiId(), laite.id, aika, lat, lon, speed = luku("speed") ?: 0.0,
            course = luku("bearing") ?: 0.0, altitude = luku("altitude") ?: 0.0, accuracy = luku("accuracy") ?: 0.0,
            attributes = JsonObject(if (akku != null) mapOf("batteryLevel" to JsonPrimitive(akku)) else emptyMap())))
        return MockResponse().setResponseCode(200)
    }
}
