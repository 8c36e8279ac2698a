/*
 * Checks OfflineKartat's tile estimate, its refusals, and that a saved area outlives the object
 * that saved it until it is deleted. lataa returns null when it accepts an area and a message
 * string when it refuses one. The listed areas in `alueet` are read after paivita() and an idle of
 * the main looper.
 */
package fi.teltano

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineKartatTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun alue(n: Double, e: Double, s: Double, w: Double) =
        LatLngBounds.Builder().includes(listOf(LatLng(n, e), LatLng(s, w))).build()
    /**
     * A small area used wherever an area must be accepted.
     */
    private val pieni = alue(60.21, 24.92, 60.20, 24.90)

    @Test
    fun tileEstimateAndSizeLimit() {
        // Yksi tiili tasoilla 8–12, sitten 2, 4 ja 9.
        assertEquals(20L, OfflineKartat.tiilia(pieni))
        val kartat = OfflineKartat(context)
        // The larger area is refused with a message that starts with the size complaint.
        assertTrue(kartat.lataa(Karttatyyppi.MAASTO, "avain", alue(60.3, 25.2, 60.0, 24.6), "Iso")!!.startsWith("Alue on liian iso"))
        // Without a key, a fixed message is returned. The idle and the empty list afterwards
        // confirm that neither refused call left an area behind.
        assertEquals("Kartan tallennus ei ole nyt käytettävissä.", kartat.lataa(Karttatyyppi.MAASTO, null, pieni, "Koti"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<OfflineKartat.Alue>(), kartat.alueet.value)
    }

    @Test
    fun aSavedAreaIsListedUntilDeleted() {
        // The name contains a '|' and a non-ASCII letter, and it must come back unchanged below.
        assertNull(OfflineKartat(context).lataa(Karttatyyppi.ORTO, "avain", pieni, "Koti|mökki"))
        shadowOf(Looper.getMainLooper()).idle()
        // A fresh instance shows the area was stored and not just kept in the object that saved
        // it.
        val kartat = OfflineKartat(context)
        kartat.paivita()
        shadowOf(Looper.getMainLooper()).idle()
        val a = kartat.alueet.value.single()
        assertEquals(Triple("Koti|mökki", Karttatyyppi.ORTO, true), Triple(a.nimi, a.tyyppi, a.valmis))
        // A finished area reports a share of exactly 1.
        assertEquals(1f, a.osuus)
        // The area is deleted by id, and paivita must be called again before the list shows the
        // change.
        kartat.poista(a.id)
        shadowOf(Looper.getMainLooper()).idle()
        kartat.paivita()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<OfflineKartat.Alue>(), kartat.alueet.value)
    }
}
