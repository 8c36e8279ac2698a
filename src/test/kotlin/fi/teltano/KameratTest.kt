/*
 * UI tests for the camera service screens, run through the app's activity with Robolectric. The
 * test signs in, places cameras by tapping map coordinates and reads the camera markers from the
 * map's GeoJSON source and from KameraPaikat. The same test then checks that logout keeps the
 * places and that an expired login stops the polling.
 */
package fi.teltano

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import fi.teltano.palvelimet.Palvelimet
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner

/** Kameraposti's cameras from MainActivity, signed in as matti, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class KameratTest {
    /**
     * Starting the servers in the constructor runs it for each test instance, before the rule
     * launches the activity.
     */
    init { Palvelimet.kaynnista() }

    @get:Rule val rule = sovelluksenSaanto()

    private fun odota(teksti: String, osa: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(teksti, substring = osa).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls first, since the item may lie outside the visible part of a list or drawer.
     */
    private fun napauta(teksti: String) = rule.onNodeWithText(teksti).performScrollTo().performClick()

    /**
     * Always signs in from the form; unlike the other test classes, there is no check for an
     * earlier session.
     */
    private fun kirjaudu() {
        odota("Sähköposti")
        rule.onNodeWithText("Sähköposti").performTextInput("matti@example.com")
        rule.onNodeWithText("Salasana").performTextInput("hirvi123")
        napauta("Kirjaudu")
        odota("Koodi")
        rule.onNodeWithText("Koodi").performTextInput("246810")
        napauta("Kirjaudu")
    }

    private fun valikosta(kohta: String) {
        rule.onNodeWithContentDescription("Valikko").performClick()
        napauta(kohta)
    }


    /**
     * Projects the coordinates to screen pixels with the current camera, then taps that point.
     */
    private fun napautaKarttaa(lat: Double, lon: Double) {
        val s = rule.kartta().projection.toScreenLocation(LatLng(lat, lon))
        val t = SystemClock.uptimeMillis()
        rule.karttaNakyma().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.x, s.y, 0))
        rule.karttaNakyma().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, s.x, s.y, 0))
        rule.waitForIdle()
    }

    /**
     * Camera ids in the order of the source's features, which is the order they are drawn in.
     */
    private fun merkit() = rule.kartta().style!!.getSourceAs<GeoJsonSource>("koiraposti-kamerat")!!.featureCollection!!.features()!!
        .map { it.getNumberProperty("kamera").toInt() }

    /**
     * A new KameraPaikat reads what is stored, not what the screen holds.
     */
    private fun paikat() = KameraPaikat(rule.activity).kaikki().keys

    @Test
    fun camerasArePlacedSelectedAndKeptOverLogout() {
        kirjaudu()
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Valikko").fetchSemanticsNodes().isNotEmpty() }
        valikosta("Kameraposti")
        odota("Nuolukivi")
        odota("offline · tänään", osa = true)
        // Two cameras start without a place on the map.
        assertEquals(2, rule.onAllNodesWithText("Ei paikkaa kartalla").fetchSemanticsNodes().size)
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Viimeisin kuva").fetchSemanticsNodes().size == 2 }

        // A camera's own "Merkitse", then a map tap near Remu's trail.
        rule.kartta().moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(62.2447, 25.7603), 15.0))
        rule.onAllNodesWithText("Merkitse").onFirst().performClick()
        odota("Napauta kartalta kameran paikka.")
        // The tap places the first camera, and the card then names the nearest dog's trail and its
        // distance.
        napautaKarttaa(62.2449, 25.7603)
        odota("Lähin koira: Remu, 22 m päässä", osa = true)
        // MERKITSE from the drawer: the tapped place then asks which camera.
        valikosta("Merkitse kamera")
        // The drawer route taps first, then asks which camera; choosing the listed one places it.
        napautaKarttaa(62.2440, 25.7580)
        napauta("Suon laita")
        rule.waitUntil(20_000) { merkit() == listOf(101, 102) }
        assertEquals(setOf(101, 102), paikat())
        // Tapping a marker selects it: drawn on top, its card shown.
        napautaKarttaa(62.2449, 25.7603)
        // Selecting camera 101 moves it last, so it is drawn above 102.
        rule.waitUntil(20_000) { merkit() == listOf(102, 101) }
        rule.onNodeWithText("Poista paikka").performClick()
        rule.waitUntil(20_000) { merkit() == listOf(102) }
        assertEquals(setOf(102), paikat())

        // Kameraposti logout keeps the places; the login asks for the code again.
        valikosta("Kameraposti")
        napauta("Kirjaudu ulos Kamerapostista")
        odota("Kameraposti-tunnuksellasi", osa = true)
        // Logging out of the camera service leaves the stored places in place.
        assertEquals(setOf(102), paikat())
        kirjaudu()
        odota("Nuolukivi")
        // Only the one placed camera offers place removal.
        rule.onAllNodesWithText("Poista paikka").assertCountEquals(1)

        // An expired login stops the polling with its message.
        val token = rule.activity.getSharedPreferences("kameraposti", 0).getString("token", null)
        // Logs the app's token out on the server directly, so the app's next request with it
        // fails.
        OkHttpClient().newCall(Request.Builder().url("https://palvelu.example/api/v1/auth/logout")
            .header("Authorization", "Bearer $token").post("{}".toRequestBody()).build()).execute().close()
        // Advances the test clock by 61 s so a poll falls due.
        rule.mainClock.advanceTimeBy(61_000)
        odota("Kameraposti-kirjautuminen vanheni.")
    }
}

