// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// the library's entry point, kept with the application context.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        fun getInstance(context: Context): MapLibre {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: MapLibre(app).also { instance = it }
        }
    }
}
