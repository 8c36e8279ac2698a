package fi.teltano.palvelimet

import androidx.test.core.app.ApplicationProvider
import fi.teltano.KamerapostiApi
import fi.teltano.Tilanne
import fi.teltano.TraccarApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own clients against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class SovellusPalvelimillaTest {
    @Test
    fun kamerapostiTwoFactorSignInThenCamerasAndTraccarCookie() = runBlocking {
        Palvelimet.kaynnista()
        val api = KamerapostiApi(ApplicationProvider.getApplicationContext())
        val haaste = api.kirjaudu("matti@example.com", "hirvi123") as KamerapostiApi.Tulos.Kaksivaihe
        val tulos = api.kaksivaihe(haaste.challengeId, "246810") as KamerapostiApi.Tulos.Kirjautunut
        assertEquals("Matti Metsä", tulos.kayttaja.name)
        assertEquals(listOf("Nuolukivi", "Suon laita"), api.kamerat().map { it.name })
        assertTrue(api.traccarTunnus().startsWith("JSESSIONID="))
    }

    @Test
    fun positionSentToGpsReachesTilanneOverTheSocket() = runBlocking {
        Palvelimet.kaynnista()
        val http = OkHttpClient()
        var cookie: String? = null
        val api = TraccarApi("https://seuranta.example", http) { cookie }
        assertEquals(TraccarApi.LoginResult.NeedsCode, api.login("liisa@example.com", "ilves456", null))
        cookie = (api.login("liisa@example.com", "ilves456", "135790") as TraccarApi.LoginResult.Success)
            .setCookies.first().substringBefore(';')
        val tilanne = Tilanne(api, http)
        val ajo = launch(Dispatchers.IO) { tilanne.run() }
        withTimeout(10_000) { tilanne.live.first { it } }
        http.newCall(Request.Builder().url("https://gps.example/?id=320001&lat=62.31&lon=25.81")
            .post(ByteArray(0).toRequestBody()).build()).execute().close()
        withTimeout(10_000) { tilanne.positions.first { it[21]?.latitude == 62.31 } }
        ajo.cancel()
    }
}
