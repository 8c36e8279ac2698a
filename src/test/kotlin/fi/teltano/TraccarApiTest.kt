package fi.teltano

import fi.teltano.TraccarApi.LoginResult
import fi.teltano.palvelimet.Palvelimet
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the stand-in Traccar at seuranta.example. */
@RunWith(RobolectricTestRunner::class)
class TraccarApiTest {
    private var evaste: String? = null
    private val api = TraccarApi("https://seuranta.example", OkHttpClient()) { evaste }

    @Before
    fun palvelimet() = Palvelimet.kaynnista()

    private fun kirjaudu(email: String, salasana: String, koodi: String? = null) = runBlocking {
        api.login(email, salasana, koodi).also { if (it is LoginResult.Success) evaste = it.setCookies[0].substringBefore(";") }
    }

    @Test
    fun loginRejectsBadCredentialsAndCodesAndTokens() = runBlocking {
        assertEquals(LoginResult.WrongCredentials, kirjaudu("liisa@example.com", "väärä"))
        assertEquals(LoginResult.WrongCredentials, kirjaudu("liisa@example.com", "ilves456", "000000"))
        assertEquals("Liisa Laakso", (kirjaudu("liisa@example.com", "ilves456", "135790") as LoginResult.Success).user.name)
        assertEquals("Liisa Laakso", api.currentUser()?.name)
        assertEquals(LoginResult.WrongCredentials, api.loginToken("tuntematon"))
        val uudelleen = api.loginToken(evaste!!) as LoginResult.Success
        assertEquals(listOf("$evaste; Path=/"), uudelleen.setCookies)
    }

    @Test
    fun notificationTokensAndRetentionAreKeptInTheUsersAttributes() = runBlocking {
        kirjaudu("pekka@example.com", "karhu789")
        fun tokenit() = OkHttpClient().newCall(Request.Builder().url("https://seuranta.example/api/session")
            .header("Cookie", evaste!!).build()).execute().use { it.body!!.string() }
            .substringAfter("\"notificationTokens\":\"", "").substringBefore('"')
        api.addNotificationToken("a")
        api.addNotificationToken("b")
        api.addNotificationToken("a")
        assertEquals("a,b", tokenit())
        api.removeNotificationToken("a")
        assertEquals("b", tokenit())
        api.removeNotificationToken("b")
        assertEquals("", tokenit())
        assertEquals(TraccarApi.DEFAULT_RETENTION_DAYS, api.retentionDays())
        api.setRetentionDays(90)
        assertEquals(90, api.retentionDays())
        api.setRetentionDays(TraccarApi.DEFAULT_RETENTION_DAYS)
        assertTrue(tokenit().isEmpty())
    }
}
