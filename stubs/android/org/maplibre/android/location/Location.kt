// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// the own-location component; with the default engine it reads the device's last known location.
package org.maplibre.android.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.maplibre.android.maps.Style

class LocationComponentActivationOptions private constructor(
    val context: Context, val style: Style, val useDefaultLocationEngine: Boolean,
) {
    class Builder internal constructor(private val context: Context, private val style: Style) {
        /**
         * Starts as false, unlike MapLibre's builder, which uses the default location engine
         * unless told not to.
         */
        private var oletus = false

        fun useDefaultLocationEngine(use: Boolean) = apply { oletus = use }

        fun build() = LocationComponentActivationOptions(context, style, oletus)
    }

    companion object {
        fun builder(context: Context, style: Style) = Builder(context, style)
    }
}

class LocationComponent internal constructor() {
    private var options: LocationComponentActivationOptions? = null
    private var enabled = false

    var cameraMode = 0
    var renderMode = 0

    val isLocationComponentActivated get() = options != null
    val isLocationComponentEnabled get() = enabled

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        this.options = options
    }

    fun setLocationComponentEnabled(enabled: Boolean) {
        // Throws IllegalStateException here, where MapLibre throws
        // LocationComponentNotInitializedException instead.
        check(isLocationComponentActivated) { "The location component is not activated" }
        this.enabled = enabled
    }

    val lastKnownLocation: Location?
        get() {
            val o = options?.takeIf { it.useDefaultLocationEngine && enabled } ?: return null
            val lm = o.context.getSystemService(LocationManager::class.java) ?: return null
            return try {
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
            } catch (_: SecurityException) {
                null
            }
        }
}
