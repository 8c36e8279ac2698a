/*
 * Chooses the map style for a map type and an optional API key. Without a key, the fallback style
 * URI is always returned. With a key, the raster types are wrapped in a small style JSON built
 * around a tile URL template, and the vector types are returned as style URLs.
 */
package fi.teltano

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
* Maanmittauslaitoksen avoimen karttakuvapalvelun tyylit. Ilman avainta
* käytetään varakarttaa.
*/
object MmlKartat {
 private const val MML = "https://avoin-karttakuva.maanmittauslaitos.fi"
 const val VARAKARTTA = "https://tiles.openfreemap.org/styles/liberty" // varakartta, kun avainta ei ole
 const val NIMEAMINEN_OSM = "© OpenFreeMap © OpenStreetMap"
 const val NIMEAMINEN_MML = "© Maanmittauslaitos"

 /**
  * The {z}/{y}/{x} placeholders are left for the map library to fill, with the row before the
  * column; the key is inserted without encoding.
  */
 fun rasteri(taso: String, tiedosto: String, avain: String) =
  "$MML/avoin/wmts/1.0.0/$taso/default/WGS84_Pseudo-Mercator/{z}/{y}/{x}.$tiedosto?api-key=$avain"

 fun vektori(tyyli: String, avain: String) =
  "$MML/vectortiles/stylejson/v20/$tyyli.json?TileMatrixSet=WGS84_Pseudo-Mercator&api-key=$avain"

 /** Maastokartta ja ortokuva ovat rasteria, tehty valmiiksi styleJSON:ksi. */
 sealed interface Tyyli {
  data class Json(val json: String) : Tyyli   // valmis tyylin JSON, tiilet tyylin sisään
  data class Uri(val uri: String) : Tyyli     // valmis tyyli-URI
 }

 /**
  * Produces a version 8 style with one raster source of 256px tiles up to zoom 18, attributed, and
  * a single layer that shows it.
  */
 fun rasteriTyyli(url: String): String = buildJsonObject {
  put("version", 8)
  putJsonObject("sources") { putJsonObject("mml") {
   put("type", "raster"); putJsonArray("tiles") { add(url) }
   put("tileSize", 256); put("maxzoom", 18); put("attribution", NIMEAMINEN_MML)
  } }
  putJsonArray("layers") { add(buildJsonObject { put("id", "mml"); put("type", "raster"); put("source", "mml") }) }
 }.toString()

 /** @param avain null → varakartta, muuten pyydetty MML-karttatyyppi. */
 fun tyyli(tyyppi: Karttatyyppi, avain: String?): Tyyli {
  // A null key gives the fallback map whatever the type.
  if (avain == null) return Tyyli.Uri(VARAKARTTA)
  return when (tyyppi) {
   Karttatyyppi.MAASTO -> Tyyli.Json(rasteriTyyli(rasteri("maastokartta", "png", avain)))
   Karttatyyppi.ORTO -> Tyyli.Json(rasteriTyyli(rasteri("ortokuva", "jpg", avain)))
   Karttatyyppi.HARRASTE -> Tyyli.Uri(vektori("hobby", avain))
   Karttatyyppi.TAUSTA -> Tyyli.Uri(vektori("taustakartta", avain))
  }
 }
}
