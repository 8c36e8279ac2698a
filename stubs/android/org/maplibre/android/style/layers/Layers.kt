// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// style layers with their paint and layout properties kept by name.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class PropertyValue<T>(val name: String, val value: T)

open class Layer(val id: String, val sourceId: String?) {
    /**
     * Properties are only recorded here by name, a later value for a name replacing an earlier
     * one; MapLibre passes them to its native renderer, and there setMinZoom also hides the layer
     * below that zoom.
     */
    val properties = LinkedHashMap<String, Any?>()
    var minZoom = 0f
        private set

    fun setMinZoom(minZoom: Float) {
        this.minZoom = minZoom
    }

    fun withProperties(vararg values: PropertyValue<*>) = apply { values.forEach { properties[it.name] = it.value } }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId)

object Property {
    const val SYMBOL_Z_ORDER_SOURCE = "source"
}

object PropertyFactory {
    private fun <T> p(name: String, value: T) = PropertyValue(name, value)

    fun fillColor(value: String) = p("fill-color", value)
    fun fillOpacity(value: Float) = p("fill-opacity", value)
    fun lineColor(value: String) = p("line-color", value)
    fun lineColor(value: Expression) = p("line-color", value)
    fun lineWidth(value: Float) = p("line-width", value)
    fun lineWidth(value: Expression) = p("line-width", value)
    fun lineOpacity(value: Expression) = p("line-opacity", value)
    fun lineJoin(value: String) = p("line-join", value)
    fun lineCap(value: String) = p("line-cap", value)
    fun iconImage(value: Expression) = p("icon-image", value)
    fun iconAllowOverlap(value: Boolean) = p("icon-allow-overlap", value)
    fun iconIgnorePlacement(value: Boolean) = p("icon-ignore-placement", value)
    fun symbolZOrder(value: String) = p("symbol-z-order", value)
    fun circleRadius(value: Float) = p("circle-radius", value)
    fun circleColor(value: String) = p("circle-color", value)
    fun circleStrokeColor(value: String) = p("circle-stroke-color", value)
    fun circleStrokeWidth(value: Float) = p("circle-stroke-width", value)
}
