// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// style sources; a GeoJsonSource keeps the features it was given.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

open class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    var featureCollection: FeatureCollection? = null
        private set

    fun setGeoJson(features: FeatureCollection) {
        featureCollection = features
    }
}

class TileSet(val tilejson: String, vararg val tiles: String) {
    var minZoom = 0f
    var maxZoom = 22f
}

class RasterSource(id: String, val tileSet: TileSet, val tileSize: Int) : Source(id)
