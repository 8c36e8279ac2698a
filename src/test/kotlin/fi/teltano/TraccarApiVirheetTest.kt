/*
 * Tests how TraccarApi and Tilanne fail. palvelimella answers each request with the next given
 * status code, from a MockWebServer that is closed afterwards, and its TraccarApi always sends
 * JSESSIONID=x. The other cases use a TraccarApi whose cookie supplier gives null.
 */
package fi.teltano

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Error paths, provoked with canned answers; the jobs themselves run against the stand-in servers. */
@RunWith(RobolectricTestRunner::class) // coroutines outside the sandbox would break android.os.Build for later tests
class TraccarApiVirheetTest {
    private fun <T> palvelimella(vararg koodit: Int, tee: suspend (TraccarApi) -> T): T = MockWebServer().use { s ->
        koodit.forEach { s.enqueue(MockResponse().setResponseCode(it)) }
        // trimEnd drops the slash MockWebServer puts after the root, so the base URL has none at
        // its end.
        runBlocking { tee(TraccarApi(s.url("/").toString().trimEnd('/'), OkHttpClient()) { "JSESSIONID=x" }) }
    }

    @Test
    fun rejectedTokensAreWrongCredentialsAndOtherFailuresThrow() {
        // The first call gets 403, which loginToken reports as WrongCredentials; the second gets
        // 500, which it throws as an ApiException carrying that code.
        palvelimella(403, 500) { api ->
            assertEquals(TraccarApi.LoginResult.WrongCredentials, api.loginToken("t"))
            assertEquals(500, runCatching { api.loginToken("JSESSIONID=abc") }.exceptionOrNull().let { (it as TraccarApi.ApiException).code })
        }
    }

    @Test
    fun callsMapStatusesToExceptions() {
        assertTrue(palvelimella(401) { runCatching { it.devices() }.exceptionOrNull() } is TraccarApi.NotLoggedInException)
        val ilman = TraccarApi("https://seuranta.example", OkHttpClient()) { null }
        assertTrue(runCatching { runBlocking { ilman.geofences() } }.exceptionOrNull() is TraccarApi.NotLoggedInException)
        assertTrue(runCatching { runBlocking { ilman.setRetentionDays(5) } }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun aRejectedSessionRenewalEndsTheLiveLoopAsExpired() = runBlocking {
        // With uusiIstunto answering false, run returns, and sessionExpired is expected to be
        // true.
        val tila = Tilanne(TraccarApi("https://seuranta.example", OkHttpClient()) { null }, OkHttpClient(), uusiIstunto = { false })
        tila.run()
        assertTrue(tila.sessionExpired.value)
    }
}
