/*
 * Runs PorukanTila.run against a MockWebServer and records the trails state each time a new map
 * round is requested. List requests get one fixed porukka, and every other request gets the next
 * canned round. Each snapshot is taken when the next round is requested, before it is served, so
 * it shows what the earlier rounds left. A token is stored in the "kameraposti" preferences before
 * PorukkaApi is built on the same context.
 */
package fi.teltano

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The porukka map's rounds, answered in turn by a canned server. */
@RunWith(RobolectricTestRunner::class)
class PorukanTilaTest {
    private val nyt = Instant.now()
    /**
     * One position as JSON, with its fixTime set the given number of minutes before the test's
     * start.
     */
    private fun p(id: Int, dev: Int, minuuttiaSitten: Long = 0) =
        """{"id":$id,"deviceId":$dev,"latitude":61,"longitude":25,"fixTime":"${nyt.minusSeconds(60 * minuuttiaSitten)}"}"""
    /**
     * One round as JSON: the devices, each given a name, and their positions.
     */
    private fun kierros(laitteet: List<Int>, vararg sijainnit: String) =
        """{"laitteet":[${laitteet.joinToString { """{"id":$it,"name":"k$it"}""" }}],"sijainnit":[${sijainnit.joinToString()}]}"""

    @Test
    fun trailsKeepTheLastHourAppendNewPointsOnceAndDropDevicesThatLeave() = runTest {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("kameraposti", 0).edit().putString("token", "t").commit()
        // Round 1 has an hour-old point for device 1. Round 2 brings a newer point 11 and repeats
        // point 20. Round 3 drops device 2 and brings a point for device 3, which is not listed.
        val kierrokset = listOf(
            kierros(listOf(1, 2), p(10, 1, minuuttiaSitten = 61), p(20, 2)),
            kierros(listOf(1, 2), p(11, 1), p(20, 2)),
            kierros(listOf(1), p(12, 1), p(30, 3)),
        )
        lateinit var tila: PorukanTila
        val jaljet = mutableListOf<Map<Long, List<Long>>>()
        val valmis = CompletableDeferred<Unit>()
        // Counts map requests, so the first one, which has no round before it, is not recorded.
        var kartat = 0
        MockWebServer().use { s ->
            s.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (request.path!!.endsWith("/lista")) return MockResponse().setBody("""{"porukat":[{"id":1,"nimi":"P","koirat":[{"id":1}]}]}""")
                    // From the second map request on, the trails are saved as lists of position
                    // ids before the answer goes out.
                    if (kartat++ > 0) jaljet += tila.trails.value.mapValues { (_, t) -> t.map { it.id } }
                    // Three snapshots cover all three rounds, so the wait ends there.
                    if (jaljet.size == 3) valmis.complete(Unit)
                    // minOf keeps the index at 2, so requests made after the third round get round
                    // 3 again.
                    return MockResponse().setBody(kierrokset[minOf(jaljet.size, 2)])
                }
            }
            tila = PorukanTila(PorukkaApi(context, s.url("").toString().trimEnd('/')))
            // backgroundScope cancels the endless loop in run when runTest ends.
            backgroundScope.launch { tila.run() }
            valmis.await()
        }
        // After round 1, point 10 is kept even though it is 61 minutes old. After round 2, point
        // 11 replaces it and 20 is not added twice. After round 3, 12 is appended, device 2 is
        // gone and device 3 never appears.
        assertEquals(listOf(mapOf(1L to listOf(10L), 2L to listOf(20L)), mapOf(1L to listOf(11L), 2L to listOf(20L)), mapOf(1L to listOf(11L, 12L))), jaljet)
    }
}
