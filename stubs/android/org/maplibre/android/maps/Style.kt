// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// a map style holding its sources, layers (bottom first) and images in memory.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.json.JSONObject
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(builder: Builder) {
    val uri: String? = builder.uri
    val json: String? = builder.json
    private val sourceMap = LinkedHashMap<String, Source>()
    private val layerList = ArrayList<Layer>()
    private val images = HashMap<String, Bitmap>()

    val sources: List<Source> get() = sourceMap.values.toList()
    val layers: List<Layer> get() = layerList.toList()

    init {
        // A style given as JSON brings its own sources and layers; one from a URI is not fetched here.
        json?.let { JSONObject(it) }?.let { o ->
            o.optJSONObject("sources")?.keys()?.forEach { addSource(Source(it)) }
            val l = o.optJSONArray("layers")
            for (i in 0 until (l?.length() ?: 0)) l!!.getJSONObject(i).let {
                addLayer(Layer(it.getString("id"), it.optString("source").ifEmpty { null }))
            }
        }
    }

    fun addSource(source: Source) {
        check(source.id !in sourceMap) { "Source ${source.id} already exists" }
        sourceMap[source.id] = source
    }

    fun getSource(id: String): Source? = sourceMap[id]

    inline fun <reified T : Source> getSourceAs(id: String): T? = getSource(id) as? T

    fun removeSource(source: Source): Boolean = sourceMap.remove(source.id) != null

    fun addLayer(layer: Layer) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layerList += layer
    }

    /** Puts [layer] right under the layer [below], or on top when there is no such layer. */
    fun addLayerBelow(layer: Layer, below: String) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        val i = layerList.indexOfFirst { it.id == below }
        if (i < 0) layerList += layer else layerList.add(i, layer)
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    fun removeLayer(layer: Layer): Boolean = layerList.removeIf { it.id == layer.id }

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun getImage(name: String): Bitmap? = images[name]

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var uri: String? = null
        internal var json: String? = null

        fun fromUri(uri: String) = apply { this.uri = uri }

        fun fromJson(json: String) = apply { this.json = json }
    }
}
