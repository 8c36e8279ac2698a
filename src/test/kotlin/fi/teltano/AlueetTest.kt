/*
 * UI tests for areas and area alerts, run through the app's activity with Robolectric. The app's
 * menu and map are driven by taps, while a TraccarApi client that reuses the app's session cookie
 * reads back what the server stored. Helpers sign in if needed, open the areas list, tap map
 * pixels and fill in a shape's name; each test calls them in that order before drawing or
 * switching alerts.
 */
package fi.teltano

import android.Manifest
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.CookieManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import fi.teltano.palvelimet.Palvelimet
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Areas and area alerts (menu Alueet) through MainActivity against the stand-in Traccar, signed in as matti. */
@RunWith(RobolectricTestRunner::class)
class AlueetTest {
    @get:Rule val rule = sovelluksenSaanto()
    /**
     * The cookie is read at each call, so this client uses whichever session the app holds at that
     * moment.
     */
    private val api = TraccarApi("https://seuranta.example", OkHttpClient()) {
        CookieManager.getInstance().getCookie("https://seuranta.example")
    }

    companion object {
        /**
         * The servers are started once for the whole class, before any test builds the activity.
         */
        @BeforeClass @JvmStatic fun palvelimet() = Palvelimet.kaynnista()
    }

    private fun odota(ehto: () -> Boolean) = rule.waitUntil(20_000, ehto)
    /**
     * Matches any node whose text contains the given text, waiting up to 20 s.
     */
    private fun odota(teksti: String) = odota { rule.onAllNodesWithText(teksti, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun valmis() = rule.onAllNodesWithContentDescription("Valikko").fetchSemanticsNodes().isNotEmpty()

    /**
     * Signs in with email, password and code unless an earlier session already shows the menu,
     * then hides the update notice in either case.
     */
    private fun kirjaudu() {
        odota { rule.onAllNodesWithText("Sähköposti").fetchSemanticsNodes().isNotEmpty() || valmis() }
        if (!valmis()) {
            rule.onNodeWithText("Sähköposti").performTextInput("matti@example.com")
            rule.onNodeWithText("Salasana").performTextInput("hirvi123")
            rule.onNodeWithText("Kirjaudu").performClick()
            odota("Koodi")
            rule.onNodeWithText("Koodi").performTextInput("246810")
            rule.onNodeWithText("Kirjaudu").performClick()
            odota { valmis() }
        }
        odota("Piilota") // the update notice covers the drawing's instructions
        rule.onNodeWithText("Piilota").performClick()
    }

    private fun alueet() {
        rule.onNodeWithContentDescription("Valikko").performClick()
        rule.onNodeWithText("Alueet").performScrollTo().performClick()
        odota("Piirrä uusi alue")
    }


    /**
     * Sends a down and an up 50 ms apart at view pixel coordinates as a single tap; waiting for
     * idle first and after lets the map and Compose settle.
     */
    private fun napauta(x: Float, y: Float) {
        rule.waitForIdle()
        val t = SystemClock.uptimeMillis()
        rule.karttaNakyma().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rule.karttaNakyma().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        rule.waitForIdle()
    }

    /**
     * Ends the drawing and types a name; saving is left to the caller.
     */
    private fun tallenna(nimi: String) {
        rule.onNodeWithText("Valmis").performClick()
        rule.onNodeWithText("Alueen nimi").performTextInput(nimi)
    }

    /**
     * single fails the test when no area, or more than one area, has the name.
     */
    private fun alue(nimi: String) = runBlocking { api.geofences() }.single { it.name == nimi }
    /**
     * Collects the names of devices whose own geofence list contains the area.
     */
    private fun koirat(alue: TraccarApi.Geofence) =
        runBlocking { api.devices().filter { d -> api.deviceGeofences(d.id).any { it.id == alue.id } }.map { it.name }.toSet() }

    @Test
    fun areasAreDrawnSavedWithDogsShownAndDeleted() {
        kirjaudu()
        alueet()
        // Every device not marked as a person; a new area is expected to be linked to all of them.
        val kaikki = runBlocking { api.devices() }.filter { !it.henkilo }.map { it.name }.toSet()
        rule.onNodeWithText("Piirrä uusi alue").performScrollTo().performClick()
        // Four corners are tapped and one is undone, so three remain.
        listOf(40f to 40f, 200f to 60f, 300f to 300f, 120f to 250f).forEach { (x, y) -> napauta(x, y) }
        rule.onNodeWithText("Kumoa").performClick()
        odota("Kulmia: 3")
        tallenna("Pelto")
        // A new drawing, begun before the save has run, stays once the save is done.
        rule.mainClock.autoAdvance = false
        // With the clock paused, the save and the switch to a round shape are both clicked before
        // the save can finish.
        rule.onNodeWithText("Tallenna").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Pyöreä").performSemanticsAction(SemanticsActions.OnClick)
        rule.mainClock.autoAdvance = true
        odota { runBlocking { api.geofences() }.any { it.name == "Pelto" } }
        val pelto = alue("Pelto")
        // Three corners are stored as four points because the ring is closed.
        assertEquals(4, (Wkt.parse(pelto.area) as AlueMuoto.Monikulmio).pisteet.size)
        odota { koirat(pelto) == kaikki }
        // The area name layer holds a feature whose image is "alue-" followed by the area id.
        odota { rule.kartta().style?.getSourceAs<GeoJsonSource>("seuranta-alue-nimet")?.featureCollection?.features()
            ?.any { it.getStringProperty("kuva") == "alue-${pelto.id}" } == true }
        // The round drawing can't be finished until its centre is tapped.
        rule.onNodeWithText("Valmis").assertIsNotEnabled()
        napauta(150f, 150f)
        // Slider 0.5 gives a radius of 355 m.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        tallenna("Suo")
        // Tapping each dog's row in the name dialog clears it, leaving the circle with no dogs.
        kaikki.forEach { rule.onAllNodesWithText(it).onLast().performClick() }
        rule.onNodeWithText("Tallenna").performClick()
        odota { runBlocking { api.geofences() }.any { it.name == "Suo" } }
        val suo = alue("Suo")
        val ympyra = Wkt.parse(suo.area) as AlueMuoto.Ympyra
        assertEquals(355.0, ympyra.sadeMetreina, 0.0)
        assertEquals(emptySet<String>(), koirat(suo))
        odota {
            rule.kartta().style?.getSourceAs<GeoJsonSource>("seuranta-alue-nimet")?.featureCollection?.features()
                ?.map { it.getStringProperty("kuva") }?.containsAll(listOf("alue-${pelto.id}", "alue-${suo.id}")) == true
        }
        odota { rule.onAllNodesWithText("Pyöreä").fetchSemanticsNodes().isEmpty() } // the saved drawing closes

        alueet()
        // The reopened list describes the circle by its rounded radius.
        odota("Ympyrä, säde 355 m")
        // The last area in the list, the circle, gets only one dog chosen.
        rule.onAllNodesWithText("Valitse koirat").onLast().performScrollTo().performClick()
        odota("Remu")
        rule.onAllNodesWithText("Remu").onLast().performClick()
        rule.onNodeWithText("Tallenna").performClick()
        odota { koirat(suo) == setOf("Remu") }
        rule.onAllNodesWithContentDescription("Toiminnot").onLast().performScrollTo().performClick()
        rule.onNodeWithText("Näytä kartalla").performClick()
        // Show on map must centre the camera within 50 m of the circle's centre.
        odota { rule.kartta().cameraPosition.target.let { Muotoilu.metrit(it.latitude, it.longitude, ympyra.keskipiste.lat, ympyra.keskipiste.lon) < 50 } }

        alueet()
        // The first area is deleted on the server directly, so the app's own delete of it fails
        // and shows its error.
        runBlocking { api.deleteGeofence(pelto.id) }
        rule.onAllNodesWithContentDescription("Toiminnot").onFirst().performScrollTo().performClick()
        rule.onNodeWithText("Poista").performClick()
        odota("Alueen poisto epäonnistui.")
        // Deleting the circle still works after that failure.
        rule.onAllNodesWithContentDescription("Toiminnot").onLast().performScrollTo().performClick()
        rule.onNodeWithText("Poista").performClick()
        odota { runBlocking { api.geofences() }.none { it.id == suo.id } }
    }

    @Test
    fun areaAlertsSwitchOnAndOff() {
        kirjaudu()
        alueet()
        // Types of the server's notifications that are sent to the phone through Firebase.
        fun paalla() = runBlocking { api.notifications() }.filter { it.firebase }.map { it.type }.toSet()
        val kytkimet = rule.onAllNodes(isToggleable())
        // Waits until both switches are enabled, flips one and waits until the server holds
        // exactly the expected types.
        fun vaihda(i: Int, odotettu: Set<String>) {
            odota { rule.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == 2 }
            kytkimet[i].performClick()
            odota { paalla() == odotettu }
        }
        // The first switch controls entering an area, the second leaving it.
        vaihda(0, setOf("geofenceEnter"))
        // Without the notification permission an alert switched on asks for it.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions?.toList())
        vaihda(1, setOf("geofenceEnter", "geofenceExit"))
        odota { rule.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().size == 2 }
        vaihda(0, setOf("geofenceExit"))
        vaihda(1, emptySet())
        // With both alerts off, the two switches end off and enabled.
        odota { rule.onAllNodes(isToggleable() and isOff() and isEnabled()).fetchSemanticsNodes().size == 2 }
    }
}
