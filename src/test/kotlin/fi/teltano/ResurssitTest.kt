/*
 * Checks under Robolectric that ids from the app's R class and from fi.teltano.yhteinen's R class
 * resolve to the expected string, colour, drawable, xml and style resources.
 */
package fi.teltano

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResurssitTest {
    @Test
    fun committedIdsResolveToTheAppsResources() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Teltano", context.getString(R.string.app_name))
        assertEquals("fi.teltano:color/metsa", context.resources.getResourceName(fi.teltano.yhteinen.R.color.metsa))
        // The Long literal exceeds Int.MAX_VALUE, so toInt turns it into the signed ARGB int that
        // getColor returns.
        assertEquals(0xFF2E5E3A.toInt(), context.getColor(fi.teltano.yhteinen.R.color.metsa))
        assertNotNull(context.getDrawable(fi.teltano.yhteinen.R.drawable.ic_stat_tutka))
        assertEquals("jaetut_tiedostot", context.resources.getResourceEntryName(R.xml.jaetut_tiedostot))
        // The dot in the style's name appears as an underscore in the R field.
        assertEquals("Theme.Seuranta", context.resources.getResourceEntryName(fi.teltano.yhteinen.R.style.Theme_Seuranta))
    }
}
