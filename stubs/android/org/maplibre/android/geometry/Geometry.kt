// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// points, bounds and the visible region.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    val center get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    class Builder {
        private val points = ArrayList<LatLng>()

        fun includes(latLngs: List<LatLng>) = apply { points += latLngs }

        fun include(latLng: LatLng) = apply { points += latLng }

        fun build(): LatLngBounds {
            check(points.size >= 2) { "Cannot create a LatLngBounds from less than two points" }
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude },
            )
        }
    }
}

/**
 * Holds only the bounds, unlike MapLibre's VisibleRegion, which also gives the corners farLeft,
 * farRight, nearLeft and nearRight.
 */
class VisibleRegion(val latLngBounds: LatLngBounds)
