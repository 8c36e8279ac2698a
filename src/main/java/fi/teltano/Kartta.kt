/*
 * Wraps a MapLibre MapView that shows tracked devices, their trails, alarm areas, camera markers
 * and an area-drawing preview on top of a base style chosen through MmlKartat. The MapLibreMap
 * arrives asynchronously, so camera requests made before then are queued in pending and replayed,
 * and the requested style is loaded only once the map exists. Each style load recreates the
 * project sources and layers, empties the image caches and redraws everything from the stored
 * lists and Data, because the new style holds none of them. Callers push state through paivita,
 * paivitaAlueet, naytaPiirto and paivitaKamerat, each of which rewrites only its own GeoJSON
 * sources, and hear back through the on* callbacks.
 */
package fi.teltano

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF

import kotlin.math.abs
import kotlin.math.max

import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * Keeps the last state handed in by the caller, so a style reload can redraw everything without
 * the caller resending it.
 */
class Kartta(private val context: Context) {
    val view = MapView(context)
    private var map: MapLibreMap? = null
    private var style: Style? = null
    /**
     * Last requested base style. asetaTyyli compares against it to skip repeat requests, and the
     * style-load callback compares against it to drop the result of a superseded load.
     */
    private var styleKey: Pair<Karttatyyppi, String?>? = null
    /**
     * Whether the property overlay is wanted; read by lisaaKiinteistot on each style load and on
     * each toggle.
     */
    private var kiinteistot = false
    /**
     * Remembered so the location display can be switched on once a style has loaded, even when it
     * was requested earlier.
     */
    private var showLocation = false

    private var data: Data? = null
    private var piirto: List<Piste> = emptyList()
    /**
     * Vertex markers are kept apart from the outline points, so the markers shown need not match
     * the outline.
     */
    private var piirtoKulmat: List<Piste> = emptyList()
    private var alueet: List<TraccarApi.Geofence> = emptyList()
    private var kamerat: List<KameraMerkki> = emptyList()
    private var valittuKamera: Int? = null

    /**
     * Camera operations requested before getMapAsync delivers the map; they run in request order
     * and are cleared in the map callback.
     */
    private val pending = ArrayList<(MapLibreMap) -> Unit>()
    /**
     * Device id to the signature of the image last registered as laite-<id>. A matching signature
     * lets addImage be skipped. It is emptied on each style load because images belong to the
     * style.
     */
    private val images = HashMap<Long, String>()
    /**
     * Area id to the name its label image was drawn with.
     */
    private val alueKuvat = HashMap<Long, String>()
    private val kameraKuvat = HashMap<Int, String>()
    /**
     * Converts dp to px for the tap box and fit padding, and is passed to Merkki for marker
     * images.
     */
    private val density = context.resources.displayMetrics.density

    /** Kartalle piirrettävä kameramerkki. */
    data class KameraMerkki(
        val id: Int,
        val nimi: String,
        val lat: Double,
        val lon: Double,
        val uusi: Boolean,
    )

    /**
     * Fires on every camera movement, whether it comes from a gesture or an animation.
     */
    var onBearing: (Double) -> Unit = {}
    var onKameraPysahtyi: () -> Unit = {}
    /**
     * Fires only when a move gesture begins, so programmatic moves from the camera methods do not
     * trigger it.
     */
    var onUserMove: () -> Unit = {}

    init {
        MapLibre.getInstance(context)
        view.getMapAsync { m ->
            map = m
            m.uiSettings.isCompassEnabled = false
            m.uiSettings.isLogoEnabled = false
            m.uiSettings.isAttributionEnabled = false
            // Every tap is consumed (returns true). While piirtoNapautus is set, a tap becomes a
            // drawing point and no features are queried.
            m.addOnMapClickListener { ll ->
                val piirto = piirtoNapautus
                if (piirto != null) {
                    piirto(Piste(ll.latitude, ll.longitude))
                    return@addOnMapClickListener true
                }
                val p = m.projection.toScreenLocation(ll)
                // Features are searched within an 18 dp box around the tap. At density 3 this is
                // 54 px on each side, so small markers can be hit without exact aim.
                val slopPx = 18 * density
                val slop = RectF(p.x - slopPx, p.y - slopPx, p.x + slopPx, p.y + slopPx)
                // Cameras are queried before devices, so a camera marker wins when both lie in the
                // box.
                val kamera = m.queryRenderedFeatures(slop, LAYER_KAMERAT).firstOrNull()
                    ?.getNumberProperty("kamera")?.toInt()
                if (kamera != null) { onCameraClick(kamera); return@addOnMapClickListener true }
                val id = m.queryRenderedFeatures(slop, LAYER_LAITTEET).firstOrNull()
                    ?.getNumberProperty("id")?.toLong()
                // id is null when no device marker is in the box, so onDeviceClick(null) reports a
                // tap on empty map.
                onDeviceClick(id)
                true
            }
            m.addOnCameraMoveListener { onBearing(m.cameraPosition.bearing) }
            m.addOnCameraIdleListener { onKameraPysahtyi() }
            m.addOnMoveListener(object : MapLibreMap.OnMoveListener {
                override fun onMoveBegin(detector: MoveGestureDetector) {
                    onUserMove()
                }
                override fun onMove(detector: MoveGestureDetector) {}
                override fun onMoveEnd(detector: MoveGestureDetector) {}
            })
            // A style requested before the map existed is loaded here; later requests are loaded
            // directly by asetaTyyli.
            styleKey?.let { loadStyle(m, it.first, it.second) }
            // Replays queued camera requests in the order they were made, then empties the queue
            // so they cannot run twice.
            pending.forEach { it(m) }
            pending.clear()
        }
    }

    fun asetaTyyli(tyyppi: Karttatyyppi, avain: String?) {
        // Pair equality makes an identical type and key a no-op, avoiding a reload that would
        // rebuild every layer.
        if (styleKey == tyyppi to avain) return
        styleKey = tyyppi to avain
        // With no map yet, only styleKey is stored and the init callback loads it.
        map?.let { loadStyle(it, tyyppi, avain) }
    }

    private fun loadStyle(m: MapLibreMap, tyyppi: Karttatyyppi, avain: String?) {
        // Cleared first, so draw calls made while the new style loads return early instead of
        // writing into the outgoing style.
        style = null
        val t = MmlKartat.tyyli(tyyppi, avain)
        val builder = when (t) {
            is MmlKartat.Tyyli.Uri -> Style.Builder().fromUri(t.uri)
            is MmlKartat.Tyyli.Json -> Style.Builder().fromJson(t.json)
        }
        m.setStyle(builder) { s ->
            // A newer style was requested while this one was loading.
            if (styleKey != tyyppi to avain) return@setStyle

            // ── Project sources ─────────────────────────────────────────────
            s.addSource(GeoJsonSource(SRC_ALUEET))
            s.addSource(GeoJsonSource(SRC_ALUE_NIMET))
            s.addSource(GeoJsonSource(SRC_JALJET))
            s.addSource(GeoJsonSource(SRC_LAITTEET))
            s.addSource(GeoJsonSource(SRC_KAMERAT))
            s.addSource(GeoJsonSource(SRC_PIIRTO))
            s.addSource(GeoJsonSource(SRC_PIIRTO_PISTEET))

            // ── Project layers on top of MML base ───────────────────────────
            // Fence fill (low opacity)
            s.addLayer(
                FillLayer(LAYER_ALUEET, SRC_ALUEET).withProperties(
                    PropertyFactory.fillColor(ALUE_VARI),
                    PropertyFactory.fillOpacity(0.15f),
                ),
            )
            // Fence border
            s.addLayer(
                LineLayer(LAYER_ALUE_REUNAT, SRC_ALUEET).withProperties(
                    PropertyFactory.lineColor(ALUE_VARI),
                    PropertyFactory.lineWidth(2.5f),
                ),
            )
            // Fence name labels
            s.addLayer(
                SymbolLayer(LAYER_ALUE_NIMET, SRC_ALUE_NIMET).withProperties(
                    PropertyFactory.iconImage(Expression.get("kuva")),
                    PropertyFactory.iconAllowOverlap(false),
                ),
            )
            // Device trails
            s.addLayer(
                LineLayer(LAYER_JALJET, SRC_JALJET).withProperties(
                    PropertyFactory.lineColor(Expression.toColor(Expression.get("vari"))),
                    PropertyFactory.lineWidth(Expression.toNumber(Expression.get("leveys"))),
                    PropertyFactory.lineOpacity(Expression.toNumber(Expression.get("peitto"))),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.lineCap("round"),
                ),
            )
            // Camera markers
            s.addLayer(
                SymbolLayer(LAYER_KAMERAT, SRC_KAMERAT).withProperties(
                    PropertyFactory.iconImage(Expression.get("kuva")),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                ),
            )
            // Device markers — on top of fences; drawn in source order so the selected one is on top
            s.addLayer(
                SymbolLayer(LAYER_LAITTEET, SRC_LAITTEET).withProperties(
                    PropertyFactory.iconImage(Expression.get("kuva")),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.symbolZOrder(Property.SYMBOL_Z_ORDER_SOURCE),
                ),
            )
            // Fence drawing preview
            s.addLayer(
                FillLayer(LAYER_PIIRTO, SRC_PIIRTO).withProperties(
                    PropertyFactory.fillColor(PIIRTO_VARI),
                    PropertyFactory.fillOpacity(0.2f),
                ),
            )
            s.addLayer(
                LineLayer(LAYER_PIIRTO_REUNA, SRC_PIIRTO).withProperties(
                    PropertyFactory.lineColor(PIIRTO_VARI),
                    PropertyFactory.lineWidth(3f),
                ),
            )
            // Draft polygon vertices
            s.addLayer(
                CircleLayer(LAYER_PIIRTO_PISTEET, SRC_PIIRTO_PISTEET).withProperties(
                    PropertyFactory.circleRadius(7f),
                    PropertyFactory.circleColor("#FFFFFF"),
                    PropertyFactory.circleStrokeColor(PIIRTO_VARI),
                    PropertyFactory.circleStrokeWidth(3f),
                ),
            )

            // MML optional overlays (only when kiinteistot enabled)
            lisaaKiinteistot(s, avain)

            // Images were registered on the previous style, so the caches must be emptied;
            // otherwise the signature checks would skip adding the images to this one.
            images.clear()
            alueKuvat.clear()
            kameraKuvat.clear()
            // style is set only after every source and layer exists, because the draw methods look
            // sources up by id.
            style = s
            draw()
            // The location component is activated against a loaded style, so a pending request
            // waits for this point.
            if (showLocation) activateLocation(m, s)
        }
    }

    fun asetaKiinteistot(on: Boolean) {
        kiinteistot = on
        // Without a loaded style the flag is only stored, and loadStyle applies it later.
        style?.let { lisaaKiinteistot(it, styleKey?.second) }
    }

    /** MML property division overlay layers, toggleable. */
    private fun lisaaKiinteistot(s: Style, avain: String?) {
        val tasot = listOf(
            LAYER_KIINTEISTOJAOTUS to "kiinteistojaotus",
            LAYER_KIINTEISTOTUNNUKSET to "kiinteistotunnukset",
        )
        // The overlay is removed when switched off or when no key is available. Each layer goes
        // before its source, which it uses.
        if (!kiinteistot || avain == null) {
            tasot.forEach { (id, _) ->
                s.getLayer(id)?.let { s.removeLayer(it) }
                s.getSource(id)?.let { s.removeSource(it) }
            }
            return
        }
        // The existence checks mean a repeated call while on adds nothing twice.
        tasot.forEach { (id, url) ->
            if (s.getSource(id) == null) {
                // Tiles come from MmlKartat.rasteri as png. The source serves zoom 12–16 at 256 px
                // tiles, and the layer is hidden below zoom 12.
                val lahde = TileSet("2.1.0", MmlKartat.rasteri(url, "png", avain))
                lahde.minZoom = 12f
                lahde.maxZoom = 16f
                s.addSource(RasterSource(id, lahde, 256))
            }
            if (s.getLayer(id) == null) {
                val taso = RasterLayer(id, id)
                taso.setMinZoom(12f)
                // Placed under LAYER_ALUEET, so it sits above the base map but beneath every
                // project layer.
                s.addLayerBelow(taso, LAYER_ALUEET)
            }
        }
    }

    /** Kartan näkyvä alue. */
    fun nakyvaAlue() = map?.projection?.visibleRegion?.latLngBounds

    /**
     * Redraws every group, not only devices, since draw covers areas, preview and cameras too.
     */
    fun paivita(newData: Data) {
        data = newData
        draw()
    }

    /** Hälytysalueet Traccarista. */
    fun paivitaAlueet(lista: List<TraccarApi.Geofence>) {
        alueet = lista
        drawAreas()
    }

    /** Alueen piirto kesken — polygonin esikatselu ja kulmapisteet. */
    fun naytaPiirto(pisteet: List<Piste>, kulmat: List<Piste>) {
        // Stored so a style reload can redraw the draft as well.
        piirto = pisteet
        piirtoKulmat = kulmat
        drawPreview()
    }

    fun paivitaKamerat(lista: List<KameraMerkki>, valittu: Int?) {
        kamerat = lista
        valittuKamera = valittu
        drawCameras()
    }

    /**
     * Null until the map is ready.
     */
    fun keskipiste() = map?.cameraPosition?.target

    var onDeviceClick: (Long?) -> Unit = {}
    var onCameraClick: (Int) -> Unit = {}
    /** If set, the map-tap handler calls this with the tap location instead of
     *  processing features. Used while drawing an area. */
    var piirtoNapautus: ((Piste) -> Unit)? = null

    // ---- Rendering -------------------------------------------------------

    private fun draw() {
        // Each step returns early without a style, so this does nothing until loadStyle sets
        // style. Stacking comes from the layer order, not from this call order.
        drawAreas()
        drawPreview()
        drawCameras()
        drawDevices()
    }

    private fun drawCameras() {
        val s = style ?: return
        // Valitun kameran merkki piirtyy viimeisenä eli päällimmäisenä.
        val seuraus = kamerat.sortedWith(compareBy { it.id == valittuKamera })
        val ominaisuudet = seuraus.map { k ->
            val kuvaid = "kamera-${k.id}"
            // Changing the name, the new flag or the selection changes the signature and
            // re-renders that camera's image.
            val avain = "${k.nimi}|${k.uusi}|${k.id == valittuKamera}"
            if (kameraKuvat[k.id] != avain) {
                s.addImage(kuvaid, Merkki.kamera(density, k.uusi, k.id == valittuKamera))
                kameraKuvat[k.id] = avain
            }
            Feature.fromGeometry(Point.fromLngLat(k.lon, k.lat)).apply {
                addStringProperty("kuva", kuvaid)
                addNumberProperty("kamera", k.id)
            }
        }
        // setGeoJson replaces the whole collection, so cameras missing from the list vanish from
        // the map.
        s.getSourceAs<GeoJsonSource>(SRC_KAMERAT)?.setGeoJson(FeatureCollection.fromFeatures(ominaisuudet))
    }

    private fun drawAreas() {
        val s = style ?: return
        // Areas whose WKT Wkt.parse cannot read are dropped from both the outlines and the labels.
        val alueet = alueet.mapNotNull { a -> Wkt.parse(a.area)?.let { a to it } }
        val reunat = alueet.map { (_, muoto) ->
            val viiva = Wkt.reuna(muoto).map { Point.fromLngLat(it.lon, it.lat) }
            // Viiva shapes become open lines. Other shapes become a polygon built from Wkt.reuna,
            // which the fill layer also colours.
            if (muoto is AlueMuoto.Viiva) Feature.fromGeometry(LineString.fromLngLats(viiva))
            else Feature.fromGeometry(Polygon.fromLngLats(listOf(viiva)))
        }
        s.getSourceAs<GeoJsonSource>(SRC_ALUEET)?.setGeoJson(FeatureCollection.fromFeatures(reunat))

        val nimet = alueet.map { (a, muoto) ->
            val kuvaid = "alue-${a.id}"
            // The label image is redrawn only when the area's name changes.
            if (alueKuvat[a.id] != a.name) {
                s.addImage(kuvaid, Merkki.nimilappu(density, a.name))
                alueKuvat[a.id] = a.name
            }
            // Each label sits at the point Wkt.keskus gives for the shape.
            val keski = Wkt.keskus(muoto)
            Feature.fromGeometry(Point.fromLngLat(keski.lon, keski.lat)).apply {
                addStringProperty("kuva", kuvaid)
            }
        }
        s.getSourceAs<GeoJsonSource>(SRC_ALUE_NIMET)?.setGeoJson(FeatureCollection.fromFeatures(nimet))
    }

    private fun drawPreview() {
        val s = style ?: return
        // Three or more points form a polygon closed by repeating the first point (A,B,C becomes
        // A,B,C,A). Two points form a line. Zero or one gives an empty collection, which clears
        // the preview.
        val ominaisuudet = if (piirto.size >= 3) {
            // Sulje polygoni esikatselussa.
            val rengas = (piirto + piirto.first()).map { Point.fromLngLat(it.lon, it.lat) }
            listOf(Feature.fromGeometry(Polygon.fromLngLats(listOf(rengas))))
        } else if (piirto.size == 2) {
            val viiva = piirto.map { Point.fromLngLat(it.lon, it.lat) }
            listOf(Feature.fromGeometry(LineString.fromLngLats(viiva)))
        } else emptyList()
        s.getSourceAs<GeoJsonSource>(SRC_PIIRTO)?.setGeoJson(FeatureCollection.fromFeatures(ominaisuudet))
        // Vertex markers come from piirtoKulmat alone, so they show even when piirto has fewer
        // than two points.
        s.getSourceAs<GeoJsonSource>(SRC_PIIRTO_PISTEET)?.setGeoJson(
            FeatureCollection.fromFeatures(piirtoKulmat.map { Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat)) }),
        )
    }

    private fun drawDevices() {
        val s = style ?: return
        // Devices need both a style and data. Without data, markers and trails keep whatever was
        // last set.
        val d = data ?: return
        // Positions whose device is absent from devices are skipped, which also means getValue
        // below finds every id.
        val valitut = d.positions.values
            .filter { d.devices.containsKey(it.deviceId) }
            // Epävalittu ensin, valittu viimeisenä eli päällimmäisenä.
            .sortedBy { it.deviceId == d.selected }
        val merkit = valitut.map { p ->
                val dev = d.devices.getValue(p.deviceId)
                val valittu = d.selected == dev.id
                val kuvaid = "laite-${dev.id}"
                val tila = d.tilat[dev.id]
                val kuva = d.kuvat[dev.id]
                // $tila uses the data-class toString, so any MerkinTila field change re-renders.
                // The bitmap enters by identity, so a new Bitmap instance forces a redraw even
                // with equal pixels.
                val avain = "${dev.name}|${dev.online}|$valittu|${d.porukka.contains(dev.id)}|$tila|${dev.henkilo}|${kuva?.let { System.identityHashCode(it) }}"
                if (images[dev.id] != avain) {
                    s.addImage(kuvaid, Merkki.piirra(
                        density, dev.name, dev.online, valittu, d.porukka.contains(dev.id), tila, kuva, dev.henkilo))
                    images[dev.id] = avain
                }
                Feature.fromGeometry(Point.fromLngLat(p.longitude, p.latitude)).apply {
                    addStringProperty("kuva", kuvaid)
                    // The tap handler reads the id property back to report which device was hit.
                    addNumberProperty("id", dev.id)
                }
            }
        s.getSourceAs<GeoJsonSource>(SRC_LAITTEET)?.setGeoJson(FeatureCollection.fromFeatures(merkit))

        // Vain olemassa olevien laitteiden jäljet.
        val jaljet = d.trails.filterKeys { d.devices.containsKey(it) }
            .filter { it.value.size >= 2 }
            .entries
            .sortedBy { it.key == d.selected }
            .map { (id, pos) ->
                val valittu = d.selected == id
                val viiva = pos.map { Point.fromLngLat(it.longitude, it.latitude) }
                Feature.fromGeometry(LineString.fromLngLats(viiva)).apply {
                    // Trails of devices in porukka get their own colour.
                    addStringProperty("vari", if (d.porukka.contains(id)) PORUKKA_JALKI_VARI else JALKI_VARI)
                    // With a device selected, its trail is 5.5 wide at opacity 1.0 and the others
                    // are 2.5 at 0.5. With none selected, every trail is 3.5 at 0.85.
                    addNumberProperty("leveys", if (valittu) 5.5 else if (d.selected != null) 2.5 else 3.5)
                    addNumberProperty("peitto", if (valittu) 1.0 else if (d.selected != null) 0.5 else 0.85)
                }
            }
        s.getSourceAs<GeoJsonSource>(SRC_JALJET)?.setGeoJson(FeatureCollection.fromFeatures(jaljet))
    }

    // ---- Camera ----------------------------------------------------------

    private fun camera(block: (MapLibreMap) -> Unit) {
        // map?.let(block) yields Unit when the map exists, so the elvis branch runs only when map
        // is null and the block is queued.
        map?.let(block) ?: pending.add(block)
    }

    fun sovita(points: List<LatLng>, animate: Boolean = true) = camera { m ->
        if (points.isEmpty()) return@camera
        val lats = points.map { it.latitude }
        val lngs = points.map { it.longitude }
        // Points spanning under 0.002 degrees in both latitude and longitude count as one place.
        // For example, two points 0.001° apart centre on the first point at zoom max(current, 14),
        // so the view never zooms out.
        val yksi = points.size == 1 ||
            (abs(lats.max() - lats.min()) < 0.002 && abs(lngs.max() - lngs.min()) < 0.002)
        val update = if (yksi) {
            CameraUpdateFactory.newLatLngZoom(points.first(), max(m.cameraPosition.zoom, 14.0))
        } else {
            // The bounds get 64 dp of padding, which is 192 px at density 3.
            CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.Builder().includes(points).build(),
                (64 * density).toInt(),
            )
        }
        if (animate) m.animateCamera(update, 600) else m.moveCamera(update)
    }

    /**
     * Fits the view to the boundary points that Wkt.reuna gives for the shape.
     */
    fun sovitaAlue(muoto: AlueMuoto) =
        sovita(Wkt.reuna(muoto).map { LatLng(it.lat, it.lon) })

    /**
     * Jumps without animation to the exact zoom given.
     */
    fun siirry(lat: Double, lon: Double, zoom: Double) = camera {
        it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), zoom))
    }

    /**
     * Keeps the current zoom when it is already deeper than minZoom, so it only zooms in.
     */
    fun keskita(point: LatLng, minZoom: Double) = camera { m ->
        m.animateCamera(
            CameraUpdateFactory.newLatLngZoom(point, max(m.cameraPosition.zoom, minZoom)), 600,
        )
    }

    /**
     * Pans without changing zoom.
     */
    fun seuraa(point: LatLng) = camera {
        it.animateCamera(CameraUpdateFactory.newLatLng(point), 500)
    }

    /**
     * delta is relative to the current zoom.
     */
    fun zoomaa(delta: Double) = camera {
        it.animateCamera(CameraUpdateFactory.zoomBy(delta), 250)
    }

    fun pohjoiseen() = camera {
        it.animateCamera(CameraUpdateFactory.bearingTo(0.0), 300)
    }

    // ---- Oman sijainnin näyttö -------------------------------------------

    fun naytaSijainti(on: Boolean) {
        // The flag is stored before the readiness checks, so loadStyle can activate location
        // later.
        showLocation = on
        val m = map ?: return
        val s = style ?: return
        // Disabling is attempted only on a component that has been activated.
        if (on) activateLocation(m, s)
        else if (m.locationComponent.isLocationComponentActivated) disableLocation(m)
    }

    @SuppressLint("MissingPermission")
    private fun activateLocation(m: MapLibreMap, s: Style) {
        val lc = m.locationComponent
        // Activation happens once. Later calls only re-enable the component and set its modes.
        if (!lc.isLocationComponentActivated) {
            lc.activateLocationComponent(
                LocationComponentActivationOptions.builder(context, s)
                    .useDefaultLocationEngine(true)
                    .build(),
            )
        }
        lc.setLocationComponentEnabled(true)
        // CameraMode.NONE keeps the location puck from moving the camera, and RenderMode.COMPASS
        // shows heading on the puck.
        lc.cameraMode = CameraMode.NONE
        lc.renderMode = RenderMode.COMPASS
    }

    private fun disableLocation(m: MapLibreMap) {
        m.locationComponent.setLocationComponentEnabled(false)
    }

    /**
     * Null unless the component is both activated and enabled; lastKnownLocation itself may also
     * be null.
     */
    fun omaSijainti() = map?.locationComponent?.takeIf { it.isLocationComponentActivated && it.isLocationComponentEnabled }?.lastKnownLocation

    private companion object {
        /**
         * The fence colour equals PIIRTO_VARI, so the drawing preview matches the saved areas.
         */
        const val ALUE_VARI = "#7C3AED"
        const val JALKI_VARI = "#EA580C"
        /**
         * Layer and source ids share the same strings. The two fence layers both read SRC_ALUEET,
         * and each property overlay id names both its source and its layer.
         */
        const val LAYER_ALUEET = "seuranta-alueet"
        const val LAYER_ALUE_NIMET = "seuranta-alue-nimet"
        const val LAYER_ALUE_REUNAT = "seuranta-alue-reunat"
        const val LAYER_JALJET = "seuranta-jaljet"
        const val LAYER_KAMERAT = "koiraposti-kamerat"
        const val LAYER_KIINTEISTOJAOTUS = "mml-kiinteistojaotus"
        const val LAYER_KIINTEISTOTUNNUKSET = "mml-kiinteistotunnukset"
        const val LAYER_LAITTEET = "seuranta-laitteet"
        const val LAYER_PIIRTO = "seuranta-piirto"
        const val LAYER_PIIRTO_PISTEET = "seuranta-piirto-pisteet"
        const val LAYER_PIIRTO_REUNA = "seuranta-piirto-reuna"
        const val PIIRTO_VARI = "#7C3AED"
        const val PORUKKA_JALKI_VARI = "#92400E"
        const val SRC_ALUEET = "seuranta-alueet"
        const val SRC_ALUE_NIMET = "seuranta-alue-nimet"
        const val SRC_JALJET = "seuranta-jaljet"
        const val SRC_KAMERAT = "koiraposti-kamerat"
        const val SRC_LAITTEET = "seuranta-laitteet"
        const val SRC_PIIRTO = "seuranta-piirto"
        const val SRC_PIIRTO_PISTEET = "seuranta-piirto-pisteet"
    }

    /**
     * Snapshot of device state, with maps keyed by device id. A null selected means no device is
     * selected, and porukka holds the ids whose trails use the group colour.
     */
    data class Data(
        val devices: Map<Long, TraccarApi.Device>,
        val positions: Map<Long, TraccarApi.Position>,
        val trails: Map<Long, List<TraccarApi.Position>>,
        val selected: Long?,
        val porukka: Set<Long> = emptySet(),
        val tilat: Map<Long, MerkinTila> = emptyMap(),
        val kuvat: Map<Long, Bitmap> = emptyMap(),
    )

    /** Merkin tilaa kuvaava koristelu. */
    data class MerkinTila(
        val lappu: String? = null,
        val lappuVari: Int = 0,
        val suunta: Float? = null,
        val haalea: Boolean = false,
    )
}
