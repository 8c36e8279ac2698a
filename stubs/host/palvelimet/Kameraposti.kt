// Stand-in: the Kameraposti service at palvelu.example (sign-in with password and two-factor code, Google and
// passkey, the user, the trail cameras and their thumbnails), as the app's KamerapostiApi calls it.
//
// Google: the id token "stand-in:<email>" signs in the account of that email when it has "google": true.
// Passkeys: /api/v1/passkeys/authenticate/options gives {"request_id", "options": {"challenge", "rpId", ...}};
// /verify takes {"request_id", "credential"} where credential is the WebAuthn assertion JSON
// {"id": <a credential id listed in the account's "passkeyt">, "response": {"clientDataJSON": base64url of
// {"type": "webauthn.get", "challenge": <the challenge>, ...}, ...}}. The signature is not checked.
package fi.teltano.palvelimet

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

object Kameraposti : Palvelu {
    override fun kasittele(p: Pyynto, t: Tila): MockResponse {
        fun kentta(nimi: String) = p.json[nimi]?.jsonPrimitive?.contentOrNull
        return when ("${p.metodi} ${p.polku}") {
            "POST /api/v1/auth/login" -> {
                // Five failed attempts for an email within a minute: 429 until the minute has passed.
                val email = kentta("email").orEmpty()
                val yritykset = t.epaonnistuneet.getOrPut(email) { mutableListOf() }
                yritykset.removeIf { it < Instant.now().minusSeconds(60) }
                if (yritykset.size >= 5) return virhe(429, "message", "Too Many Attempts.")
                val k = t.kayttajat.firstOrNull { it.email == email && it.password == kentta("password") }
                if (k == null) {
                    yritykset += Instant.now()
                    return virhe(422, "message", "Sähköposti tai salasana on väärin.")
                }
                if (k.kamerapostiKoodi == null) return kirjautunut(k, t)
                val haaste = satunnainen()
                t.kpHaasteet[haaste] = k.id
                json(200, buildJsonObject { put("two_factor_required", true); put("challenge_id", haaste) })
            }
            "POST /api/v1/auth/two-factor-challenge" -> {
                val k = t.kayttaja(t.kpHaasteet[kentta("challenge_id")])
                    ?: return virhe(422, "message", "Vahvistus vanheni. Kirjaudu uudelleen.")
                if (kentta("code") != k.kamerapostiKoodi) return virhe(422, "message", "Koodi on väärin.")
                t.kpHaasteet.remove(kentta("challenge_id"))
                kirjautunut(k, t)
            }
            "POST /api/v1/auth/google" -> {
                // Only this text prefix is checked here; a Google ID token is a signed JWT, and a
                // server verifies its signature, audience and expiry against Google's keys.
                val email = kentta("id_token")?.takeIf { it.startsWith("stand-in:") }?.removePrefix("stand-in:")
                    ?: return virhe(422, "message", "Google-tunnus ei kelpaa.")
                t.kayttajat.firstOrNull { it.email == email && it.google }?.let { kirjautunut(it, t) }
                    ?: virhe(422, "message", "Google-tiliin ei ole liitetty Kameraposti-tunnusta.")
            }
            "POST /api/v1/passkeys/authenticate/options" -> {
                val pyynto = satunnainen()
                val haaste = Base64.getUrlEncoder().withoutPadding().encodeToString(satunnainen(32).toByteArray())
                t.passkeyHaasteet[pyynto] = haaste
                json(200, buildJsonObject {
                    put("request_id", pyynto)
                    putJsonObject("options") {
                        put("challenge", haaste); put("rpId", "palvelu.example"); put("timeout", 60000)
                        put("userVerification", "preferred"); putJsonArray("allowCredentials") {}
                    }
                })
            }
            "POST /api/v1/passkeys/authenticate/verify" -> {
                val haaste = t.passkeyHaasteet.remove(kentta("request_id"))
                    ?: return virhe(422, "message", "Passkey-pyyntö vanheni. Yritä uudelleen.")
                val tunniste = p.json["credential"] as? JsonObject
                val id = tunniste?.get("id")?.jsonPrimitive?.contentOrNull
                val asiakas = runCatching {
                    val teksti = (tunniste!!["response"]!!.jsonObject["clientDataJSON"]!!.jsonPrimitive.content)
                    Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(teksti))).jsonObject
                }.getOrNull()
                val k = t.kayttajat.firstOrNull { id != null && id in it.passkeyt }
                // Only the client data's type and challenge are compared; a WebAuthn relying party
                // also checks the origin and the authenticator data, which this stub does not
                // read.
                if (k == null || asiakas?.get("type")?.jsonPrimitive?.contentOrNull != "webauthn.get" ||
                    asiakas["challenge"]?.jsonPrimitive?.contentOrNull != haaste
                ) return virhe(422, "message", "Passkey ei kelpaa.")
                kirjautunut(k, t)
            }
            "POST /api/v1/auth/logout" -> {
                t.kpTokenit.remove(p.bearer) ?: return virhe(401, "message", "Unauthenticated.")
                MockResponse().setResponseCode(204)
            }
            else -> {
                val k = t.kayttaja(t.kpTokenit[p.bearer]) ?: return virhe(401, "message", "Unauthenticated.")
                when {
                    p.polku == "/api/v1/me" -> json(200, buildJsonObject { put("data", kayttajaJson(k)) })
                    p.polku == "/api/v1/cameras" -> json(200, buildJsonObject {
                        put("data", JsonArray(t.tiedosto.kamerat.filter { it.omistaja == k.id }.map { kameraJson(it, k) }))
                    })
                    p.polku.startsWith("/kuvat/") -> {
                        val kuva = p.polku.removePrefix("/kuvat/").removeSuffix(".png").toIntOrNull() ?: -1
                        val kamera = t.tiedosto.kamerat.firstOrNull { it.id == kuva / 1000 && it.omistaja == k.id }
                        if (kamera == null || kuva % 1000 >= kamera.kuvat.size) return virhe(404, "message", "Not Found.")
                        MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(pienoiskuva(kamera, kuva % 1000)))
                    }
                    else -> virhe(404, "message", "Not Found.")
                }
            }
        }
    }

    private fun kirjautunut(k: Kayttaja, t: Tila): MockResponse {
        val token = satunnainen(40)
        t.kpTokenit[token] = k.id
        return json(200, buildJsonObject { put("token", token); put("user", kayttajaJson(k)) })
    }

    private fun kayttajaJson(k: Kayttaja) = buildJsonObject { put("id", k.id); put("name", k.name); put("email", k.email) }

    private fun kameraJson(c: Kamera, k: Kayttaja): JsonObject {
        val ajat = c.kuvat.map { Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).minusSeconds(it * 60) }
        val viimeisin = ajat.indices.minByOrNull { c.kuvat[it] }
        val tanaan = LocalDate.now(HELSINKI).atStartOfDay(HELSINKI).toInstant()
        return buildJsonObject {
            put("id", c.id); put("name", c.name); put("status", c.status)
            putJsonObject("account") { put("id", k.id); put("name", k.name) }
            if (viimeisin != null) putJsonObject("last_photo") {
                put("id", c.id * 1000 + viimeisin); put("thumbnail_url", "/kuvat/${c.id * 1000 + viimeisin}.png")
                put("captured_at", ajat[viimeisin].toString())
            }
            put("today_count", ajat.count { it >= tanaan })
        }
    }

    /** A small PNG in the camera's colour, with a mark placed by the photo's number. */
    private fun pienoiskuva(c: Kamera, n: Int): ByteArray {
        val kuva = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        kuva.createGraphics().apply {
            color = Color.decode(c.vari); fillRect(0, 0, 64, 48)
            color = color.darker(); fillRect(0, 36, 64, 12); fillRect(4 + 8 * (n % 6), 20, 12, 16)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(kuva, "png", it) }.toByteArray()
    }

    private val HELSINKI = ZoneId.of("Europe/Helsinki")
}
