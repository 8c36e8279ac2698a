// Stand-in: the servers the app talks to over HTTPS (seuranta.example, kartta.example, palvelu.example,
// liitos.example, gps.example, opendata.fmi.fi), as one HTTPS server on port 443 that routes on the Host header.
// It binds the address the hosts file (-Djdk.net.hosts.file, target/hosts) gives for these names.
package fi.teltano.palvelimet

import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** One service behind one host name. */
interface Palvelu {
    fun kasittele(p: Pyynto, t: Tila): MockResponse
}

/**
 * Starts the stand-in servers in this JVM: `Palvelimet.kaynnista()` (idempotent), [tila] for assertions,
 * [nollaa] to go back to data.json, [sammuta] to stop.
 */
object Palvelimet {
    private var palvelin: MockWebServer? = null

    /** The state of the running servers (only in the copy of this class that the system class loader holds). */
    @Volatile lateinit var tila: Tila
        private set

    private val palvelut = mapOf(
        "seuranta.example" to Traccar, "kartta.example" to Kartta, "palvelu.example" to Kameraposti,
        "liitos.example" to Liitos, "gps.example" to OsmAnd, "opendata.fmi.fi" to Fmi,
    )

    @Synchronized
    fun kaynnista() {
        // Robolectric loads test classes again in its sandbox: the one server of the JVM is run by the copy in
        // the system class loader.
        val oma = runCatching { ClassLoader.getSystemClassLoader().loadClass(Palvelimet::class.java.name) }.getOrNull()
        if (oma != null && oma != Palvelimet::class.java) {
            oma.getMethod("kaynnista").invoke(oma.getField("INSTANCE").get(null))
            return
        }
        if (palvelin != null) return
        nollaa()
        palvelin = MockWebServer().apply {
            useHttps(tls().socketFactory, false)
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = reitita(request)
            }
            start(InetAddress.getByName("seuranta.example"), 443)
        }
    }

    /** Back to the data file: what the app changed is forgotten. */
    @Synchronized
    fun nollaa() {
        tila = Tila.lue()
    }

    @Synchronized
    fun sammuta() {
        palvelin?.shutdown()
        palvelin = null
    }

    private fun tls(): SSLContext {
        val salasana = "teltano".toCharArray()
        val avaimet = KeyStore.getInstance("PKCS12")
        Palvelimet::class.java.getResourceAsStream("/palvelimet/palvelin.p12")!!.use { avaimet.load(it, salasana) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(avaimet, salasana) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun reitita(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host")?.substringBefore(':')
        val palvelu = palvelut[host] ?: return teksti(404, "tuntematon palvelin $host")
        val t = tila
        return synchronized(t) { palvelu.kasittele(Pyynto(request), t) }
    }
}

/** The parts of a request the services read. */
class Pyynto(private val r: RecordedRequest) {
    val metodi = r.method ?: "GET"
    val url = r.requestUrl!!
    val polku: String = url.encodedPath.trimEnd('/')
    val runko = r.body.readUtf8()

    fun kysely(nimi: String) = url.queryParameter(nimi)
    fun otsake(nimi: String) = r.getHeader(nimi)
    val bearer get() = otsake("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
    fun evaste(nimi: String) = otsake("Cookie")?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("$nimi=") }?.substringAfter('=')

    val lomake: Map<String, String> by lazy {
        runko.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
    }
    val json: JsonObject by lazy { runCatching { Json.parseToJsonElement(runko).jsonObject }.getOrDefault(JsonObject(emptyMap())) }
}

fun json(koodi: Int, runko: JsonElement): MockResponse =
    MockResponse().setResponseCode(koodi).setHeader("Content-Type", "application/json").setBody(runko.toString())

fun teksti(koodi: Int, runko: String, tyyppi: String = "text/plain; charset=utf-8"): MockResponse =
    MockResponse().setResponseCode(koodi).setHeader("Content-Type", tyyppi).setBody(runko)

/** A JSON error body {"avain": "viesti"}. */
fun virhe(koodi: Int, avain: String, viesti: String) = json(koodi, buildJsonObject { put(avain, viesti) })

private val arpa = java.security.SecureRandom()

/** A random token, session id or code. */
fun satunnainen(pituus: Int = 24): String {
    val merkit = "abcdefghijkmnpqrstuvwxyz23456789"
    return (1..pituus).map { merkit[arpa.nextInt(merkit.length)] }.joinToString("")
}
