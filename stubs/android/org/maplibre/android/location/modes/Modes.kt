// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// how the location component moves the camera and draws the own location.
package org.maplibre.android.location.modes

object CameraMode {
    /** The own location does not move the camera. */
    const val NONE = 1
}

object RenderMode {
    /** The own location is drawn with the heading. */
    const val COMPASS = 1
}
