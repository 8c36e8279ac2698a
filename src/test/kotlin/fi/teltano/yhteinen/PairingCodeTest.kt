/*
 * Checks that toText output parses back to an equal code, even with surrounding whitespace and a
 * name holding & and =. It also checks that parse gives null for a changed version, an http
 * scheme, a shortened device id, a broken percent escape, a trailing & or a name of just +.
 */
package fi.teltano.yhteinen

import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PairingCodeTest {
    @Test
    fun aCodeMadeByToTextParsesBack() {
        val code = PairingCode("https://gps.example", PairingCode.newDeviceId(Random(1)), "Musti & Co=1")
        assertEquals(code, PairingCode.parse("  " + code.toText() + "\n"))
    }

    @Test
    fun malformedCodesAreRejected() {
        val ok = PairingCode("https://gps.example", "k2345678", "Musti").toText()
        assertNull(PairingCode.parse(ok.replace("v=1", "v=2")))
        assertNull(PairingCode.parse(ok.replace("https", "http")))
        assertNull(PairingCode.parse(ok.replace("k2345678", "k234")))
        assertNull(PairingCode.parse(ok.replace("Musti", "%E")))
        assertNull(PairingCode.parse("$ok&"))
        assertNull(PairingCode.parse(ok.replace("Musti", "+")))
    }
}
