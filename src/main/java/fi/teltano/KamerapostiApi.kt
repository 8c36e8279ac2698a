/*
 * Implements a client for a camera service's REST API. It signs the user in by password,
 * two-factor code, Google ID token or passkey, and keeps the returned bearer token and email in
 * private shared preferences. With that token it fetches cameras, the current user and thumbnails.
 * Requests pass through get or post into kutsu, which adds headers, runs on the IO dispatcher,
 * returns the body text on success and turns each failure into a Virhe carrying the status code.
 * Login replies then go through tulos, which either returns a challenge id for a second step or
 * saves the token. The token is re-read from preferences on every call, so clearing it after a 401
 * or at logout affects all later requests.
 */
package fi.teltano

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Kamerapostin REST-rajapinnan asiakas.
 * Tunnus ja sähköposti säilytetään SharedPreferencesissä.
 */
class KamerapostiApi(context: Context, private val baseUrl: String = "https://palvelu.example/") {

    /**
     * Holds the only login state, under the TOKEN and EMAIL keys.
     */
    private val prefs = context.applicationContext.getSharedPreferences("kameraposti", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets responses carry extra fields. With explicitNulls off, null properties
     * are left out when encoding, and missing nullable fields decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    /**
     * One client serves every request, with a 15-second connect timeout and a 30-second read
     * timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Sent as device_name in every login body.
     */
    private val laite = "Teltano Android"

    /**
     * True whenever any token is stored; the server is not asked whether it is still valid.
     */
    val kirjautunut: Boolean get() = prefs.getString(TOKEN, null) != null
    val tunnus: String? get() = prefs.getString(TOKEN, null)
    val email: String? get() = prefs.getString(EMAIL, null)

    // --- Virheet ---
    class Virhe(message: String, val koodi: Int = 0) : IOException(message)

    // --- Tulokset ---
    sealed interface Tulos {
        // Returned only after tulos has stored the token and email.
        data class Kirjautunut(val kayttaja: Kayttaja) : Tulos
        // The challenge id must be passed back to kaksivaihe together with the user's code.
        data class Kaksivaihe(val challengeId: String) : Tulos
    }

    @Serializable
    data class Kayttaja(val id: Int, val name: String, val email: String)

    /**
     * Defaults let a camera decode even when status, account, last photo or count are missing.
     */
    @Serializable
    data class Kamera(
        val id: Int,
        val name: String,
        val status: String = "",
        val account: Tili? = null,
        @SerialName("last_photo") val lastPhoto: ViimeisinKuva? = null,
        @SerialName("today_count") val todayCount: Int = 0,
    )

    @Serializable
    data class Tili(val id: Int, val name: String = "")

    @Serializable
    data class ViimeisinKuva(
        val id: Int,
        @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
        @SerialName("captured_at") val capturedAt: String,
    ) {
        /**
         * Returns null when capturedAt is not an ISO-8601 instant, for example a timestamp without
         * a zone or offset.
         */
        val millis: Long? get() = runCatching { Instant.parse(capturedAt).toEpochMilli() }.getOrNull()
    }

    // --- Kirjautuminen ---
    suspend fun kirjaudu(email: String, salasana: String): Tulos {
        // The email is trimmed but the password is sent exactly as typed.
        val body = json.encodeToString(Kirjautuminen(email.trim(), salasana, laite))
        return tulos(post("api/v1/auth/login", body))
    }

    suspend fun kaksivaihe(challengeId: String, koodi: String): Tulos {
        // The code is trimmed, so pasted spaces do not make it fail.
        val body = json.encodeToString(Haaste(challengeId, koodi.trim(), laite))
        return tulos(post("api/v1/auth/two-factor-challenge", body))
    }

    suspend fun kirjauduGooglella(idToken: String): Tulos {
        val body = json.encodeToString(Google(idToken, laite))
        // With the flag set, a 422 shows the server's own message instead of the fixed text.
        return tulos(post("api/v1/auth/google", body, palvelimenViesti = true))
    }

    /** Passkey vaihe 1: pyydä haaste. Palauttaa request_id:n + WebAuthn-asetukset raakana JSON-tekstinä. */
    suspend fun passkeyHaaste(): Pair<String, String> {
        // Posts an empty JSON object; the Authorization header is added only if a token happens to
        // be stored.
        val body = post("api/v1/passkeys/authenticate/options", "{}", palvelimenViesti = true)
        val r = json.decodeFromString<PasskeyHaaste>(body)
        // The options stay unparsed and are handed on as JSON text.
        return r.requestId to r.options.toString()
    }

    /** Passkey vaihe 2: lähetä assertio. [vastausJson] on tunnistautumisen vastaus JSON-tekstinä. */
    suspend fun kirjauduPasskeylla(requestId: String, vastausJson: String): Tulos {
        // The reply is parsed into a JsonElement so it is embedded as an object, not a quoted
        // string. Malformed JSON throws here, before any request is sent.
        val body = json.encodeToString(PasskeyVahvistus(requestId, json.parseToJsonElement(vastausJson), laite))
        return tulos(post("api/v1/passkeys/authenticate/verify", body, palvelimenViesti = true))
    }

    /**
     * Unwraps the list from the response's data field.
     */
    suspend fun kamerat(): List<Kamera> =
        json.decodeFromString<Kamerat>(get("api/v1/cameras")).data

    suspend fun mina(): Kayttaja =
        json.decodeFromString<Me>(get("api/v1/me")).data

    /** Hakee kuvan (suhteellinen tai absoluuttinen URL) ImageBitmapina; null, jos haku ei onnistu. */
    suspend fun pienoiskuva(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
        // Without a token, returns null and sends no request.
        val token = prefs.getString(TOKEN, null) ?: return@withContext null
        val req = Request.Builder()
            .url(absoluuttinen(url))
            .header("Authorization", "Bearer $token")
            .build()
        // A non-success status or an empty body gives null, and so does data BitmapFactory cannot
        // decode. Unlike kutsu, a 401 here keeps the stored token.
        client.newCall(req).execute().use { vastaus ->
            if (!vastaus.isSuccessful) return@withContext null
            val bytes = vastaus.body?.bytes() ?: return@withContext null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    }

    /**
     * Hakee Tutkapostin palvelimelta tunnisteen Kamerapostin sessiotokenilla.
     * Palauttaa vastauksen evästeen tai, sen puuttuessa, tokenin.
     */
    suspend fun traccarTunnus(liitosUrl: String = "https://seuranta.example"): String = withContext(Dispatchers.IO) {
        // Fails before any network call when no one is signed in.
        val token = prefs.getString(TOKEN, null)
            ?: throw Virhe("Kirjaudu ensin Kamerapostiin.", 401)
        val req = Request.Builder()
            .url(liitosUrl.trimEnd('/') + "/api/session/token")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(ByteArray(0).toRequestBody())
            .build()
        client.newCall(req).execute().use { vastaus ->
            val body = vastaus.body?.string().orEmpty()
            when {
                vastaus.isSuccessful -> {}
                vastaus.code == 401 -> {
                    // Only the token is cleared, so the stored email survives.
                    prefs.edit().remove(TOKEN).apply()
                    throw Virhe("Kameraposti-kirjautuminen vanheni. Kirjaudu uudelleen.", 401)
                }
                vastaus.code == 429 -> throw Virhe("Liian monta yritystä. Odota hetki.", 429)
                else -> throw Virhe("Tutkapostin palvelin ei vastaa juuri nyt. Yritä hetken päästä uudelleen.", vastaus.code)
            }
            // Because token has no default, a body without it fails to decode and ends in the
            // Virhe below. If present, evaste wins over token.
            val tunniste = runCatching {
                val runko = json.decodeFromString<Liitos>(body)
                runko.evaste ?: runko.token
            }.getOrNull()
            return@withContext tunniste ?: throw Virhe("Odottamaton vastaus Tutkapostin palvelimelta.")
        }
    }

    /**
     * Logout is best effort: any error from the server call is swallowed, and both stored values
     * are removed anyway.
     */
    suspend fun kirjauduUlos() {
        runCatching { post("api/v1/auth/logout", "{}") }
        prefs.edit().remove(TOKEN).remove(EMAIL).apply()
    }

    // --- Apufunktiot ---
    private fun tulos(body: String): Tulos {
        val v = json.decodeFromString<Vastaus>(body)
        // Only an explicit true starts the second step; false or a missing flag goes to the token
        // path.
        return if (v.twoFactorRequired == true) {
            Tulos.Kaksivaihe(v.challengeId ?: throw Virhe("Kirjautuminen ei onnistunut. Yritä uudelleen."))
        } else {
            val tok = v.token ?: throw Virhe("Odottamaton vastaus palvelimelta.")
            val kayttaja = v.user ?: throw Virhe("Odottamaton vastaus palvelimelta.")
            // The token and email are stored only when both the token and the user are present.
            prefs.edit().putString(TOKEN, tok).putString(EMAIL, kayttaja.email).apply()
            Tulos.Kirjautunut(kayttaja)
        }
    }

    /**
     * Any path starting with "http" is used as is. Otherwise the base and path are joined with
     * exactly one slash, so a base ending in '/' plus "/api/v1/me" gives one separator.
     */
    private fun absoluuttinen(polku: String) =
        if (polku.startsWith("http")) polku else baseUrl.trimEnd('/') + "/" + polku.trimStart('/')

    private suspend fun get(polku: String) =
        kutsu(Request.Builder().url(absoluuttinen(polku)).get())

    private suspend fun post(polku: String, body: String, palvelimenViesti: Boolean = false) =
        kutsu(
            Request.Builder()
                .url(absoluuttinen(polku))
                .post(body.toRequestBody("application/json".toMediaType())),
            palvelimenViesti,
        )

    private suspend fun kutsu(
        builder: Request.Builder,
        palvelimenViesti: Boolean = false
    ): String = withContext(Dispatchers.IO) {
        builder.header("Accept", "application/json")
        // Requests made before login go out without an Authorization header.
        prefs.getString(TOKEN, null)?.let { builder.header("Authorization", "Bearer $it") }
        client.newCall(builder.build()).execute().use { res ->
            val body = res.body?.string().orEmpty()
            if (!res.isSuccessful) {
                // Every 401, including one during a login attempt, clears the stored token for all
                // callers.
                if (res.code == 401) {
                    prefs.edit().remove(TOKEN).apply()
                    throw Virhe("Kirjautuminen vanheni tai tunnus on väärä.", 401)
                }
                // Palvelimen oma viesti näytetään vain, kun kutsuja sitä pyytää
                if (res.code == 422 && palvelimenViesti) {
                    // The server message is used only if the body parses and the message is
                    // non-blank and at most 300 characters; otherwise the fixed text is used.
                    val virhe = runCatching {
                        json.decodeFromString(Virheviesti.serializer(), body).message
                    }.getOrNull()
                        ?.takeIf { it.isNotBlank() && it.length <= 300 }
                        ?: "Kirjautuminen epäonnistui. Yritä uudelleen."
                    throw Virhe(virhe, 422)
                }
                if (res.code == 422) {
                    throw Virhe("Sähköposti, salasana tai koodi on väärin.", 422)
                }
                if (res.code == 429) {
                    throw Virhe("Liian monta yritystä. Odota hetki.", 429)
                }
                // Every other failure status is passed on in koodi, so callers can tell the cases
                // apart.
                throw Virhe(
                    "Kirjautuminen ei onnistunut juuri nyt. Yritä hetken päästä uudelleen.",
                    res.code
                )
            }
            body
        }
    }

    // --- Runkomallit ---
    @Serializable
    private data class Kirjautuminen(val email: String, val password: String, @SerialName("device_name") val deviceName: String)

    @Serializable
    private data class Haaste(@SerialName("challenge_id") val challengeId: String, val code: String, @SerialName("device_name") val deviceName: String)

    @Serializable
    private data class Google(@SerialName("id_token") val idToken: String, @SerialName("device_name") val deviceName: String)

    @Serializable
    private data class PasskeyHaaste(@SerialName("request_id") val requestId: String, val options: JsonElement)

    @Serializable
    private data class PasskeyVahvistus(
        @SerialName("request_id") val requestId: String,
        val credential: JsonElement,
        @SerialName("device_name") val deviceName: String,
    )

    /**
     * All fields are optional so one class can decode both the two-factor reply and the token
     * reply.
     */
    @Serializable
    private data class Vastaus(
        val token: String? = null,
        val user: Kayttaja? = null,
        @SerialName("two_factor_required") val twoFactorRequired: Boolean? = null,
        @SerialName("challenge_id") val challengeId: String? = null,
    )

    /**
     * Reply from the second server: token is required, while evaste and nimi may be missing.
     */
    @Serializable
    private data class Liitos(
        val token: String,
        val nimi: String = "",
        // Ensisijainen tunniste; puuttuessa käytetään tokenia.
        val evaste: String? = null,
    )

    @Serializable
    private data class Me(val data: Kayttaja)

    @Serializable
    private data class Kamerat(val data: List<Kamera>)

    @Serializable
    private data class Virheviesti(val message: String? = null)

    private companion object {
        /**
         * Preference keys shared by every read and write of the login state.
         */
        const val TOKEN = "token"
        const val EMAIL = "email"
    }
}
