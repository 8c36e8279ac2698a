/*
 * Stores display settings in the private SharedPreferences file "naytto". Each property reads
 * prefs on every get and writes through edit on every set, so no value is cached in the object. A
 * missing key yields the property's default.
 */
package fi.teltano

import android.content.Context
import androidx.core.content.edit

/** Näyttöasetukset pysyvästi paikallisesti tallennettuna. */
class Nayttoasetukset(context: Context) {

    /**
     * Taking the application context keeps this object from holding a shorter-lived context.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("naytto", Context.MODE_PRIVATE)

    var karttatyyppi: Karttatyyppi
        get() = Karttatyyppi.entries.firstOrNull {
            // An absent or unrecognised stored name falls back to MAASTO, so renaming an enum
            // constant resets saved choices.
            it.name == prefs.getString(KARTTA, null)
        } ?: Karttatyyppi.MAASTO
        set(arvo) = prefs.edit { putString(KARTTA, arvo.name) }

    /** Liikejäljen pituus minuutteina. */
    var jalkiMinuutit: Int
        get() = prefs.getInt(JALKI, 60)
        set(arvo) = prefs.edit { putInt(JALKI, arvo) }

    /** Näytetäänkö oma sijainti. */
    var omaSijainti: Boolean
        get() = prefs.getBoolean(OMA, false)
        set(arvo) = prefs.edit { putBoolean(OMA, arvo) }

    /** Näytetäänkö kiinteistörajat kartalla. */
    var kiinteistorajat: Boolean
        get() = prefs.getBoolean(KIINTEISTOT, false)
        set(arvo) = prefs.edit { putBoolean(KIINTEISTOT, arvo) }

    /** Näytetäänkö säätiedot. */
    var saa: Boolean
        get() = prefs.getBoolean(SAA, true)
        set(arvo) = prefs.edit { putBoolean(SAA, arvo) }

    /**
     * These key strings name values already saved on devices, so renaming one loses the stored
     * setting.
     */
    private companion object {
        const val KARTTA = "kartta"
        const val JALKI = "jalki"
        const val OMA = "oma_sijainti"
        const val KIINTEISTOT = "kiinteistorajat"
        const val SAA = "saa"
    }
}
