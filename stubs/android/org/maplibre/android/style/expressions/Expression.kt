// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// a style expression, kept as its operator and arguments.
package org.maplibre.android.style.expressions

class Expression private constructor(val operator: String, vararg val arguments: Any) {
    companion object {
        fun get(key: String) = Expression("get", key)

        fun toNumber(input: Expression) = Expression("to-number", input)

        fun toColor(input: Expression) = Expression("to-color", input)
    }
}
