/*
 * Tests the nearest-trail lookup in Ohitus and the KameraPaikat store of camera places;
 * Robolectric supplies the Context whose SharedPreferences the store writes to.
 */
package fi.teltano

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KameraSaannotTest {
    private val kamera = KameraPaikat.Paikka(61.5, 23.75)
    private fun p(dev: Long, pohjoiseen: Double, aika: String) =
        TraccarApi.Position(deviceId = dev, latitude = 61.5 + pohjoiseen, longitude = 23.75, fixTime = aika)

    @Test
    fun nearestTrailPointWithinTheLimitGivesItsDogAndTime() {
        val kaukana = p(1, 0.00315, "2024-05-01T10:00:00Z") // noin 350 m
        // One point about 350 m away is beyond the default limit, so there is no match.
        assertNull(Ohitus.lahin(kamera, mapOf(1L to listOf(kaukana))))
        // The second dog's points lie about 250 m south and 100 m north of the camera, so the
        // northern one is nearest.
        val trails = mapOf(1L to listOf(kaukana), 2L to listOf(p(2, -0.00225, "2024-05-01T10:05:00Z"), p(2, 0.0009, "2024-05-01T10:06:00Z")))
        val lahin = Ohitus.lahin(kamera, trails)!!
        assertEquals(2L, lahin.deviceId)
        assertEquals(100.0, lahin.metrit, 1.0)
        assertEquals(TraccarApi.parseTime("2024-05-01T10:06:00Z"), lahin.millis)
        // A limit equal to the distance still matches, so the limit is inclusive.
        assertEquals(lahin, Ohitus.lahin(kamera, trails, rajaMetrit = lahin.metrit))
    }

    @Test
    fun aDamagedStoreReadsAsEmptyAndIsOverwritten() {
        val konteksti = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Truncated JSON in the store must read as no places and then be overwritten.
        konteksti.getSharedPreferences("kamerapaikat", 0).edit().putString("paikat", "{\"3\":").commit()
        val paikat = KameraPaikat(konteksti)
        assertEquals(emptyMap<Int, KameraPaikat.Paikka>(), paikat.kaikki())
        paikat.aseta(3, 61.5, 23.75)
        paikat.aseta(4, 61.6, 23.8)
        // poista returns the places that remain, and fresh instances read the written data back.
        assertEquals(mapOf(4 to KameraPaikat.Paikka(61.6, 23.8)), KameraPaikat(konteksti).poista(3))
        assertEquals(setOf(4), KameraPaikat(konteksti).kaikki().keys)
    }
}
