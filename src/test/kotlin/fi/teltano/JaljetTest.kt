/*
 * Unit tests for the Jaljet merges: latest keeps one newest position per device, and append adds
 * new points to the trails in fix-time order.
 */
package fi.teltano

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class JaljetTest {
    private fun p(id: Long, dev: Long, aika: String?) =
        TraccarApi.Position(id = id, deviceId = dev, latitude = 61.0, longitude = 25.0, fixTime = aika)

    @Test
    fun latestKeepsTheNewerFixPerDeviceAndTheIncomingOnATie() {
        val uusi = p(1, 7, "2024-05-01T10:00:00+03:00")
        val nyt = mapOf(7L to uusi)
        // With nothing incoming, the very same map object comes back.
        assertSame(nyt, Jaljet.latest(nyt, emptyList()))
        assertEquals(uusi, Jaljet.latest(nyt, listOf(p(2, 7, "2024-05-01T09:59:59+03:00")))[7])
        val tasan = p(3, 7, "2024-05-01T07:00:00Z")
        // 07:00Z is the same instant as 10:00+03:00, so on this tie the incoming position wins.
        assertEquals(tasan, Jaljet.latest(nyt, listOf(tasan))[7])
        // A position with no fix time still adds its device as a key.
        assertEquals(setOf(7L, 8L), Jaljet.latest(nyt, listOf(p(4, 8, null))).keys)
    }

    @Test
    fun appendDropsKnownIdsSortsByFixTimeAndCutsOffOldPoints() {
        val a = p(1, 7, "2024-05-01T10:00:00Z")
        val b = p(2, 7, "2024-05-01T10:01:00Z")
        val vanha = p(3, 7, "2024-05-01T09:00:00Z")
        val raja = TraccarApi.parseTime("2024-05-01T09:30:00Z")!!
        // b is already in the trail, the old point is before the 09:30 limit and the last one has
        // no time, so only a is added and sorted before b.
        val tulos = Jaljet.append(mapOf(7L to listOf(b)), listOf(b, a, vanha, p(4, 7, null)), raja)
        assertEquals(listOf(a, b), tulos[7])
    }
}
