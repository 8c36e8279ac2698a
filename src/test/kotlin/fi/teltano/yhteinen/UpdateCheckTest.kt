/*
 * Checks UpdateCheck.isNewer, which compares versions part by part as numbers, so 0.2.10 beats
 * 0.2.9. It also checks fetch, which gives null for a 500 answer and for a version that is not a
 * number.
 */
package fi.teltano.yhteinen

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdateCheckTest {
    @Test
    fun versionsCompareByNumberedParts() {
        assertEquals(true, UpdateCheck.isNewer("0.2.10", "0.2.9"))
        assertEquals(true, UpdateCheck.isNewer("1.0", "0.9.9"))
        assertEquals(false, UpdateCheck.isNewer("0.2.8", "0.2.8.0"))
        assertEquals(false, UpdateCheck.isNewer("0.2.7", "0.2.8"))
    }

    @Test
    fun failuresGiveNull() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500))
            server.enqueue(MockResponse().setBody("{\"version\":\"uusi\"}"))
            val url = server.url("/").toString()
            assertNull(UpdateCheck.fetch(OkHttpClient(), url, "teltano", "0.2.8"))
            assertNull(UpdateCheck.fetch(OkHttpClient(), url, "teltano", "0.2.8"))
            // takeRequest returns the first request, the one answered with 500, whose path fetch
            // built from the name teltano.
            assertEquals("/paivitys/teltano.json", server.takeRequest().path)
        }
    }
}
