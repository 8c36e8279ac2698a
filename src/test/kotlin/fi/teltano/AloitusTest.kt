package fi.teltano

import android.webkit.CookieManager
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import fi.teltano.palvelimet.Palvelimet
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/**
 * With a Kameraposti sign-in stored, the app starts straight on the map through the silent sign-in, at the
 * server's place when no dog has a position.
 */
@RunWith(RobolectricTestRunner::class)
class AloitusTest {
    private val compose = sovelluksenSaanto()

    @get:Rule
    val saannot: TestRule = RuleChain.outerRule { s, _ ->
        object : Statement() {
            override fun evaluate() {
                Palvelimet.kaynnista()
                runBlocking {
                    KamerapostiApi(ApplicationProvider.getApplicationContext()).kirjaudu("pekka@example.com", "karhu789")
                    // Pekka's only dog goes first: the start has no positions to fit.
                    var evaste: String? = null
                    val api = TraccarApi("https://seuranta.example", OkHttpClient()) { evaste }
                    evaste = (api.login("pekka@example.com", "karhu789", null) as TraccarApi.LoginResult.Success).setCookies[0].substringBefore(";")
                    api.deleteDevice(31)
                }
                s.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun tallennetullaTunnuksellaSuoraanKartallePalvelimenPaikalle() {
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Valikko").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("Kirjaudu Kameraposti-tunnuksellasi.").fetchSemanticsNodes().isEmpty())
        assertNotNull(CookieManager.getInstance().getCookie("https://seuranta.example"))
        // data.json's server place and zoom
        compose.waitUntil(15_000) { compose.kartta().cameraPosition.let { it.zoom == 11.0 && it.target.latitude == 62.24 && it.target.longitude == 25.75 } }
    }
}
