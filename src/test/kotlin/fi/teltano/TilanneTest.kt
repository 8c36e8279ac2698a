/*
 * Runs Tilanne against the servers that Palvelimet.kaynnista starts. After a login, refresh must
 * put two devices in devices and one in henkilot, with positions for ids 11 and 12 only. Run is
 * then launched, and once live turns true two position reports are posted. The test waits for
 * device 12 to take the new latitude and expects no position for 13.
 */
package fi.teltano

import fi.teltano.TraccarApi.LoginResult
import fi.teltano.palvelimet.Palvelimet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the stand-in Traccar: refresh splits henkilöt from dogs, and the socket skips henkilöt's positions. */
@RunWith(RobolectricTestRunner::class)
class TilanneTest {
    @Test
    fun refreshSplitsHenkilotAndTheSocketLeavesTheirPositionsOffTheMap() = runBlocking {
        Palvelimet.kaynnista()
        var evaste: String? = null
        val http = OkHttpClient()
        // The supplier reads evaste on every call, so the cookie set after login reaches later
        // calls.
        val api = TraccarApi("https://seuranta.example", http) { evaste }
        evaste = (api.login("matti@example.com", "hirvi123", null) as LoginResult.Success).setCookies[0].substringBefore(";")
        val tila = Tilanne(api, http)
        tila.refresh()
        assertEquals(setOf("Remu", "Tessa"), tila.devices.value.values.map { it.name }.toSet())
        assertEquals(setOf("Matti"), tila.henkilot.value.values.map { it.name }.toSet())
        assertEquals(setOf(11L, 12L), tila.positions.value.keys)
        val ajo = launch(Dispatchers.IO) { tila.run() }
        withTimeout(10_000) { tila.live.first { it } }
        for (id in listOf("310003", "310002")) http.newCall(Request.Builder().url("https://gps.example/?id=$id&lat=62.3&lon=25.8")
            .post(ByteArray(0).toRequestBody()).build()).execute().close()
        withTimeout(10_000) { tila.positions.first { it[12L]?.latitude == 62.3 } }
        assertNull(tila.positions.value[13L])
        // runBlocking waits for its children, so without this cancel the test could not end while
        // run is still going.
        ajo.cancel()
    }
}
