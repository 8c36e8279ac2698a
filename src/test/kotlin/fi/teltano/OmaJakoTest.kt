/*
 * Covers which location fixes OmaJakoService sends, and when OmaJako.tarkista drops a stored
 * share. The first test signs in to Traccar, creates a device under a fresh PairingCode id and
 * stores that id under "tunnus" before the service is set up. It then feeds fixes straight into
 * onLocationChanged and inspects two private fields through reflection. The second test writes
 * share entries straight into the same "oma_jako" preferences and calls tarkista with different
 * porukka lists.
 */
package fi.teltano

import android.content.Context
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import fi.teltano.palvelimet.Palvelimet
import fi.teltano.yhteinen.PairingCode
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules of the own location share: which fixes the service sends, and when a share is dropped. */
@RunWith(RobolectricTestRunner::class)
class OmaJakoTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("oma_jako", 0)

    @Test
    fun onlyAccurateFixesSpacedByTimeAndDistanceAreSent() {
        Palvelimet.kaynnista()
        val traccar = TraccarApi("https://seuranta.example", OkHttpClient()) { null }
        // setCookies[0] is the raw Set-Cookie value. The next line keeps only the part before ';',
        // the name=value pair that a Cookie header carries.
        val keksi = (runBlocking { traccar.login("pekka@example.com", "karhu789", null) } as TraccarApi.LoginResult.Success).setCookies[0]
        val tunnus = PairingCode.newDeviceId()
        runBlocking { TraccarApi("https://seuranta.example", OkHttpClient()) { keksi.substringBefore(';') }.createDevice("Väli", tunnus, "person") }
        prefs.edit().putString("tunnus", tunnus).commit()
        val palvelu = Robolectric.setupService(OmaJakoService::class.java)
        // A Boolean flag that is true while a send runs. It is read with getBoolean.
        val lahettaa = OmaJakoService::class.java.getDeclaredField("lahetyksessa").apply { isAccessible = true }
        // Holds the last fix that was sent. The identity check below uses it to tell whether a fix
        // went out.
        val edellinen = OmaJakoService::class.java.getDeclaredField("edellinen").apply { isAccessible = true }
        // Starts ten minutes back, so even the last offset of 156 s puts every fix in the past.
        val alku = System.currentTimeMillis() - 600_000
        // (seconds, metres north, accuracy): once the send, if any, is done, whether the fix went (it is then the
        // reference point; a send may be over before the flag is read).
        val lahti = listOf(Triple(0, 0, 300f), Triple(0, 0, 5f), Triple(30, 10, 5f), Triple(30, 40, 5f),
            Triple(36, 190, 5f), Triple(40, 340, 5f), Triple(156, 190, 5f)).map { (s, m, tarkkuus) ->
            val sijainti = Location("gps").apply {
                // Dividing by 111,000 turns metres north into degrees of latitude, at about 111 km
                // per degree.
                time = alku + s * 1000L; latitude = 62.0 + m / 111_000.0; longitude = 25.0; accuracy = tarkkuus
            }
            palvelu.onLocationChanged(sijainti)
            // Waits until the send is over, so the next fix is judged against the reference it
            // left.
            while (lahettaa.getBoolean(palvelu)) Thread.sleep(10)
            // Identity, not equality: the fix counts as sent only if that very object became the
            // reference.
            edellinen.get(palvelu) === sijainti
        }
        // Traced in order: accuracy 300 is rejected and the first accurate fix is sent. Then 30 s
        // and 10 m is held, 30 s and 40 m is sent, 6 s and 150 m is sent, and 4 s and 150 m is
        // held. Last, 116 s after the previous send and 0 m from it is sent, on time alone.
        assertEquals(listOf(false, true, false, true, true, false, true), lahti)
        // None of the sends recorded an error.
        assertEquals(null, OmaJako.virhe.value)
    }

    @Test
    fun tarkistaDropsAShareWhosePorukkaIsGoneOrNoLongerHoldsTheDevice() {
        val jako = OmaJako(context)
        // Stores a share of device 7 in porukka 5 that started at the given time.
        fun jaettu(alkoi: Long) = prefs.edit().putLong("laite", 7).putString("tunnus", "t").putLong("porukka", 5).putLong("alkoi", alkoi).commit()
        // Porukka 5 with no dogs. The copy below adds device 7 to it.
        val ilman = Porukka(5, "P")
        // The share started ten minutes ago, so it is old enough to be checked against the list.
        jaettu(System.currentTimeMillis() - 600_000)
        // The porukka still holds device 7, so the share is kept.
        jako.tarkista(listOf(ilman.copy(koirat = listOf(PorukanKoira(7)))))
        assertEquals(5L, jako.porukka)
        // The porukka no longer holds the device, so the share is dropped.
        jako.tarkista(listOf(ilman))
        assertEquals(null, jako.porukka)
        jaettu(System.currentTimeMillis()) // the list may not show a fresh share yet
        jako.tarkista(listOf(ilman))
        assertEquals(5L, jako.porukka)
        // Once the porukka is gone from the list entirely, even a share that has just started is
        // dropped.
        jako.tarkista(emptyList())
        assertEquals(null, jako.porukka)
        // Dropping the share also clears the shared state in OmaJako.tila.
        assertEquals(null, OmaJako.tila.value)
    }
}
