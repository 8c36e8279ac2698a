// Stand-in: the data behind the servers the app talks to (Traccar, Kameraposti, the porukka service, FMI),
// held in memory. It starts from data.json beside this file, which a tester may edit, and keeps what the app changes.
package fi.teltano.palvelimet

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.WebSocket

/**
 * One account serves as both the Traccar user and the Kameraposti account of the same person, so a Kameraposti
 * bearer token leads to the Traccar user of the same id. [totpKoodi] is the Traccar one-time code and
 * [kamerapostiKoodi] the Kameraposti two-factor code: fixed codes from the data file, not time based.
 * [passkeyt] are the credential ids of the account's passkeys; [google] allows the Google id token
 * "stand-in:<email>".
 */
@Serializable
class Kayttaja(
    val id: Long,
    var name: String,
    val email: String,
    val password: String,
    val totpKoodi: String? = null,
    val kamerapostiKoodi: String? = null,
    val passkeyt: List<String> = emptyList(),
    val google: Boolean = false,
    /** A Traccar read-only user: writes answer 400 "Write access denied". */
    val vainLuku: Boolean = false,
    var attributes: JsonObject = JsonObject(emptyMap()),
)

/** A tracker; [jalki] holds its past points as [latitude, longitude, minutes ago]. */
@Serializable
class TiedostonLaite(
    val id: Long, val name: String, val uniqueId: String, val omistaja: Long,
    val category: String = "default", val akku: Int? = null, val jalki: List<List<Double>> = emptyList(),
)

/** A trail camera; [kuvat] are its photos as minutes ago, [vari] the colour of their thumbnails. */
@Serializable
class Kamera(val id: Int, val name: String, val omistaja: Long, val status: String = "online",
             val kuvat: List<Long> = emptyList(), val vari: String = "#557744")

/** Weather values at one place, by FMI parameter name (WindSpeedMS, WindDirection, Temperature, ...). */
@Serializable
class SaaPaikka(val lat: Double, val lon: Double, val arvot: Map<String, Double>)

@Serializable
class Palvelin(val mmlKey: String? = null, val latitude: Double = 0.0, val longitude: Double = 0.0, val zoom: Int = 0)

@Serializable
class Tiedosto(
    val palvelin: Palvelin = Palvelin(),
    /** The app version the update check offers. */
    val versio: String,
    val ilmoitustavat: List<String> = emptyList(),
    val kayttajat: List<Kayttaja>,
    val laitteet: List<TiedostonLaite> = emptyList(),
    val kamerat: List<Kamera> = emptyList(),
    val saa: List<SaaPaikka> = emptyList(),
)

class Laite(val id: Long, var name: String, var uniqueId: String, var category: String, val omistaja: Long,
            var groupId: Long = 0, var attributes: JsonObject = JsonObject(emptyMap()))

class Sijainti(val id: Long, val deviceId: Long, val aika: Instant, val lat: Double, val lon: Double,
               val speed: Double = 0.0, val course: Double = 0.0, val altitude: Double = 0.0,
               val accuracy: Double = 0.0, val attributes: JsonObject = JsonObject(emptyMap()))

class Geoaita(val id: Long, val omistaja: Long, val name: String, val description: String?, val area: String)

class Ilmoitus(val id: Long, val omistaja: Long, val type: String, val always: Boolean,
               val notificators: String?, val description: String?)

class Porukka(val id: Long, val nimi: String, val vetaja: Long,
              val jasenet: MutableList<Long> = mutableListOf(vetaja), val koirat: MutableList<Long> = mutableListOf())

class Kutsu(val porukka: Long, val voimassa: Instant)

class Tila(val tiedosto: Tiedosto) {
    val kayttajat = tiedosto.kayttajat
    val laitteet = mutableListOf<Laite>()
    val sijainnit = mutableListOf<Sijainti>()
    val geoaidat = mutableListOf<Geoaita>()
    /** Device id to geofence id links (/api/permissions). */
    val linkit = mutableSetOf<Pair<Long, Long>>()
    val ilmoitukset = mutableListOf<Ilmoitus>()
    val porukat = mutableListOf<Porukka>()
    val kutsut = mutableMapOf<String, Kutsu>()
    /** Traccar JSESSIONID, Traccar token and Kameraposti bearer token, each to a user id. */
    val istunnot = mutableMapOf<String, Long>()
    val traccarTokenit = mutableMapOf<String, Long>()
    val kpTokenit = mutableMapOf<String, Long>()
    /** Kameraposti: failed password attempts by email, two-factor challenges, passkey request ids to challenges. */
    val epaonnistuneet = mutableMapOf<String, MutableList<Instant>>()
    val kpHaasteet = mutableMapOf<String, Long>()
    val passkeyHaasteet = mutableMapOf<String, String>()
    /** Open /api/socket connections with their user. */
    val soketit = mutableListOf<Pair<Long, WebSocket>>()
    private var viimeisinId = 1000L

    init {
        val nyt = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        for (l in tiedosto.laitteet) {
            laitteet += Laite(l.id, l.name, l.uniqueId, l.category, l.omistaja)
            for (p in l.jalki.sortedByDescending { it[2] }) {
                val akku = l.akku?.let { JsonObject(mapOf("batteryLevel" to JsonPrimitive(it))) }
                sijainnit += Sijainti(uusiId(), l.id, nyt.minusSeconds((p[2] * 60).toLong()), p[0], p[1],
                    accuracy = 5.0, attributes = akku ?: JsonObject(emptyMap()))
            }
        }
    }

    fun uusiId() = ++viimeisinId
    fun kayttaja(id: Long?) = kayttajat.firstOrNull { it.id == id }
    fun laite(id: Long?) = laitteet.firstOrNull { it.id == id }
    fun viimeisin(laite: Long) = sijainnit.filter { it.deviceId == laite }.maxByOrNull { it.aika }

    companion object {
        fun lue(): Tila = Tila(Json { ignoreUnknownKeys = true }.decodeFromString(Tiedosto.serializer(),
            Tila::class.java.getResource("/palvelimet/data.json")!!.readText()))
    }
}
