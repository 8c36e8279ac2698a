/*
 * Uses ShadowCredentialManager's flags to check two results: a cancelled request gives
 * Tunnistus.Peruttu, and a device without an account gives Tunnistus.EiTunnusta on both the Google
 * ID path and the passkey path.
 */
package fi.teltano

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fi.teltano.laite.ShadowCredentialManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnistusVastausTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun laite() = ShadowCredentialManager.reset()

    @Test
    fun aCancelAndADeviceWithoutAnAccount() = runBlocking {
        ShadowCredentialManager.peruuta = true
        assertEquals(Tunnistus.Peruttu, googleIdTunnus(context))
        ShadowCredentialManager.tili = null
        assertEquals(Tunnistus.EiTunnusta, googleIdTunnus(context))
        assertEquals(Tunnistus.EiTunnusta, passkeyVastaus(context, """{"challenge":"abc","rpId":"palvelu.example"}"""))
    }
}
