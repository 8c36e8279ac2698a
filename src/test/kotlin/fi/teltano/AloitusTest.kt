package fi.teltano

import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import fi.teltano.palvelimet.Palvelimet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** J1: with a Kameraposti sign-in stored, the app starts straight on the map through the silent sign-in. */
@RunWith(RobolectricTestRunner::class)
class AloitusTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val saannot: TestRule = RuleChain.outerRule { s, _ ->
        object : Statement() {
            override fun evaluate() {
                Palvelimet.kaynnista()
                runBlocking { KamerapostiApi(ApplicationProvider.getApplicationContext()).kirjaudu("pekka@example.com", "karhu789") }
                s.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun tallennetullaTunnuksellaSuoraanKartalle() {
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Valikko").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("Kirjaudu Kameraposti-tunnuksellasi.").fetchSemanticsNodes().isEmpty())
        assertNotNull(CookieManager.getInstance().getCookie("https://seuranta.example"))
    }
}
