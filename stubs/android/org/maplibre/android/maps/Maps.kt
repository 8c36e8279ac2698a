// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// the map view and its map: camera, listeners, a web mercator projection for the view's size, taps, drags
// and the features drawn under a point. Only the symbol layers' icons are drawn, at their points.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.location.LocationComponent
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Geometry
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

private val main = Handler(Looper.getMainLooper())

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private var destroyed = false
    private val drag = MoveGestureDetector()
    private var alku: PointF? = null
    private var viime: PointF? = null
    private var liikkuu = false

    init {
        setWillNotDraw(false)
    }

    /** The one thing drawn: each symbol layer's icons at their points, so a screenshot shows the markers. */
    override fun onDraw(canvas: Canvas) {
        val s = map.style ?: return
        for (l in s.layers.filterIsInstance<SymbolLayer>()) {
            val avain = (l.properties["icon-image"] as? Expression)?.takeIf { it.operator == "get" }?.arguments?.first() as? String ?: continue
            (l.sourceId?.let { s.getSource(it) } as? GeoJsonSource)?.featureCollection?.features().orEmpty().forEach { f ->
                val piste = f.geometry() as? Point ?: return@forEach
                val kuva = f.getStringProperty(avain)?.let { s.getImage(it) } ?: return@forEach
                val p = map.projection.toScreenLocation(LatLng(piste.latitude(), piste.longitude()))
                canvas.drawBitmap(kuva, p.x - kuva.width / 2f, p.y - kuva.height / 2f, null)
            }
        }
    }

    /** The map is handed over on the main thread, after the caller returns. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        main.post { if (!destroyed) callback.onMapReady(map) }
    }

    // Lifecycle calls: nothing renders, so only the end of the view matters.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {
        destroyed = true
    }

    /** A touch that stays within the touch slop is a tap; one that goes further drags the map. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val p = PointF(event.x, event.y)
        // Handles only one-finger drags and taps. MapLibre also zooms and rotates on pinch, double
        // tap and two-finger twist, and lets a fling carry on; none of that happens here.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { alku = p; viime = p; liikkuu = false }
            MotionEvent.ACTION_MOVE -> {
                val a = alku ?: return true
                if (!liikkuu && hypot(p.x - a.x, p.y - a.y) > ViewConfiguration.get(context).scaledTouchSlop) {
                    liikkuu = true
                    map.moveListeners.forEach { it.onMoveBegin(drag) }
                }
                if (liikkuu) {
                    drag.lastDistanceX = viime!!.x - p.x
                    drag.lastDistanceY = viime!!.y - p.y
                    map.siirra(drag.lastDistanceX, drag.lastDistanceY)
                    viime = p
                    map.moveListeners.forEach { it.onMove(drag) }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (liikkuu) {
                    map.moveListeners.forEach { it.onMoveEnd(drag) }
                    map.idleListeners.forEach { it.onCameraIdle() }
                } else if (alku != null) map.napautus(p)
                alku = null
            }
            MotionEvent.ACTION_CANCEL -> alku = null
        }
        return true
    }
}

class UiSettings {
    var isCompassEnabled = true
    var isLogoEnabled = true
    var isAttributionEnabled = true
}

/** Web mercator: the world is 256 dp wide at zoom 0, the camera's target is the view's centre. */
class Projection internal constructor(private val map: MapLibreMap, private val view: View) {
    internal class Xy(val x: Double, val y: Double)

    internal val width get() = view.width
    internal val height get() = view.height
    private val tile = 256.0 * view.resources.displayMetrics.density

    internal fun world(ll: LatLng, zoom: Double): Xy {
        val s = tile * 2.0.pow(zoom)
        val lat = Math.toRadians(ll.latitude.coerceIn(-85.0511, 85.0511))
        return Xy((ll.longitude + 180) / 360 * s, (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * s)
    }

    /**
     * Ignores the camera's bearing, so bearingTo changes no screen position here, whereas MapLibre
     * rotates the map, and these points with it, by the bearing.
     */
    fun toScreenLocation(latLng: LatLng): PointF {
        val c = world(map.cameraPosition.target, map.cameraPosition.zoom)
        val p = world(latLng, map.cameraPosition.zoom)
        return PointF((p.x - c.x + width / 2.0).toFloat(), (p.y - c.y + height / 2.0).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val s = tile * 2.0.pow(map.cameraPosition.zoom)
        val c = world(map.cameraPosition.target, map.cameraPosition.zoom)
        val x = c.x + point.x - width / 2.0
        val y = c.y + point.y - height / 2.0
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y / s)))), x / s * 360 - 180)
    }

    val visibleRegion: VisibleRegion
        get() = LatLngBounds.Builder()
            .includes(listOf(fromScreenLocation(PointF(0f, 0f)), fromScreenLocation(PointF(width.toFloat(), height.toFloat()))))
            .build().let { VisibleRegion(it) }
}

class MapLibreMap internal constructor(view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    interface OnMoveListener {
        fun onMoveBegin(detector: MoveGestureDetector)
        fun onMove(detector: MoveGestureDetector)
        fun onMoveEnd(detector: MoveGestureDetector)
    }

    val uiSettings = UiSettings()
    val projection = Projection(this, view)
    val locationComponent = LocationComponent()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0)
        private set
    /** The loaded style; null while one loads. */
    var style: Style? = null
        private set
    private var styleLoads = 0

    private val clickListeners = ArrayList<OnMapClickListener>()
    private val moveCameraListeners = ArrayList<OnCameraMoveListener>()
    internal val idleListeners = ArrayList<OnCameraIdleListener>()
    internal val moveListeners = ArrayList<OnMoveListener>()

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moveCameraListeners += listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }
    fun addOnMoveListener(listener: OnMoveListener) { moveListeners += listener }

    /** Loads the style on the main thread; a later setStyle supersedes one still loading. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        style = null
        val load = ++styleLoads
        main.post {
            if (load != styleLoads) return@post
            val s = Style(builder)
            style = s
            callback.onStyleLoaded(s)
        }
    }

    fun moveCamera(update: CameraUpdate) = liiku(update.getCameraPosition(this))

    /** Moves at once: there is no animation to wait for. */
    fun animateCamera(update: CameraUpdate, durationMs: Int) = liiku(update.getCameraPosition(this))

    private fun liiku(position: CameraPosition) {
        cameraPosition = position
        moveCameraListeners.forEach { it.onCameraMove() }
        idleListeners.forEach { it.onCameraIdle() }
    }

    internal fun siirra(dx: Float, dy: Float) {
        val keski = PointF(projection.width / 2f + dx, projection.height / 2f + dy)
        cameraPosition = cameraPosition.copy(target = projection.fromScreenLocation(keski))
        moveCameraListeners.forEach { it.onCameraMove() }
    }

    internal fun napautus(point: PointF) {
        val ll = projection.fromScreenLocation(point)
        for (l in clickListeners.toList()) if (l.onMapClick(ll)) break
    }

    /** The features of [layerIds] (all layers if none) drawn within [coordinates], topmost first. */
    fun queryRenderedFeatures(coordinates: RectF, vararg layerIds: String): List<Feature> {
        val s = style ?: return emptyList()
        // Layers are skipped only below their minZoom, whereas MapLibre also leaves out layers
        // above their maximum zoom and hidden ones.
        return s.layers.asReversed()
            .filter { (layerIds.isEmpty() || it.id in layerIds) && cameraPosition.zoom >= it.minZoom }
            .flatMap { l ->
                (l.sourceId?.let { s.getSource(it) } as? GeoJsonSource)?.featureCollection?.features().orEmpty()
                    .asReversed().filter { osuu(it.geometry(), coordinates) }
            }
    }

    /**
     * A feature counts as hit when the screen box around its points meets the query rectangle. A
     * line or polygon is therefore hit anywhere in its box, and a point only at its exact spot.
     * MapLibre instead tests the drawn shape, and for a symbol its icon's box.
     */
    private fun osuu(g: Geometry?, r: RectF): Boolean {
        val pisteet = when (g) {
            is Point -> listOf(g)
            is LineString -> g.coordinates()
            is Polygon -> g.coordinates().flatten()
            else -> emptyList()
        }
        if (pisteet.isEmpty()) return false
        val ruutu = pisteet.map { projection.toScreenLocation(LatLng(it.latitude(), it.longitude())) }
        val alue = RectF(ruutu.minOf { it.x }, ruutu.minOf { it.y }, ruutu.maxOf { it.x }, ruutu.maxOf { it.y })
        return r.contains(alue.left, alue.top) || RectF.intersects(alue, r)
    }
}
