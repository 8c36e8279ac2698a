package fi.teltano

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * The rule that starts MainActivity, with the app's coroutines on a StandardTestDispatcher in the main thread. On the
 * default unconfined one, a coroutine that resumed in another thread (after Dispatchers.IO, or from a flow that OkHttp
 * feeds) went on and recomposed there: a layout request from that thread left the window waiting for a layout that
 * never came, and Compose never idle. Here Dispatchers.IO blocks run in the main thread too (Compose's test interceptor
 * stays in their context). While the main clock advances by itself, what the dispatcher holds runs whenever the test
 * waits for the app, and each frame hands the state written meanwhile to Compose, as the app's main thread does.
 */
@OptIn(ExperimentalTestApi::class)
internal fun sovelluksenSaanto(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> {
    val ajastin = TestCoroutineScheduler()
    val korutiinit = StandardTestDispatcher(ajastin)
    return createAndroidComposeRule<MainActivity>(korutiinit).also { saanto ->
        Korutiinit.aja = { if (saanto.mainClock.autoAdvance) ajastin.runCurrent() }
        IdlingRegistry.getInstance().register(Korutiinit)
        CoroutineScope(korutiinit).launch {
            while (runCatching { saanto.activityRule.scenario.state }.getOrNull() != Lifecycle.State.DESTROYED) {
                Snapshot.sendApplyNotifications()
                delay(16)
            }
        }
    }
}

/** Runs the current test's due coroutines each time Espresso, and so Compose's waitForIdle, asks whether the app is idle. */
private object Korutiinit : IdlingResource {
    @Volatile var aja: () -> Unit = {}
    override fun getName() = "sovelluksen korutiinit"
    override fun isIdleNow(): Boolean { aja(); return true }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
}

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
