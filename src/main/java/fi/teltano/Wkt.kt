/*
 * Reads and writes area shapes in a WKT-like text form (CIRCLE with a metre radius, single-ring
 * POLYGON and LINESTRING), with latitude written before longitude in every coordinate pair. parse
 * tries the three patterns in turn and passes coordinate text to pisteet, returning null for
 * unknown or malformed input. ympyra and monikulmio write shapes back with six decimals under
 * Locale.ROOT. reuna, keskus and kuvaus take a parsed AlueMuoto and give its boundary, its centre
 * and a short label, and reuna turns a circle into a polygon ring through ympyranPisteet.
 */
package fi.teltano

import java.util.Locale
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

object Wkt {

    /**
     * The radius class has no minus sign, so a negative radius does not match and the text falls
     * through to the other patterns.
     */
    private val YMPYRA =
        Regex("""^\s*CIRCLE\s*\(\s*([-0-9.eE]+)\s+([-0-9.eE]+)\s*,\s*([0-9.eE]+)\s*\)\s*$""", RegexOption.IGNORE_CASE)
    /**
     * Because the pattern is anchored at both ends, the lazy group still reaches the last closing
     * pair.
     */
    private val MONIKULMIO =
        Regex("""^\s*POLYGON\s*\(\s*\((.*?)\)\s*\)\s*$""", RegexOption.IGNORE_CASE)
    private val VIIVA =
        Regex("""^\s*LINESTRING\s*\((.*)\)\s*$""", RegexOption.IGNORE_CASE)

    /** Jäsentää alueen WKT-tekstistä — null, jos muoto on tuntematon tai kelvoton. */
    fun parse(area: String): AlueMuoto? {
        YMPYRA.matchEntire(area)?.let { m ->
            val (lat, lon, sadeM) = m.destructured
            return AlueMuoto.Ympyra(Piste(lat.toDouble(), lon.toDouble()), sadeM.toDouble())
        }
        MONIKULMIO.matchEntire(area)?.let { m ->
            val pisteet = pisteet(m.groupValues[1]) ?: return null
            // A closing point counts toward the minimum, so "POLYGON ((0 0, 1 1, 0 0))" gives
            // three points and is accepted.
            return if (pisteet.size >= 3) AlueMuoto.Monikulmio(pisteet) else null
        }
        VIIVA.matchEntire(area)?.let { m ->
            val pisteet = pisteet(m.groupValues[1]) ?: return null
            return if (pisteet.size >= 2) AlueMuoto.Viiva(pisteet) else null
        }
        return null
    }

    /**
     * Any pair without exactly two numbers makes the whole list null. Empty text splits to a
     * single blank pair and is rejected too.
     */
    private fun pisteet(teksti: String): List<Piste>? {
        val pisteet = mutableListOf<Piste>()
        for (pari in teksti.split(',')) {
            val osat = pari.trim().split(Regex("\\s+"))
            if (osat.size != 2) return null
            val lat = osat[0].toDoubleOrNull() ?: return null
            val lon = osat[1].toDoubleOrNull() ?: return null
            pisteet.add(Piste(lat, lon))
        }
        return pisteet
    }

    /** Muodostaa ympyrän WKT-tekstinä. */
    fun ympyra(keskipiste: Piste, sadeMetreina: Double): String =
        "CIRCLE (%.6f %.6f, %d)".format(
            Locale.ROOT, keskipiste.lat, keskipiste.lon, sadeMetreina.roundToInt()
        )

    /** Muodostaa monikulmion; sulkeva kärki lisätään tarvittaessa. */
    fun monikulmio(pisteet: List<Piste>): String {
        require(pisteet.size >= 3) { "monikulmiossa on oltava vähintään 3 pistettä" }
        // The first point is appended only if the ring is not already closed, so [A, B, C] is
        // written as "A, B, C, A".
        val rengas = if (pisteet.first() == pisteet.last()) pisteet else pisteet + pisteet.first()
        val pariteksti = rengas.joinToString(", ") { "%.6f %.6f".format(Locale.ROOT, it.lat, it.lon) }
        return "POLYGON (($pariteksti))"
    }

    /**
     * Approksimoi ympyrän kulmapisteiksi (suljettu rengas, lat/lon) annetun
     * maantieteellisen säteen mukaan pallomaisen Maan oletuksella.
     */
    fun ympyranPisteet(keskipiste: Piste, sadeMetreina: Double, maara: Int = 64): List<Piste> {
        val r = 6_371_000.0 // Maan keskisäde
        val lat = Math.toRadians(keskipiste.lat)
        val lon = Math.toRadians(keskipiste.lon)
        // The angular distance in radians, for example 1000 m / 6 371 000 m ≈ 0.000157.
        val delta = sadeMetreina / r

        val pisteet = ArrayList<Piste>()
        for (i in 0 until maara) {
            // The bearings are evenly spaced. With 64 points, i = 16 gives π/2, which is due east,
            // and i = 0 is due north.
            val kulma = 2.0 * PI * i / maara
            // The spherical destination-point formula gives the point that lies delta radians from
            // the centre along bearing kulma.
            val lat2 = asin(sin(lat) * cos(delta) + cos(lat) * sin(delta) * cos(kulma))
            val lon2 = lon + atan2(
                sin(kulma) * sin(delta) * cos(lat),
                cos(delta) - sin(lat) * sin(lat2)
            )
            pisteet.add(Piste(Math.toDegrees(lat2), Math.toDegrees(lon2)))
        }
        // Repeating the first point closes the ring, so the list has maara + 1 points (65 by
        // default).
        pisteet.add(pisteet.first())
        return pisteet
    }

    /** Rajan kulmapisteet (ympyrä approksimoituna suljettuna renkaana). */
    fun reuna(muoto: AlueMuoto): List<Piste> = when (muoto) {
        is AlueMuoto.Ympyra -> ympyranPisteet(muoto.keskipiste, muoto.sadeMetreina)
        is AlueMuoto.Monikulmio -> if (muoto.pisteet.first() == muoto.pisteet.last()) muoto.pisteet
            else muoto.pisteet + muoto.pisteet.first()
        is AlueMuoto.Viiva -> muoto.pisteet
    }

    /** Hahmon keskipiste. */
    fun keskus(muoto: AlueMuoto): Piste = when (muoto) {
        is AlueMuoto.Ympyra -> muoto.keskipiste
        is AlueMuoto.Monikulmio -> keskiarvo(muoto.pisteet.distinct())
        is AlueMuoto.Viiva -> keskiarvo(muoto.pisteet)
    }

    /**
     * A plain arithmetic mean of the coordinates. keskus passes distinct polygon points so that a
     * closing duplicate does not weight the first vertex twice.
     */
    private fun keskiarvo(pisteet: List<Piste>): Piste = Piste(
        pisteet.map { it.lat }.average(),
        pisteet.map { it.lon }.average(),
    )

    /** Lyhyt kuvaus muodosta. */
    fun kuvaus(muoto: AlueMuoto): String = when (muoto) {
        is AlueMuoto.Ympyra -> "Ympyrä, säde ${Muotoilu.etaisyys(muoto.sadeMetreina)}"
        is AlueMuoto.Monikulmio -> "Alue, ${muoto.pisteet.distinct().size} kulmaa"
        is AlueMuoto.Viiva -> "Reitti"
    }
}
