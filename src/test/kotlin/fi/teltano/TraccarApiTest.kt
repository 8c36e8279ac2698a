/*
 * Logs in to the servers started before each test. It then checks how addNotificationToken and
 * removeNotificationToken edit the user's notificationTokens attribute, which is read back raw
 * from the session JSON. Adding a, b, a gives "a,b", so a repeated token is not stored twice;
 * removing a leaves "b", and removing b leaves "".
 */
package fi.teltano

import fi.teltano.TraccarApi.LoginResult
import fi.teltano.palvelimet.Palvelimet
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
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

    @Test
    fun notificationTokensAreKeptInTheUsersAttributes() = runBlocking {
        evaste = (api.login("pekka@example.com", "karhu789", null) as LoginResult.Success).setCookies[0].substringBefore(";")
        // substringAfter falls back to an empty string when the attribute is missing, so an absent
        // attribute and an empty one both read as "".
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
    }
}
