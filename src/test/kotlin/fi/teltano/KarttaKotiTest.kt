/*
 * UI tests for the map home, run through the app's activity with Robolectric. Each test signs in
 * unless a session is still held, then drives the menu, the dog cards and the map. A TraccarApi
 * client on the app's session cookie, the map's GeoJSON sources and the activity's started intents
 * are used to check results. The covered jobs are live positions, renaming, GPX export, deletion,
 * pairing, display settings, offline maps, weather, retention and the update check.
 */
package fi.teltano

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import fi.teltano.palvelimet.Palvelimet
import fi.teltano.yhteinen.PairingCode
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The map home's jobs through MainActivity against the stand-in servers, signed in as matti. */
@RunWith(RobolectricTestRunner::class)
class KarttaKotiTest {
    @get:Rule val rule = sovelluksenSaanto()
    /**
     * The cookie is read at each call, so this client acts in the app's current session.
     */
    private val api = TraccarApi("https://seuranta.example", OkHttpClient()) {
        CookieManager.getInstance().getCookie("https://seuranta.example")
    }

    companion object {
        /**
         * The servers are started once per class, before any activity is built.
         */
        @BeforeClass @JvmStatic fun palvelimet() = Palvelimet.kaynnista()
    }

    private fun odota(teksti: String, osa: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(teksti, substring = osa).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs in as matti, unless the session cookie of an earlier test still holds. */
    private fun kirjaudu() {
        // Either the login form or the menu button can appear first, depending on whether a
        // session survived.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Sähköposti").fetchSemanticsNodes().isNotEmpty() || valmis() }
        if (valmis()) return
        rule.onNodeWithText("Sähköposti").performTextInput("matti@example.com")
        rule.onNodeWithText("Salasana").performTextInput("hirvi123")
        rule.onNodeWithText("Kirjaudu").performClick()
        odota("Koodi")
        rule.onNodeWithText("Koodi").performTextInput("246810")
        rule.onNodeWithText("Kirjaudu").performClick()
        rule.waitUntil(20_000) { valmis() }
    }

    /**
     * The menu button shows only once the map home is open.
     */
    private fun valmis() = rule.onAllNodesWithContentDescription("Valikko").fetchSemanticsNodes().isNotEmpty()

    private fun valikosta(kohta: String) {
        rule.onNodeWithContentDescription("Valikko").performClick()
        // Scrolls first, since the item may be below the visible part of the drawer.
        rule.onNodeWithText(kohta).performScrollTo().performClick()
    }

    private fun avaaKoira(nimi: String) {
        valikosta("Koirat")
        odota(nimi)
        rule.onNodeWithText(nimi).performClick()
    }

    @Test
    fun dogsShowOnTheMapAndMoveLive() {
        kirjaudu()
        avaaKoira("Remu")
        // The card shows the battery level from the dog's latest position.
        odota("Akku 82 %", osa = true)
        rule.onNodeWithText("Seuraa").performClick()
        // Sends a position over the OsmAnd-style GET with the current time in seconds, as the
        // device with this unique id would.
        OkHttpClient().newCall(Request.Builder().url("https://gps.example/?id=310001&lat=62.3&lon=25.9&speed=5" +
            "&timestamp=${System.currentTimeMillis() / 1000}").build()).execute().close()
        // Waits until the marker with id 11 in the device source has moved to latitude 62.3.
        rule.waitUntil(20_000) {
            val remu = rule.kartta().style?.getSourceAs<GeoJsonSource>("seuranta-laitteet")?.featureCollection?.features()
                ?.firstOrNull { it.getNumberProperty("id")?.toLong() == 11L }
            (remu?.geometry() as? Point)?.latitude() == 62.3
        }
        // While following, the camera centres on the new position.
        assertEquals(62.3, rule.kartta().cameraPosition.target.latitude, 1e-6)
        odota("Liikkuu", osa = true)
    }

    @Test
    fun dogCardRenamesExportsAndDeletes() {
        kirjaudu()
        avaaKoira("Tessa")
        rule.onNodeWithText("Toiminnot").performClick()
        rule.onNodeWithText("Nimeä").performClick()
        rule.onNodeWithText("Nimi").performTextReplacement("Tessu")
        rule.onNodeWithText("Tallenna").performClick()
        // The rename is checked on the server, not only on screen.
        rule.waitUntil(20_000) { runBlocking { api.devices() }.any { it.name == "Tessu" } }
        rule.onNodeWithText("Jälki GPX").performClick()
        rule.waitUntil(20_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        // The share goes out as a chooser whose EXTRA_INTENT carries the stream URI from the app's
        // file provider.
        val jako = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = jako.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("fi.teltano.tiedostot", uri.authority)
        val kansio = java.io.File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "jaljet")
        // The shared file is read from the cache folder "jaljet" and must contain GPX markup.
        assertTrue(kansio.resolve(uri.lastPathSegment!!).readText().contains("<gpx"))
        rule.onNodeWithText("Poista").performClick()
        // The second "Poista" is the confirming button in the dialog.
        rule.onAllNodesWithText("Poista").onLast().performClick()
        rule.waitUntil(20_000) { runBlocking { api.devices() }.none { it.id == 12L } }
        // The marker and the list row go with it.
        rule.waitUntil(20_000) {
            // The deleted device's marker must leave the map source too.
            rule.kartta().style?.getSourceAs<GeoJsonSource>("seuranta-laitteet")?.featureCollection?.features()
                ?.none { it.getNumberProperty("id")?.toLong() == 12L } == true
        }
        avaaKoira("Remu")
        // The dog list no longer shows the renamed dog.
        assertTrue(rule.onAllNodesWithText("Tessu").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun addedDeviceGetsAPairingCode() {
        kirjaudu()
        valikosta("Lisää laite")
        rule.onNodeWithText("Koiran nimi").performTextInput("Pilkku")
        rule.onNodeWithText("Lisää").performClick()
        odota("teltano://liita", osa = true)
        val laite = runBlocking { api.devices() }.single { it.name == "Pilkku" }
        // Takes the full text of the one node showing the pairing link from its semantics.
        val koodi = rule.onAllNodesWithText("teltano://liita", substring = true).fetchSemanticsNodes().single()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("")
        // The code must carry the GPS receiver address, the unique id the server gave the new
        // device and its name.
        assertEquals(PairingCode("https://gps.example", laite.uniqueId, "Pilkku"), PairingCode.parse(koodi))
        rule.onNodeWithText("Valmis").performClick()
        rule.onNodeWithContentDescription("Valikko").assertExists()
    }

    @Test
    fun displaySettingsAndOfflineMaps() {
        kirjaudu()
        valikosta("Näyttö")
        rule.onNodeWithText("Ilmakuva").performClick()
        // The style JSON names the aerial layer and its key once the aerial map is chosen.
        rule.waitUntil(20_000) { rule.kartta().style?.json.orEmpty().let { "ortokuva" in it && "mml-sijaisavain" in it } }
        // The choice is stored in Nayttoasetukset.
        assertEquals(Karttatyyppi.ORTO, Nayttoasetukset(rule.activity).karttatyyppi)
        // A small view at zoom 14 keeps the saved area small.
        rule.kartta().moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(62.24, 25.75), 14.0)) // a small area
        rule.onNodeWithText("Tallenna näkyvä alue").performScrollTo().performClick()
        // A saved area is listed with a label starting "Ilmakuva ", and after deletion no such row
        // remains.
        odota("Ilmakuva ", osa = true)
        rule.onNodeWithText("Poista").performScrollTo().performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Ilmakuva ", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun weatherAndSunAtTheMapCentre() {
        kirjaudu()
        // Weather and sun times for the map centre appear on the home screen.
        odota("Tuuli 3 m/s LO", osa = true)
        odota("Aurinko ", osa = true)
    }

    @Test
    fun retentionDaysAreSaved() {
        kirjaudu()
        valikosta("Tietosuoja")
        odota("90 vrk")
        rule.onNodeWithText("90 vrk").performClick()
        // The chosen period must reach the server as 90 days.
        rule.waitUntil(20_000) { runBlocking { api.retentionDays() } == 90 }
    }

    @Test
    fun webPanelAndTheMenusUpdateCheck() {
        kirjaudu()
        // The update notice appears on its own after sign-in; the menu's check must show it again
        // after it is hidden.
        odota("Uusi versio 0.2.9 on saatavilla.")
        rule.onNodeWithText("Piilota").performClick()
        valikosta("GPS-laitteet")
        // The panel's WebView must load the map web address.
        assertEquals("https://kartta.example/", rule.nakyma(WebView::class.java).url)
        rule.onNodeWithText("Takaisin").performClick()
        valikosta("Tarkista päivitys")
        odota("Uusi versio 0.2.9 on saatavilla.")
    }
}
