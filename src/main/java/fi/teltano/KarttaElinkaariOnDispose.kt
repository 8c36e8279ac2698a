/*
 * Tears down a MapView when its Compose effect ends. The lifecycle observer is removed first, and
 * then the view is stepped down unless tuhottu marks it as already destroyed.
 */
package fi.teltano

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapView

class KarttaElinkaariOnDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val tuhottu: Ref.BooleanRef,
    private val view: MapView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Walk the map view down through the lifecycle unless it was already destroyed
        if (!tuhottu.element) {
            // Only callbacks for states the lifecycle still holds are sent, so a STARTED but not
            // RESUMED lifecycle gets onStop and onDestroy but no onPause.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onPause()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStop()
            view.onDestroy()
        }
    }
}
