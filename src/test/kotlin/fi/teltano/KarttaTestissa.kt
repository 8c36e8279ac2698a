package fi.teltano

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/** The first view of the given class in the activity under test. */
internal fun <T : View> AndroidComposeTestRule<*, MainActivity>.nakyma(luokka: Class<T>): T {
    fun etsi(v: View): T? = luokka.takeIf { it.isInstance(v) }?.cast(v)
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { etsi(g.getChildAt(it)) } }
    waitForIdle()
    return etsi(activity.window.decorView)!!
}

/** The map home's MapView in the activity under test. */
internal fun AndroidComposeTestRule<*, MainActivity>.karttaNakyma(): MapView = nakyma(MapView::class.java)

/** The map of the map home, once it has been handed over. */
internal fun AndroidComposeTestRule<*, MainActivity>.kartta(): MapLibreMap {
    var kartta: MapLibreMap? = null
    karttaNakyma().getMapAsync { kartta = it }
    waitForIdle()
    return kartta!!
}
