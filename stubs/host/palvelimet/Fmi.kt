// Stand-in: FMI's open data WFS at opendata.fmi.fi/wfs, the stored query
// fmi::forecast::edited::weather::scandinavia::point::simple that Ilmatieteenlaitos.saa sends: the requested
// parameters at each time step from starttime to endtime, from the weather values of the data file's place nearest
// to latlon. A parameter the place lacks is NaN, as FMI gives it.
package fi.teltano.palvelimet

import java.time.Instant
import okhttp3.mockwebserver.MockResponse

object Fmi : Palvelu {
    private const val KYSELY = "fmi::forecast::edited::weather::scandinavia::point::simple"

    override fun kasittele(p: Pyynto, t: Tila): MockResponse {
        if (p.polku != "/wfs") return teksti(404, "Not Found")
        if (p.kysely("storedquery_id") != KYSELY) return poikkeus("Unknown stored query")
        val (lat, lon) = p.kysely("latlon")?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }
            ?: return poikkeus("latlon missing")
        val alku = runCatching { Instant.parse(p.kysely("starttime")) }.getOrElse { return poikkeus("starttime") }
        val loppu = runCatching { Instant.parse(p.kysely("endtime")) }.getOrElse { return poikkeus("endtime") }
        val askel = (p.kysely("timestep")?.toLongOrNull() ?: 60).coerceAtLeast(1) * 60
        val suureet = p.kysely("parameters")?.split(',')?.filter { it.isNotBlank() } ?: return poikkeus("parameters missing")
        val paikka = t.tiedosto.saa.minByOrNull { (it.lat - lat) * (it.lat - lat) + (it.lon - lon) * (it.lon - lon) }
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wfs:FeatureCollection timeStamp=\"${Instant.now()}\" " +
            "xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" xmlns:gml=\"http://www.opengis.net/gml/3.2\" " +
            "xmlns:BsWfs=\"http://xml.fmi.fi/schema/wfs/2.0\">\n")
        var aika = alku
        var n = 0
        // Every time step repeats the same values of that one place, whereas FMI's forecast gives
        // each time step its own values; with no places in the data file the collection has no
        // members.
        while (paikka != null && !aika.isAfter(loppu)) {
            for (s in suureet) {
                xml.append("<wfs:member><BsWfs:BsWfsElement gml:id=\"BsWfsElement.1.${++n}\"><BsWfs:Location><gml:Point><gml:pos>")
                    .append("${paikka.lat} ${paikka.lon} </gml:pos></gml:Point></BsWfs:Location>\n<BsWfs:Time>$aika</BsWfs:Time>\n")
                    .append("<BsWfs:ParameterName>$s</BsWfs:ParameterName>\n<BsWfs:ParameterValue>${paikka.arvot[s] ?: "NaN"}</BsWfs:ParameterValue>")
                    .append("</BsWfs:BsWfsElement></wfs:member>\n")
            }
            aika = aika.plusSeconds(askel)
        }
        return teksti(200, xml.append("</wfs:FeatureCollection>\n").toString(), "text/xml; charset=UTF-8")
    }

    private fun poikkeus(syy: String) = teksti(400, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ExceptionReport><Exception>" +
        "<ExceptionText>$syy</ExceptionText></Exception></ExceptionReport>\n", "text/xml; charset=UTF-8")
}
