/*
 * Checks OsmAndRequest.url: the id is form-encoded, milliseconds are cut to seconds, speed 10 is
 * sent as 19.43844 (10 × 1.943844), and null values are left out.
 */
package fi.teltano.yhteinen

import org.junit.Assert.assertEquals
import org.junit.Test

class OsmAndRequestTest {
    @Test
    fun urlCarriesTheFixAndOmitsMissingValues() {
        val fix = Fix(1_700_000_123_456, 60.5, 24.25, 10f, 90f, null, 5f, null)
        assertEquals(
            "https://gps.example/?id=k+1%26&timestamp=1700000123&lat=60.5&lon=24.25&speed=19.43844&bearing=90.0&accuracy=5.0",
            OsmAndRequest.url("https://gps.example/", "k 1&", fix),
        )
    }
}
