/*
 * Fetches the current wind and temperature for a point from the Finnish Meteorological Institute's
 * open WFS forecast. saa builds a one-hour query window, downloads the XML on the IO dispatcher
 * through the shared OkHttp client, and scans it with the alkio regex instead of an XML parser.
 * Any exception, non-success status, empty body or missing wind speed or direction gives null.
 */
package fi.teltano

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Hakee paikan tuulen ja lämpötilan Ilmatieteen laitoksen avoimesta datasta. */
object Ilmatieteenlaitos {

    const val NIMEAMINEN = "Ilmatieteen laitos"

    private val client = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    data class Saa(
        val tuuliMs: Double,
        val tuuliSuunta: Double,
        val lampotila: Double?,
        val aika: Long,
    )

    /** Nykyhetken arvot annetusta pisteestä. Palauttaa null, jos hakua ei saada. */
    suspend fun saa(lat: Double, lon: Double): Saa? = withContext(Dispatchers.IO) {
        // Truncating to the hour lines the start up with the 60-minute timestep, so 14:37 gives a
        // window from 14:00 to 15:00 in ISO-8601 UTC form.
        val nyt = Instant.now().truncatedTo(ChronoUnit.HOURS)
        // Locale.ROOT keeps the decimal point, so the comma between latitude and longitude stays
        // unambiguous; 60.17 becomes 60.2.
        val paikka = "${pyorista(lat)},${pyorista(lon)}"
        val url = "https://opendata.fmi.fi/wfs" +
            "?service=WFS&version=2.0.0&request=getFeature" +
            "&storedquery_id=fmi::forecast::edited::weather::scandinavia::point::simple" +
            "&latlon=$paikka" +
            "&parameters=WindSpeedMS,WindDirection,Temperature" +
            "&timestep=60" +
            "&starttime=$nyt&endtime=${nyt.plus(1, ChronoUnit.HOURS)}"

        val xml = runCatching {
            client.newCall(Request.Builder().url(url).get().build()).execute().use {
                if (it.isSuccessful) it.body?.string() else null
            }
        }.getOrNull() ?: return@withContext null

        // Kustakin suureesta säilytetään varhaisimman ajankohdan arvo.
        val arvot = HashMap<String, Pair<String, Double>>()
        for (osuma in alkio.findAll(xml)) {
            val (ajankohta, nimi, arvo) = osuma.destructured
            val luku = arvo.trim().toDoubleOrNull() ?: continue
            if (luku.isNaN()) continue
            val aiempi = arvot[nimi]
            // Comparing the timestamps as strings gives chronological order when they share the
            // same ISO format.
            if (aiempi == null || ajankohta < aiempi.first) arvot[nimi] = ajankohta to luku
        }

        val tuuli = arvot["WindSpeedMS"] ?: return@withContext null
        val suunta = arvot["WindDirection"] ?: return@withContext null
        // The reading time comes from the wind speed entry, and an unparsable timestamp becomes 0.
        Saa(
            tuuliMs = tuuli.second,
            tuuliSuunta = suunta.second,
            lampotila = arvot["Temperature"]?.second,
            aika = runCatching { Instant.parse(tuuli.first).toEpochMilli() }.getOrDefault(0L),
        )
    }

    /** Pyöristää koordinaatin yhteen desimaaliin. */
    private fun pyorista(x: Double): String = String.format(Locale.ROOT, "%.1f", x)

    /**
     * This only matches when Time, ParameterName and ParameterValue appear in that order with
     * nothing but whitespace between them; any other layout yields no values, so saa returns null.
     */
    private val alkio =
        Regex("<BsWfs:Time>([^<]+)</BsWfs:Time>\\s*<BsWfs:ParameterName>([^<]+)</BsWfs:ParameterName>\\s*<BsWfs:ParameterValue>([^<]+)</BsWfs:ParameterValue>")
}
