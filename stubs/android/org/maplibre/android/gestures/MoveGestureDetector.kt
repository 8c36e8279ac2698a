// Stand-in for MapLibre's renderer (org.maplibre.gl:android-sdk needs native GL code that cannot load here):
// the drag gesture handed to move listeners; the last step of the drag in pixels.
package org.maplibre.android.gestures

class MoveGestureDetector {
    var lastDistanceX = 0f
        internal set
    var lastDistanceY = 0f
        internal set
}
