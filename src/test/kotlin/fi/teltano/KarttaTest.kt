/*
 * Checks Kartta under Robolectric by reading back the MapLibre style it builds: the layer order,
 * the sources, the images and the GeoJSON features behind each source. The init block takes the
 * MapLibreMap through getMapAsync, sets a style with a key and idles the main looper, so each test
 * starts with `map` assigned and that style loaded. Every call that swaps the style is followed by
 * idle() before anything is read, because the style load finishes on the main looper. The tap test
 * turns LatLng points into screen points through the map's projection and sends down/up pairs to
 * the view.
 */
package fi.teltano

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Polygon
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KarttaTest {
    private val kartta = Kartta(ApplicationProvider.getApplicationContext<Context>())
    private lateinit var map: MapLibreMap
    /**
     * Read again on each access rather than cached, so every assertion sees the style that the
     * latest asetaTyyli call loaded. The !! throws if no style has loaded yet.
     */
    private val style: Style get() = map.style!!

    init {
        // The callback only assigns the lateinit field. The idle() below lets a posted callback
        // run before any test reads `map`.
        kartta.view.getMapAsync { map = it }
        kartta.asetaTyyli(Karttatyyppi.MAASTO, "avain")
        idle()
    }

    /**
     * Runs the tasks queued on Robolectric's paused main looper, where the style loads and map
     * callbacks finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * A missing source, collection or feature list throws through !! instead of reading as empty,
     * so the test fails at once when Kartta did not fill that source.
     */
    private fun features(source: String): List<Feature> = style.getSourceAs<GeoJsonSource>(source)!!.featureCollection!!.features()!!
    /**
     * A minimal device with status "online". Its id must match the map keys used in paivita.
     */
    private fun laite(id: Long, nimi: String) = TraccarApi.Device(id, nimi, status = "online")
    /**
     * A position that carries only the device id and coordinates.
     */
    private fun paikka(id: Long, lat: Double, lon: Double) = TraccarApi.Position(deviceId = id, latitude = lat, longitude = lon)

    @Test
    fun theStyleCarriesTheProjectLayersAndThePropertyLinesWithAKey() {
        // The whole order is asserted, so adding or moving a layer in Kartta's style fails this
        // test. The raster base layer comes first and the drawing layers come last.
        assertEquals(
            listOf("mml", "seuranta-alueet", "seuranta-alue-reunat", "seuranta-alue-nimet", "seuranta-jaljet", "koiraposti-kamerat",
                "seuranta-laitteet", "seuranta-piirto", "seuranta-piirto-reuna", "seuranta-piirto-pisteet"),
            style.layers.map { it.id },
        )
        // The source count before property lines are on. asetaKiinteistot(true) adds the property
        // raster sources on top of these.
        assertEquals(8, style.sources.size)
        kartta.asetaKiinteistot(true)
        // Both property layers go straight above the base layer and below every project layer.
        assertEquals(listOf("mml", "mml-kiinteistojaotus", "mml-kiinteistotunnukset", "seuranta-alueet"), style.layers.take(4).map { it.id })
        // With minZoom 12, the property-division tiles are only used from zoom 12 upward.
        assertEquals(12f, style.getSourceAs<RasterSource>("mml-kiinteistojaotus")!!.tileSet.minZoom)
        // Ilman avainta varakartta, eikä kiinteistörajoja.
        kartta.asetaTyyli(Karttatyyppi.MAASTO, null)
        idle()
        assertEquals(MmlKartat.VARAKARTTA, style.uri)
        assertNull(style.getLayer("mml-kiinteistojaotus"))
        // The property layers come back with the new type and key, with no new
        // asetaKiinteistot(true) call. The setting made earlier outlives the key-less style in
        // between.
        kartta.asetaTyyli(Karttatyyppi.ORTO, "avain")
        idle()
        assertNotNull(style.getLayer("mml-kiinteistotunnukset"))
        kartta.asetaKiinteistot(false)
        // Turning the setting off removes the sources as well as the layers.
        assertNull(style.getSource("mml-kiinteistotunnukset"))
    }

    @Test
    fun theSelectedDogIsDrawnLastWithTheWidestTrail() {
        // Each device gets the same two-point trail.
        val jalki = { id: Long -> listOf(paikka(id, 60.0, 24.0), paikka(id, 60.01, 24.01)) }
        // Device 3 has a position and a trail but no entry in devices, so paivita has nothing to
        // draw it with.
        kartta.paivita(Kartta.Data(
            devices = mapOf(1L to laite(1, "Musti"), 2L to laite(2, "Rekku")),
            positions = mapOf(1L to paikka(1, 60.0, 24.0), 2L to paikka(2, 60.1, 24.1), 3L to paikka(3, 60.2, 24.2)),
            trails = mapOf(1L to jalki(1), 2L to jalki(2), 3L to jalki(3)),
            selected = 1L,
        ))
        // Only devices listed in devices get a feature, so device 3 is dropped. The selected
        // device 1 comes after device 2, which means it is drawn on top.
        assertEquals(listOf(2L, 1L), features("seuranta-laitteet").map { it.getNumberProperty("id").toLong() })
        // Each drawn device gets its own image, named "laite-" plus its id.
        assertNotNull(style.getImage("laite-1"))
        // Widths run in the same order as the devices: 2.5 for the unselected trail and 5.5 for
        // the selected one. Device 3's trail is dropped as well.
        assertEquals(listOf(2.5, 5.5), features("seuranta-jaljet").map { it.getNumberProperty("leveys").toDouble() })
        assertEquals(listOf(0.5, 1.0), features("seuranta-jaljet").map { it.getNumberProperty("peitto").toDouble() })
    }

    @Test
    fun areasAndTheDrawingPreview() {
        // Areas arrive as WKT strings. The POINT is a shape that paivitaAlueet does not turn into
        // an area.
        kartta.paivitaAlueet(listOf(
            TraccarApi.Geofence(4, "Pelto", "CIRCLE (60.2 24.9, 500)"),
            TraccarApi.Geofence(5, "Oja", "LINESTRING (60.2 24.9, 60.3 25.0)"),
            TraccarApi.Geofence(6, "Rikki", "POINT (1 2)"),
        ))
        // The CIRCLE becomes a Polygon and the LINESTRING stays a LineString. The POINT yields no
        // feature, so only two remain.
        assertEquals(listOf(Polygon::class.java, LineString::class.java), features("seuranta-alueet").map { it.geometry()!!.javaClass })
        // Each label feature names its image "alue-" plus the area id, and that image is added to
        // the style.
        assertEquals(listOf("alue-4", "alue-5"), features("seuranta-alue-nimet").map { it.getStringProperty("kuva") })
        assertNotNull(style.getImage("alue-5"))

        val p = listOf(Piste(60.0, 24.0), Piste(60.1, 24.0), Piste(60.1, 24.1))
        // The same three points are passed as the outline and as the vertex markers.
        kartta.naytaPiirto(p, p)
        val rengas = (features("seuranta-piirto").single().geometry() as Polygon).coordinates()[0]
        // Three points become a closed ring of four positions whose last position equals the
        // first, as GeoJSON polygons require.
        assertEquals(listOf(4, rengas.first()), listOf(rengas.size, rengas.last()))
        // There is one marker feature for each point in the second argument.
        assertEquals(3, features("seuranta-piirto-pisteet").size)
        // With two points the outline cannot be a polygon, so it is drawn as a LineString. An
        // empty marker list is allowed.
        kartta.naytaPiirto(p.take(2), emptyList())
        assertEquals(LineString::class.java, features("seuranta-piirto").single().geometry()!!.javaClass)
    }

    @Test
    fun aTapFindsTheCameraBeforeTheDog() {
        val osumat = ArrayList<Any?>()
        // Both callbacks append to one list, so the assertion below checks which callback fired
        // and in what order.
        kartta.onCameraClick = { osumat += "kamera $it" }
        kartta.onDeviceClick = { osumat += it }
        // Fixing the camera makes the projected screen points for the taps below stable.
        kartta.siirry(60.0, 24.0, 14.0)
        kartta.paivita(Kartta.Data(mapOf(1L to laite(1, "Musti"), 2L to laite(2, "Rekku")),
            mapOf(1L to paikka(1, 60.0, 24.0), 2L to paikka(2, 60.01, 24.0)), emptyMap(), null))
        // The camera marker sits exactly on device 1, so the first tap hits both.
        kartta.paivitaKamerat(listOf(Kartta.KameraMerkki(7, "Riista", 60.0, 24.0, uusi = true)), null)
        // Three taps: on the camera and device 1, on device 2 alone, and on an empty spot.
        for (kohta in listOf(LatLng(60.0, 24.0), LatLng(60.01, 24.0), LatLng(60.02, 24.0))) {
            val s = map.projection.toScreenLocation(kohta)
            val t = SystemClock.uptimeMillis()
            // A down event and an up event 50 ms apart at the same point count as a tap.
            kartta.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.x, s.y, 0))
            kartta.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, s.x, s.y, 0))
        }
        // The shared spot reports only the camera. The empty spot calls onDeviceClick with null,
        // which is why null is the last entry.
        assertEquals(listOf("kamera 7", 2L, null), osumat)
    }
}
