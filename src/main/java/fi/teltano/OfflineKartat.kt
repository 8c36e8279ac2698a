/*
 * Manages saving maps for offline use through MapLibre's OfflineManager and publishes the saved
 * regions as a list of Alue snapshots. lataa rejects areas that are too large, registers the
 * style, and creates a tile-pyramid region whose metadata is "time|type|name". It then hands the
 * region to seuraa, whose observer feeds every status change into paivitaTila. paivita rebuilds
 * both the id-to-region map and the published list from the manager, then resumes unfinished
 * regions through jatka. poista finds regions only in alueObjektit, so that map must first be
 * filled by paivita or by a successful creation.
 */
package fi.teltano

import android.content.Context
import android.net.ConnectivityManager
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * Karttojen tallennus offline-käyttöön MapLibren OfflineManagerilla, zoomitasot 8–15.
 * Tallennettujen alueiden tila julkaistaan [alueet]-virtana.
 */
class OfflineKartat(context: Context) {

    /**
     * Immutable snapshot of one region; every update builds a new list of copies, so the StateFlow
     * sees a changed value and emits it.
     */
    data class Alue(
        val id: Long,
        val nimi: String,
        val tyyppi: Karttatyyppi,
        val aika: Long,
        val valmis: Boolean,
        val osuus: Float,        // 0f..1f
        val koko: Long,          // tavua ladattuna
        val virhe: String? = null
    )

    private val app: Context = context.applicationContext
    private val manager: OfflineManager

    private val alueetTila = MutableStateFlow<List<Alue>>(emptyList())
    val alueet: StateFlow<List<Alue>> = alueetTila

    /** Kutsutaan virheviestillä, kun tallennusta ei voitu aloittaa tai alue on liian iso. */
    var onVirhe: (String) -> Unit = {}

    // Alue-objektit id → objekti
    private val alueObjektit = HashMap<Long, OfflineRegion>()

    /**
     * MapLibre is initialised with the application context before the offline manager is fetched
     * from it.
     */
    init {
        MapLibre.getInstance(app)
        manager = OfflineManager.getInstance(app)
    }

    /** Päivittää tallennettujen alueiden listan ja jatkaa katkenneita latauksia. */
    fun paivita() {
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<out OfflineRegion>?) {
                val regions = offlineRegions ?: emptyArray()
                // Cleared before refilling, so regions that no longer exist in the manager do not
                // linger as deletion targets.
                alueObjektit.clear()
                for (r in regions) alueObjektit[r.id] = r
                // Regions with unparsable metadata stay in alueObjektit but are left out of the
                // list. The rest start at zero progress until their status callback arrives.
                alueetTila.value = regions.mapNotNull { r ->
                    metatiedot(r)?.let { (nimi, tyyppi, aika) -> Alue(r.id, nimi, tyyppi, aika, false, 0f, 0L) }
                }
                for (r in regions) {
                    r.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                        override fun onStatus(status: OfflineRegionStatus?) {
                            if (status == null) return
                            paivitaTila(r.id, status)
                            // Unfinished regions go to jatka, which may keep them paused instead
                            // of resuming.
                            if (!status.isComplete) jatka(r)
                        }
                        override fun onError(error: String?) {}
                    })
                }
            }

            override fun onError(error: String) {}
        })
    }

    /** Tallentaa [alue] offline-käyttöön. Palauttaa null jos käynnistyi, muuten virheviestin. */
    fun lataa(tyyppi: Karttatyyppi, avain: String?, alue: LatLngBounds, nimi: String): String? {
        if (avain == null) return "Kartan tallennus ei ole nyt käytettävissä."
        // The estimate sums zoom levels 8–15, and anything over 4000 tiles is refused before any
        // style or region is created.
        if (tiilia(alue) > MAX_TIILET) {
            return "Alue on liian iso tallennettavaksi. Lähennä karttaa (enintään noin 30 × 30 km)."
        }

        val aika = System.currentTimeMillis()
        val tyyli = MmlKartat.tyyli(tyyppi, avain)
        // A Uri style is used as given. A JSON style is stored under a made-up URL so the region
        // definition can refer to it, and only this branch marks the style as raster.
        val (styleUrl, rasteri) = when (tyyli) {
            is MmlKartat.Tyyli.Uri -> Pair(tyyli.uri, false)
            is MmlKartat.Tyyli.Json -> {
                // Tyyli-JSON tallennetaan MapLibren resurssivarastoon omalla url-avaimella
                val id = "$TYYLI_OSOITE${tyyppi.name.lowercase()}.json"
                // putResourceWithUrl takes times in seconds, so the milliseconds are divided by
                // 1000 and the entry expires ten years later.
                val now = aika / 1000
                manager.putResourceWithUrl(
                    id, tyyli.json.toByteArray(), now, now + TYYLI_VOIMASSA_S, null, false
                )
                Pair(id, true)
            }
        }
        // Rasterityyleillä zoomitasot ovat yhtä pienemmät
        val alkuZoom = MIN_TASO - (if (rasteri) 1 else 0)
        val loppuZoom = MAX_TASO - (if (rasteri) 1 else 0)

        // The pixel ratio follows screen density but is capped, so a density of 3.0 is saved as
        // 2.0.
        val maaritys = OfflineTilePyramidRegionDefinition(
            styleUrl, alue, alkuZoom.toDouble(), loppuZoom.toDouble(),
            app.resources.displayMetrics.density.coerceAtMost(2.0f)
        )
        // The name comes last because metatiedot splits into at most three parts, so a name
        // containing '|' survives intact.
        val meta = "$aika|${tyyppi.name}|$nimi".toByteArray()

        manager.createOfflineRegion(maaritys, meta, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                alueObjektit[offlineRegion.id] = offlineRegion
                alueetTila.value = alueetTila.value +
                    Alue(offlineRegion.id, nimi, tyyppi, aika, false, 0f, 0L)
                seuraa(offlineRegion)
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
            }

            override fun onError(error: String) {
                onVirhe("Tallennusta ei voitu aloittaa: $error")
            }
        })
        // Null only means the request was sent; a creation failure arrives later through onVirhe.
        return null
    }

    /** Jatkaa katkennutta latausta vain, kun verkko ei ole maksullinen; muuten alueelle
     *  merkitään ohjeviesti.
     */
    private fun jatka(r: OfflineRegion) {
        // Tiedostopolkuun viittaavan tyylin alueet poistetaan
        val styleUrl = r.definition.styleURL
        // A region whose style points to a file path is deleted instead of resumed.
        if (styleUrl != null && styleUrl.startsWith("file://")) { poista(r.id); return }
        val verkko = app.getSystemService(ConnectivityManager::class.java)
        // A missing ConnectivityManager counts as metered, since null != false is true. The region
        // then only gets a message and stays paused until a later paivita.
        if (verkko?.isActiveNetworkMetered != false) {
            alueetTila.value = alueetTila.value.map { a ->
                if (a.id == r.id) a.copy(
                    virhe = "Tallennus jatkuu, kun puhelin on Wi-Fi-verkossa."
                ) else a
            }
            return
        }
        seuraa(r)
        r.setDownloadState(OfflineRegion.STATE_ACTIVE)
    }

    private fun seuraa(r: OfflineRegion) {
        r.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                paivitaTila(r.id, status)
                // A finished region is set inactive so it stops downloading.
                if (status.isComplete) r.setDownloadState(OfflineRegion.STATE_INACTIVE)
            }

            override fun onError(error: OfflineRegionError) {
                alueetTila.value = alueetTila.value.map { a ->
                    if (a.id == r.id) a.copy(virhe = error.getMessage()) else a
                }
            }

            override fun mapboxTileCountLimitExceeded(limit: Long) {
                r.setDownloadState(OfflineRegion.STATE_INACTIVE)
                // The region is put back into the map so poista is sure to find it.
                alueObjektit[r.id] = r
                poista(r.id)
                onVirhe("Alue on liian iso tallennettavaksi. Lähennä karttaa ja tallenna pienempi alue.")
            }
        })
    }

    fun poista(id: Long) {
        // Unknown ids are ignored silently, and a failed delete leaves both the map and the list
        // unchanged.
        val r = alueObjektit[id] ?: return
        r.setDownloadState(OfflineRegion.STATE_INACTIVE)
        r.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {
                alueObjektit.remove(id)
                alueetTila.value = alueetTila.value.filter { it.id != id }
            }

            override fun onError(error: String) {}
        })
    }

    private fun paivitaTila(id: Long, status: OfflineRegionStatus) {
        // For example, 250 of 1000 resources gives 0.25; a required count of zero gives 0 rather
        // than a division by zero.
        val osuus = if (status.requiredResourceCount > 0)
            status.completedResourceCount.toFloat() / status.requiredResourceCount else 0f
        alueetTila.value = alueetTila.value.map { a ->
            if (a.id != id) return@map a
            // An old error, such as the Wi-Fi message, is cleared once progress rises above the
            // stored share or the region completes; otherwise it is kept.
            val virhe = if (status.completedResourceCount > 0 && osuus > a.osuus) null
                else if (status.isComplete) null else a.virhe
            a.copy(
                valmis = status.isComplete,
                osuus = osuus.coerceIn(0f, 1f),
                koko = status.completedResourceSize,
                virhe = virhe
            )
        }
    }

    private fun metatiedot(r: OfflineRegion): Triple<String, Karttatyyppi, Long>? {
        // For example, "5|MAASTO|Koti|2" gives the name "Koti|2", type MAASTO and time 5. Fewer
        // than three parts yields null.
        val osat = String(r.metadata).split('|', limit = 3)
        if (osat.size < 3) return null
        // An unknown type name falls back to MAASTO, and an unparsable time becomes 0.
        val tyyppi = Karttatyyppi.entries.find { it.name == osat[1] } ?: Karttatyyppi.MAASTO
        return Triple(osat[2], tyyppi, osat[0].toLongOrNull() ?: 0L)
    }

    companion object {
        const val MAX_TASO = 15
        const val MIN_TASO = 8
        const val MAX_TIILET = 4000L

        const val TIILI_TAVUA = 20_000L

        private const val TYYLI_OSOITE = "https://offline.teltano.invalid/tyyli/"
        /**
         * Ten years in seconds, 315,360,000, used as the stored style's lifetime.
         */
        private const val TYYLI_VOIMASSA_S = 10L * 365 * 86400

        /** Arvio alueen tiilimäärästä (Web Mercator), summaten tasot. */
        fun tiilia(alue: LatLngBounds): Long {
            // Each zoom level adds columns times rows of its inclusive tile range, so a box
            // covering x 10–12 and y 40–41 adds 3 × 2 = 6.
            var yhteensa = 0L
            for (z in MIN_TASO..MAX_TASO) {
                val x1 = tileX(alue.longitudeWest, z)
                val x2 = tileX(alue.longitudeEast, z)
                val y1 = tileY(alue.latitudeNorth, z)
                val y2 = tileY(alue.latitudeSouth, z)
                yhteensa += (x2 - x1 + 1).toLong() * (y2 - y1 + 1)
            }
            return yhteensa
        }

        /**
         * Longitude maps linearly onto 2^zoom columns; for example, longitude 0 at zoom 8 gives
         * 0.5 × 256 = column 128.
         */
        private fun tileX(lon: Double, zoom: Int): Int =
            floor((lon + 180.0) / 360.0 * (1 shl zoom)).toInt()

        /**
         * Spherical Mercator row, where y grows southward; this is why the north edge gives y1 and
         * the south edge y2, so y2 − y1 is not negative. Latitude 0 at zoom 8 gives row 128.
         */
        private fun tileY(lat: Double, zoom: Int): Int {
            val rad = Math.toRadians(lat)
            return floor(
                (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / Math.PI) / 2.0 * (1 shl zoom)
            ).toInt()
        }
    }
}
