/*
 * Wraps a group service over HTTP: each network call reads the bearer token from a KamerapostiApi
 * instance, sends a request to a path under /liitos/porukka/ on the base URL, and decodes the JSON
 * reply leniently. All calls except kartta go through the private post helper. It builds a flat
 * JSON object from name/value pairs, runs the blocking OkHttp call on Dispatchers.IO and turns
 * failures into Virhe. The only shared state is the token, read again on every call, so the calls
 * need no fixed order, but each network call throws Virhe until a token exists.
 */
package fi.teltano

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Porukat. Puhuu Tutkapostin liitospalvelun porukka-osoitteisiin ja
 * tunnistautuu Kamerapostin tunnuksella (Bearer).
 */
class PorukkaApi(context: Context, private val liitosUrl: String = "https://liitos.example") {

    private val kp = KamerapostiApi(context)
    /**
     * ignoreUnknownKeys lets replies carry fields that the data classes below do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Onko Kamerapostiin kirjauduttu. */
    val kaytossa: Boolean get() = kp.kirjautunut
    /**
     * This is the same value that post and kartta send as the bearer token, and it is read from kp
     * on each access.
     */
    val tunniste: String? get() = kp.tunnus

    /** Porukat, joihin tunniste kuuluu. Tyhjä, jos ei yhtään. */
    suspend fun lista(): List<Porukka> {
        val body = post("lista")
        // Because of Lista's default, a reply without a porukat field gives an empty list.
        return json.decodeFromString<Lista>(body).porukat
    }

    /**
     * An empty action posts to the base path ending in "/liitos/porukka/", and the reply body is
     * ignored.
     */
    suspend fun luo(nimi: String) { post("", "nimi" to nimi) }

    /** Kutsukoodi porukkaan. */
    suspend fun kutsu(porukka: Long): String =
        json.decodeFromString<Kutsu>(post("kutsu", "porukka" to porukka)).koodi

    /** Liittyy koodilla. Palauttaa porukan nimen. */
    suspend fun liity(koodi: String): String =
        json.decodeFromString<Liittyi>(post("liity", "koodi" to koodi)).nimi

    suspend fun poistu(porukka: Long) { post("poistu", "porukka" to porukka) }

    /** Poistaa jäsenen porukasta. */
    suspend fun poistaJasen(porukka: Long, jasen: Int) {
        post("poista-jasen", "porukka" to porukka, "jasen" to jasen)
    }

    suspend fun poista(porukka: Long) { post("poista", "porukka" to porukka) }

    /** Jakaa yhden laitteen porukalle. */
    suspend fun jaaKoira(porukka: Long, laite: Long) {
        post("jaa-koira", "porukka" to porukka, "laite" to laite)
    }

    suspend fun lopetaJako(laite: Long) { post("lopeta-jako", "laite" to laite) }

    /**
     * Porukan yhteinen kartta: jaetut laitteet ja niiden sijainnit.
     */
    suspend fun kartta(): Kartta =
        withContext(Dispatchers.IO) {
            val token = kp.tunnus
                ?: throw Virhe("Kirjaudu ensin Kamerapostiin.")
            // Unlike post, this sends a GET with no body, and its error text comes only from the
            // status code, never from the reply.
            val req = Request.Builder()
                .url(liitosUrl.trimEnd('/') + "/liitos/porukka/kartta")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                val teksti = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw Virhe(
                    if (resp.code == 401) "Kirjautuminen vanheni."
                    else "Porukan kartta ei vastaa (${resp.code}).")
                json.decodeFromString<Kartta>(teksti)
            }
        }

    private suspend fun post(toiminto: String, vararg kentat: Pair<String, Any>): String =
        withContext(Dispatchers.IO) {
            val token = kp.tunnus
                ?: throw Virhe("Kirjaudu ensin Kamerapostiin.")
            // If a field name repeats, associate keeps the last pair.
            val runko = JsonObject(kentat.associate {
                val v = it.second
                // Numbers stay JSON numbers and anything else is sent as a string, so ("porukka"
                // to 5L, "koodi" to "AB") becomes {"porukka":5,"koodi":"AB"}.
                it.first to (if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()))
            })
            val req = Request.Builder()
                .url(liitosUrl.trimEnd('/') + "/liitos/porukka/" + toiminto)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .post(runko.toString().toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                val teksti = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The server's "virhe" field wins; a body that is not JSON, or a null field,
                    // falls back to a message chosen by status code.
                    var msg = runCatching { json.decodeFromString<Vastausvirhe>(teksti).virhe }.getOrNull()
                        ?: when (resp.code) {
                            401 -> "Kirjautuminen vanheni. Kirjaudu ulos ja takaisin sisään."
                            else -> "Tutkapostin palvelin ei vastaa juuri nyt. Yritä hetken päästä uudelleen."
                        }
                    // A server message such as "ei oikeutta" is shown as "Ei oikeutta".
                    msg = msg.replaceFirstChar { it.uppercase() }
                    throw Virhe(msg)
                }
                // The raw text is returned, and each caller either decodes it or ignores it.
                teksti
            }
        }

    /**
     * Carries a message meant for the user; thrown when the token is missing or the status is not
     * successful.
     */
    class Virhe(viesti: String) : Exception(viesti)

    /**
     * The defaults on these classes let missing fields decode to empty values instead of failing.
     */
    @Serializable
    private data class Lista(val porukat: List<Porukka> = emptyList())

    @Serializable
    private data class Kutsu(val koodi: String = "")

    @Serializable
    private data class Liittyi(val nimi: String = "")

    @Serializable
    private data class Vastausvirhe(val virhe: String? = null)

    /** Porukan jakamat laitteet ja niiden sijainnit. */
    @Serializable
    data class Kartta(
        val laitteet: List<TraccarApi.Device> = emptyList(),
        val sijainnit: List<TraccarApi.Position> = emptyList(),
    )
}
