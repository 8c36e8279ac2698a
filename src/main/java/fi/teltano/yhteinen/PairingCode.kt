/*
 * Builds and reads a pairing link that carries a GPS service URL, a device id and a device name as
 * URL-encoded query parameters after a fixed prefix. toText writes version 1, and parse reverses
 * it, checking the version, the https prefix, the id pattern and the name's length and characters.
 * newDeviceId makes ids that fit the same pattern, so a generated code parses back.
 */
package fi.teltano.yhteinen

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.HashMap
import java.util.Random

/**
 * Pariliitoksen koodi muodossa `teltano://liita?v=1&gps=…&id=…&nimi=…`.
 * Tuntemattomat kentät ohitetaan jäsennettäessä.
 */
data class PairingCode(
    val gpsUrl: String,
    val deviceId: String,
    val deviceName: String,
) {
    /**
     * Encoding each value keeps any & or = inside a value from breaking the split in parse.
     */
    fun toText(): String = "teltano://liita?v=1&gps=${enc(gpsUrl)}&id=${enc(deviceId)}&nimi=${enc(deviceName)}"

    companion object {
        private const val PREFIX = "teltano://liita?"
        private const val MAX_NAME = 40
        private val ID = Regex("[A-Za-z0-9_-]{8,64}")

        /** Null, jos koodi on muodoltaan tai sisällöltään kelvoton. */
        fun parse(text: String): PairingCode? {
            val trimmed = text.trim()
            if (!trimmed.startsWith(PREFIX)) return null
            val parametrit = HashMap<String, String>()
            // A part with no = or with an empty key rejects the whole code. A repeated key keeps
            // its last value.
            for (osa in trimmed.removePrefix(PREFIX).split('&')) {
                val erotin = osa.indexOf('=')
                if (erotin <= 0) return null
                val arvo = try {
                    // A malformed escape such as "%zz" throws here and becomes null.
                    URLDecoder.decode(osa.substring(erotin + 1), "UTF-8")
                } catch (e: IllegalArgumentException) {
                    return null
                }
                parametrit[osa.substring(0, erotin)] = arvo
            }
            if (parametrit["v"] != "1") return null
            val gps = parametrit["gps"] ?: return null
            val id = parametrit["id"] ?: return null
            val nimi = parametrit["nimi"]?.trim() ?: return null

            if (!gps.startsWith("https://") || gps.length <= 8) return null
            if (!ID.matches(id)) return null
            // The name is trimmed first, so a name of only spaces counts as empty.
            if (nimi.isEmpty() || nimi.length > MAX_NAME) return null
            if (nimi.any { it.isISOControl() }) return null

            return PairingCode(gps, id, nimi)
        }

        /**
         * It holds 32 characters, so nextInt(32) can pick each of them.
         */
        private const val BASE32 = "abcdefghijklmnopqrstuvwxyz234567"

        /** Uusi laitetunnus: k-kirjain ja 19 merkkiä aakkostosta. */
        fun newDeviceId(random: Random = SecureRandom()): String =
            "k" + (1..19).map { BASE32[random.nextInt(32)] }.joinToString("")

        /**
         * Spaces are encoded as "+", which URLDecoder.decode turns back into spaces.
         */
        private fun enc(arvo: String): String = URLEncoder.encode(arvo, "UTF-8")
    }
}
