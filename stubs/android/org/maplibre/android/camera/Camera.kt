// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// the camera's position and the updates that move it.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.ln
import kotlin.math.min

data class CameraPosition(val target: LatLng, val zoom: Double, val bearing: Double)

/** Works out the camera's next position from the map's current one. */
fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    fun newLatLng(latLng: LatLng) = CameraUpdate { it.cameraPosition.copy(target = latLng) }

    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { it.cameraPosition.copy(target = latLng, zoom = zoom) }

    fun zoomBy(amount: Double) = CameraUpdate { it.cameraPosition.copy(zoom = it.cameraPosition.zoom + amount) }

    fun bearingTo(bearing: Double) = CameraUpdate { it.cameraPosition.copy(bearing = bearing) }

    /** Centres the bounds and takes the largest zoom at which they fit the view inside the padding. */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { m ->
        val p = m.projection
        val nw = p.world(LatLng(bounds.latitudeNorth, bounds.longitudeWest), 0.0)
        val se = p.world(LatLng(bounds.latitudeSouth, bounds.longitudeEast), 0.0)
        val w = p.width - 2 * padding
        val h = p.height - 2 * padding
        val zoom = if (w <= 0 || h <= 0) m.cameraPosition.zoom
        else ln(min(w / (se.x - nw.x).coerceAtLeast(1e-9), h / (se.y - nw.y).coerceAtLeast(1e-9))) / ln(2.0)
        m.cameraPosition.copy(target = bounds.center, zoom = zoom.coerceIn(0.0, 22.0))
    }
}
