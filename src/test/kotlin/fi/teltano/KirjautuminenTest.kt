/*
 * Drives MainActivity's sign-in screens through the Compose rule from sovelluksenSaanto and checks
 * the outcome on the server side. istunto() takes the cookie the app stored in CookieManager and
 * asks /api/session what that session holds. Answers from the network arrive asynchronously, so
 * each step waits with odota for text to appear before typing or clicking through the helpers. The
 * init block calls Palvelimet.kaynnista() and clears cookies, so each test opens signed out. The
 * flows are the two-step code, Traccar sign-in, the Google and passkey buttons, logout and the
 * update notice.
 */
package fi.teltano

import android.webkit.CookieManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.FirebaseMessaging
import fi.teltano.palvelimet.Palvelimet
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Start, sign-in, the web panel, update notice and logout, and push registration from MainActivity against the
 * stand-in servers.
 */
@RunWith(RobolectricTestRunner::class)
class KirjautuminenTest {
    /**
     * Runs when the test class is constructed, which JUnit does before it applies the rule that
     * launches the activity. The servers and the cleared cookies are therefore ready when the app
     * starts.
     */
    init {
        Palvelimet.kaynnista()
        // Robolectric keeps CookieManager's cookies from test to test: each test starts signed out.
        CookieManager.getInstance().removeAllCookies(null)
    }

    @get:Rule
    val compose = sovelluksenSaanto()

    /**
     * Polls for up to 15 s until at least one node matches the text, or the content description
     * when kuvaus is true. fetchSemanticsNodes returns an empty list instead of failing while the
     * node has not appeared yet.
     */
    private fun odota(teksti: String, kuvaus: Boolean = false) = compose.waitUntil(15_000) {
        (if (kuvaus) compose.onAllNodesWithContentDescription(teksti) else compose.onAllNodesWithText(teksti))
            .fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls the node into view first, so fields and buttons below the fold can still be clicked.
     */
    private fun napauta(teksti: String) = compose.onNodeWithText(teksti).performScrollTo().performClick()

    /**
     * Finds the fields by their label text and types into them, then submits.
     */
    private fun kirjaudu(email: String, salasana: String) {
        compose.onNodeWithText("Sähköposti").performTextInput(email)
        compose.onNodeWithText("Salasana").performTextInput(salasana)
        napauta("Kirjaudu")
    }

    /** The Traccar session as the server sees it, with the cookie that the app stored. */
    private fun istunto(): String? = CookieManager.getInstance().getCookie("https://seuranta.example")?.let { cookie ->
        OkHttpClient().newCall(Request.Builder().url("https://seuranta.example/api/session").header("Cookie", cookie).build())
            .execute().use { if (it.isSuccessful) it.body!!.string() else null }
    }

    @Test
    fun kamerapostiKaksivaiheisestiKarttaanJaUlos() {
        odota("Kirjaudu Kameraposti-tunnuksellasi.")
        kirjaudu("matti@example.com", "hirvi123")
        // For this account the password alone is not enough, so a code step follows.
        odota("Anna kaksivaiheisen tunnistuksen koodi.")
        compose.onNodeWithText("Koodi").performTextInput("246810")
        napauta("Kirjaudu")
        odota("Valikko", kuvaus = true)
        // The push token is registered with the user on Traccar.
        val token = FirebaseMessaging.getInstance().token.result
        // The token is registered without any sign in the UI, so the test polls the server's
        // session body until the token appears in it.
        compose.waitUntil(10_000) { istunto()?.contains(token) == true }
        // Kept from before logout so the server-side session can still be queried after the app
        // has dropped the cookie.
        val cookie = CookieManager.getInstance().getCookie("https://seuranta.example")
        compose.onNodeWithContentDescription("Valikko").performClick()
        napauta("Kirjaudu ulos")
        odota("Kirjaudu Kameraposti-tunnuksellasi.")
        assertNull(CookieManager.getInstance().getCookie("https://seuranta.example"))
        // Replaying the old cookie gets 404. Logout therefore ended the session on the server and
        // not only in the app.
        OkHttpClient().newCall(Request.Builder().url("https://seuranta.example/api/session").header("Cookie", cookie).build())
            .execute().use { assertEquals(404, it.code) }
    }

    @Test
    fun virheetNakyvatEikaTyhjaaLaheteta() {
        odota("Kirjaudu Kameraposti-tunnuksellasi.")
        compose.onNodeWithText("Sähköposti").performTextInput("pekka@example.com")
        // Sign-in stays disabled while the password is empty, so an incomplete form is never sent.
        compose.onNodeWithText("Kirjaudu").assertIsNotEnabled()
        compose.onNodeWithText("Salasana").performTextInput("väärä")
        napauta("Kirjaudu")
        odota("Sähköposti, salasana tai koodi on väärin.")
        // Switches the form to Traccar sign-in. The wrong password there shows the same error text
        // as the first form.
        napauta("Kirjaudu Traccar-tunnuksella")
        kirjaudu("liisa@example.com", "väärä")
        odota("Sähköposti, salasana tai koodi on väärin.")
    }

    @Test
    fun traccarTunnusKoodilla() {
        odota("Kirjaudu Kameraposti-tunnuksellasi.")
        napauta("Kirjaudu Traccar-tunnuksella")
        kirjaudu("liisa@example.com", "ilves456")
        // Waits for the code field, which only appears once the password has been accepted.
        odota("Koodi")
        compose.onNodeWithText("Koodi").performTextInput("135790")
        napauta("Kirjaudu")
        odota("Valikko", kuvaus = true)
        // The session the server reports belongs to the account that signed in.
        assertTrue(istunto()!!.contains("liisa@example.com"))
    }

    @Test
    fun googleJaPasskey() {
        // Both the Google button and the passkey button sign in without any typing and land on the
        // same account.
        odota("Kirjaudu Googlella")
        napauta("Kirjaudu Googlella")
        odota("Valikko", kuvaus = true)
        assertTrue(istunto()!!.contains("matti@example.com"))
        compose.onNodeWithContentDescription("Valikko").performClick()
        napauta("Kirjaudu ulos")
        odota("Kirjaudu avainkoodilla")
        napauta("Kirjaudu avainkoodilla")
        odota("Valikko", kuvaus = true)
        assertTrue(istunto()!!.contains("matti@example.com"))
    }

    @Test
    fun paivitysIlmoitusNakyyJaPiiloutuu() {
        // The notice shows on the sign-in screen, before any sign-in.
        odota("Uusi versio 0.2.9 on saatavilla.")
        compose.onNodeWithText("Piilota").performClick()
        // Polls until no node with the text is left, since the notice may only disappear on a
        // later frame.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Uusi versio 0.2.9 on saatavilla.").fetchSemanticsNodes().isEmpty() }
    }
}
