/*
 * Stateless helpers that turn raw values (course in degrees, epoch-millisecond timestamps, metres,
 * km/h, names) into short display strings, plus a haversine distance in metres between two
 * coordinates. Decimal output and upper-casing use the Finnish locale. aikaSittenPitka builds on
 * the exact strings returned by aikaSitten.
 */
package fi.teltano

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object Muotoilu {

    private val FI = Locale.forLanguageTag("fi")
    private val SUUNNAT = arrayOf("P", "KO", "I", "KA", "E", "LO", "L", "LU")

    /** Suunnan kulmasta ilmansuunta-kirjainten avulla (esim. 225° → "LO"). */
    fun ilmansuunta(course: Double): String {
        // Double modulo keeps the sign, so the second pass maps negatives into 0–360: -90 → -90 +
        // 360 = 270.
        val asteet = ((course % 360) + 360) % 360
        // Adding 22.5 centres each 45° sector on its direction, and the final % 8 wraps the top
        // back to north: 350 → 372.5 / 45 = 8 → 0 → "P".
        return SUUNNAT[(((asteet + 22.5) / 45).toInt()) % 8]
    }

    /** Suhteellinen lyhyt aika nykyhetkestä (esim. "4 min", "nyt"). */
    fun aikaSitten(millis: Long?, now: Long): String {
        if (millis == null) return "–"
        // A timestamp later than now is clamped to 0 seconds, so it shows as "nyt".
        val sekunnit = ((now - millis) / 1000).coerceAtLeast(0)
        return when {
            sekunnit < 60 -> "nyt"
            // Integer division truncates: 150 s → "2 min".
            sekunnit < 3600 -> "${sekunnit / 60} min"
            sekunnit < 86_400 -> "${sekunnit / 3600} h"
            else -> "${sekunnit / 86_400} pv"
        }
    }

    fun aikaSittenPitka(millis: Long?, now: Long): String {
        val lyhyt = aikaSitten(millis, now)
        // Compares against aikaSitten's literal outputs, so changing those strings changes this
        // branch.
        return if (lyhyt == "nyt" || lyhyt == "–") lyhyt else "$lyhyt sitten"
    }

    /** Etäisyys: alle 1 km metreissä, alle 10 km yhdellä desimaalilla, sen yli kokonaisina kilometreinä. */
    fun etaisyys(metrit: Double): String = when {
        metrit < 1_000 -> "${metrit.roundToInt()} m"
        // The Finnish locale gives a decimal comma: 2 345 m → "2,3 km".
        metrit < 10_000 -> "%.1f km".format(FI, metrit / 1_000)
        else -> "${(metrit / 1_000).roundToInt()} km"
    }

    fun nopeus(kmh: Double) = "${kmh.roundToInt()} km/h"

    /** Etäisyys kahden koordinaatin välillä metreissä (haversine). */
    fun metrit(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in metres.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // Clamping keeps rounding error from pushing a outside 0–1, where sqrt or asin would
        // return NaN.
        return r * 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** Nimestä kaksi alkukirjainta (esim. "VR Klubin Laiva" → "VK"). */
    fun nimikirjaimet(nimi: String): String {
        // Whitespace-only input trims to "", which splits into [""]; the filter empties it, so the
        // result is "?".
        val sanat = nimi.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when {
            sanat.isEmpty() -> "?"
            // A single word gives its first two characters: "laiva" → "LA".
            sanat.size == 1 -> sanat[0].take(2)
            else -> "${sanat[0].first()}${sanat[1].first()}"
        }.uppercase(FI)
    }
}
