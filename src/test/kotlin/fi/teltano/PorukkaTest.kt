/*
 * Drives the porukka screens of MainActivity as the signed-in `pekka`, while the second member
 * `matti` acts directly through KamerapostiApi and PorukkaApi. Each UI action is checked on the
 * server by polling `pekka`'s own PorukkaApi with lista() or kartta() inside waitUntil. The
 * helpers wait on semantics before every click, because the screen disables its toggles and
 * buttons while an action runs. The servers start once for the class, so each test puts
 * System.nanoTime() in its porukka names and deletes its porukat at the end.
 */
package fi.teltano

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ContextWrapper
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import fi.teltano.palvelimet.Palvelimet
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Porukka, the own location's share and the shared dogs on the map through MainActivity as pekka; matti, the other
 * member, goes through the app's API classes.
 */
@RunWith(RobolectricTestRunner::class)
class PorukkaTest {
    /**
     * The rule runs the app's coroutines on the main thread, so waiting on the rule also moves the
     * app's work forward.
     */
    @get:Rule val rule = sovelluksenSaanto()

    companion object {
        // Runs once before any test, unlike the per-test start in the sign-in tests.
        @BeforeClass @JvmStatic fun palvelimet() = Palvelimet.kaynnista()
    }

    private val sovellus = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built on the app's own context, so it uses the login that the UI makes in kirjaudu().
     */
    private val pekka = PorukkaApi(sovellus)

    /** Matti's own Kameraposti login beside the app's: his preferences go under other names. */
    private val matti = object : ContextWrapper(sovellus) {
        override fun getApplicationContext() = this
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("matti-$name", mode)
    }.let { c ->
        runBlocking { KamerapostiApi(c).run { kaksivaihe((kirjaudu("matti@example.com", "hirvi123") as KamerapostiApi.Tulos.Kaksivaihe).challengeId, "246810") } }
        PorukkaApi(c)
    }

    /**
     * With osa set, a node whose text only contains the given string also matches.
     */
    private fun odota(teksti: String, osa: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(teksti, substring = osa).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks once no action runs (switches and buttons are off meanwhile): the screen drops a click made while busy. */
    private fun napauta(teksti: String) {
        rule.waitUntil(20_000) {
            // Both must hold: no toggle is disabled, meaning no action is running, and an enabled
            // node carries the text.
            rule.onAllNodes(isToggleable() and isNotEnabled()).fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodes(hasText(teksti) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText(teksti).performScrollTo().performClick()
    }

    /**
     * The confirmation dialog has to be accepted before the action runs.
     */
    private fun vahvista(teksti: String) { napauta(teksti); rule.onNodeWithText("Vahvista").performClick() }

    /** Switch [i] of the porukka screen, once no action is running. */
    private fun kytke(i: Int) {
        // Waits until more than i toggles are enabled. The click then picks index i among all
        // toggles, enabled or not.
        rule.waitUntil(20_000) { rule.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size > i }
        rule.onAllNodes(isToggleable())[i].performScrollTo().performClick()
    }

    private fun kirjaudu() {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Sähköposti").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Sähköposti").performTextInput("pekka@example.com")
        rule.onNodeWithText("Salasana").performTextInput("karhu789")
        napauta("Kirjaudu")
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Valikko").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun porukalle() {
        rule.onNodeWithContentDescription("Valikko").performClick()
        napauta("Porukka")
    }

    /**
     * Returns null when no porukka, or more than one, has that name.
     */
    private fun porukka(nimi: String) = runBlocking { pekka.lista() }.singleOrNull { it.nimi == nimi }

    /**
     * The id is not taken from luo's answer but looked up by name afterwards.
     */
    private fun uusi(nimi: String) = runBlocking { pekka.luo(nimi); porukka(nimi)!!.id }

    @Test
    fun groupsAreCreatedJoinedSharedLeftAndDeleted() {
        kirjaudu()
        porukalle()
        val nimi = "Ajo ${System.nanoTime()}"
        rule.onNodeWithText("Luo").assertIsNotEnabled()
        rule.onNodeWithText("Porukan nimi").performScrollTo().performTextInput(nimi)
        napauta("Luo")
        odota("$nimi · vetäjä")
        napauta("Luo kutsukoodi")
        odota("Kutsukoodi: ", osa = true)
        // Reads the code from the node's text semantics and strips the label prefix.
        val koodi = rule.onAllNodesWithText("Kutsukoodi: ", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].joinToString("").removePrefix("Kutsukoodi: ")
        // The code is groups of four capitals or digits joined by hyphens. It is passed as the
        // message so a failure shows it.
        assertTrue(koodi, Regex("([A-Z0-9]{4}-)+[A-Z0-9]{4}").matches(koodi))
        // The code is sent without its hyphens. The UI accepts the hyphenated form, as the join
        // below shows.
        runBlocking { matti.liity(koodi.replace("-", "")) }
        kytke(1) // Vili
        rule.waitUntil(20_000) { porukka(nimi)!!.koirat.any { it.nimi == "Vili" } }
        // A second click on the same toggle stops sharing the dog, and the server then lists no
        // dogs.
        kytke(1)
        rule.waitUntil(20_000) { porukka(nimi)!!.koirat.isEmpty() }
        odota("Matti Metsä")
        // Removes the other member, after which only the leader remains.
        vahvista("Poista")
        rule.waitUntil(20_000) { porukka(nimi)!!.jasenet.size == 1 }
        // Another's porukka: a short code cannot be sent, a wrong one shows the service's error.
        val toinen = "Matin ${System.nanoTime()}"
        val toisenKoodi = runBlocking { matti.luo(toinen); matti.kutsu(matti.lista().single { it.nimi == toinen }.id) }
        // Seven characters keep Liity disabled, and one more enables it.
        rule.onNodeWithText("Koodi").performScrollTo().performTextInput("ZZZZZZZ")
        rule.onNodeWithText("Liity").assertIsNotEnabled()
        rule.onNodeWithText("ZZZZZZZ").performTextReplacement("ZZZZZZZZ")
        napauta("Liity")
        odota("Kutsukoodi ei kelpaa tai on vanhentunut")
        // The code is regrouped into blocks of four with hyphens, matching how the screen shows
        // codes.
        rule.onNodeWithText("ZZZZZZZZ").performTextReplacement(toisenKoodi.chunked(4).joinToString("-")) // typed as shown
        napauta("Liity")
        odota(toinen)
        vahvista("Poistu")
        // Leaving the porukka removes it from this user's list.
        rule.waitUntil(20_000) { porukka(toinen) == null }
        vahvista("Poista porukka")
        rule.waitUntil(20_000) { porukka(nimi) == null }
        // Cleans up the other member's porukka, which this user has already left.
        runBlocking { matti.poista(matti.lista().single { it.nimi == toinen }.id) }
    }

    @Test
    fun ownLocationIsSentInTheBackgroundUntilStoppedFromTheNotification() {
        // Location and notification permissions are granted up front, so the switch starts the
        // service without asking.
        shadowOf(sovellus).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        kirjaudu()
        val id = uusi("Oma ${System.nanoTime()}")
        porukalle()
        kytke(0) // Oma sijaintini
        // Robolectric only records that the service was started. The next line builds and runs it
        // from the recorded intent.
        rule.waitUntil(20_000) { shadowOf(sovellus).peekNextStartedService() != null }
        val palvelu = Robolectric.buildService(OmaJakoService::class.java, shadowOf(sovellus).nextStartedService)
            .create().startCommand(0, 1).get()
        // The running share shows exactly one notification, and its stop action is used below.
        val ilmoitus = shadowOf(sovellus.getSystemService(NotificationManager::class.java)).allNotifications.single()
        shadowOf(sovellus.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 62.27; longitude = 25.71; accuracy = 5f; time = System.currentTimeMillis()
        })
        rule.waitForIdle() // delivers the fix
        // The server's map shows the simulated fix, so the service really sent it.
        rule.waitUntil(20_000) { runBlocking { pekka.kartta() }.sijainnit.any { it.latitude == 62.27 } }
        odota("Jaetaan. Viimeksi lähetetty klo", osa = true)
        // The saved intent inside the action's PendingIntent is handed straight to onStartCommand,
        // as a notification tap would deliver it.
        val lopeta = ilmoitus.actions.single { it.title == "Lopeta jako" }.actionIntent
        palvelu.onStartCommand(shadowOf(lopeta).savedIntent, 0, 2)
        // Stopping from the notification stops the service itself and clears the shared state.
        assertTrue(shadowOf(palvelu).isStoppedBySelf)
        assertNull(OmaJako.tila.value)
        // The server no longer lists any device on the porukka map once the share has stopped.
        rule.waitUntil(20_000) { runBlocking { pekka.kartta() }.laitteet.isEmpty() }
        runBlocking { pekka.poista(id) }
    }

    @Test
    fun theGroupsSharedDogsAndTheirTrailsShowOnTheMap() {
        kirjaudu()
        val id = uusi("Kartta ${System.nanoTime()}")
        // The other member joins with a fresh invite code and shares dog 11 into the porukka.
        runBlocking { matti.liity(pekka.kutsu(id)); matti.jaaKoira(id, 11) }
        // Waits for the shared dog's line on the porukka screen before checking the map.
        porukalle() // reloads the list, so the next round fetches the porukka's map
        odota("Jaetut koirat: Remu (Matti Metsä)")
        fun lahteet(nimi: String) = rule.kartta().style?.getSourceAs<GeoJsonSource>(nimi)?.featureCollection?.features().orEmpty()
        // The shared dog appears on the map as a device feature with id 11.
        rule.waitUntil(30_000) { lahteet("seuranta-laitteet").any { it.getNumberProperty("id")?.toLong() == 11L } }
        // Reports a position over plain HTTP for the id in the query, with the current time in
        // seconds as its timestamp.
        OkHttpClient().newCall(Request.Builder().url("https://gps.example/?id=310001&lat=62.25&lon=25.77" +
            "&timestamp=${System.currentTimeMillis() / 1000}").build()).execute().close()
        // Waits up to 40 s for a trail feature with this colour, which appears only after the
        // report above.
        rule.waitUntil(40_000) { lahteet("seuranta-jaljet").any { it.getStringProperty("vari") == "#92400E" } }
        // Deletes the porukka so later tests on the same servers do not find it.
        runBlocking { pekka.poista(id) }
    }

}
