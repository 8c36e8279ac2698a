/*
 * Computes sunrise and sunset times from latitude, longitude and date without any network call.
 * ajat takes the day-of-year angle and derives from it the solar declination in radians and the
 * equation of time in minutes. It then solves for the hour angle at which the sun's centre sits
 * 0.833° below the horizon, and aika turns the result into epoch milliseconds.
 */
package fi.teltano

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

/**
 * Auringon nousu ja lasku laskettuna paikallisesti.
 */
object Aurinko {

    /**
     * Nousu ja lasku millisekunteina epookista. Napapäivänä ja kaamoksena ajat puuttuvat.
     */
    data class Ajat(val nousu: Long?, val lasku: Long?, val napapaiva: Boolean = false, val kaamos: Boolean = false)

    /** Laskee auringon nousu- ja laskuajan annetulle paikalle ja päivälle. */
    fun ajat(lat: Double, lon: Double, paiva: LocalDate = LocalDate.now(ZoneId.of("Europe/Helsinki"))): Ajat {
        val asteina = Math.PI / 180.0
        /**
         * The day's angle around the year runs from 0 on the first day of the year; for example,
         * day 32 gives 2π/365·31 ≈ 0.534 rad.
         */
        val vuosikulma = 2 * Math.PI / 365.0 * (paiva.dayOfYear - 1)
        val auringonDeklinaatio =
            0.006918 - 0.399912 * cos(vuosikulma) + 0.070257 * sin(vuosikulma) -
                0.006758 * cos(2 * vuosikulma) + 0.000907 * sin(2 * vuosikulma) -
                0.002697 * cos(3 * vuosikulma) + 0.00148 * sin(3 * vuosikulma)
        val ajanyhtalo =
            229.18 *
                (0.000075 + 0.001868 * cos(vuosikulma) - 0.032077 * sin(vuosikulma) -
                    0.014615 * cos(2 * vuosikulma) - 0.040849 * sin(2 * vuosikulma))

        // Pimeyskynnys on standardi -0,833°.
        val pimeysKulma = (90.833) * asteina
        val latRad = lat * asteina
        val cosH = cos(pimeysKulma) / (cos(latRad) * cos(auringonDeklinaatio)) - tan(latRad) * tan(auringonDeklinaatio)
        /**
         * If cosH is above 1, the sun never rises to the threshold, which means polar night; if it
         * is below -1, the sun never sinks to it, which means midnight sun.
         */
        if (cosH > 1.0) return Ajat(null, null, false, true)
        if (cosH < -1.0) return Ajat(null, null, true, false)

        val tuntiKulma = acos(cosH) / asteina
        /**
         * Solar noon is given in UTC minutes from midnight, at 4 minutes per degree of longitude;
         * for longitude 25 this is 620 minutes minus the equation of time, about 10:20.
         */
        val keskipaiva = 720 - 4.0 * lon - ajanyhtalo
        /**
         * Both times are offsets from UTC midnight of the given date, so sunrise can fall before
         * it.
         */
        val alku = paiva.atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli()
        return Ajat(
            nousu = aika(alku, keskipaiva - 4.0 * tuntiKulma),
            lasku = aika(alku, keskipaiva + 4.0 * tuntiKulma),
        )
    }

    private fun aika(alku: Long, minuutit: Double): Long = (60_000 * minuutit).roundToLong() + alku
}
