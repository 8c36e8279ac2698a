package fi.teltano

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

/**
 * Pisteen tila: laji, näytettävä nimi ja väri.
 * lappu = merkin lapun teksti, null = ei lappua.
 */
internal data class Tila(
    val laji: TilaLaji,
    val nimi: String,
    val vari: Color,
    val lappu: String? = null,
) {
    val liikkuu get() = laji == TilaLaji.LIIKKUU
    val huomio get() = laji == TilaLaji.PAIKALLAAN

    fun teksti(p: TraccarApi.Position?) =
        if (liikkuu && p != null) "$nimi ${Muotoilu.nopeus(p.speedKmh)}" else nimi

    /**
     * Karttamerkin väri, suunta ja lappu; null = ei merkkiä.
     * Liikkuvan merkin suunta pyöristetään lähimpään 45 asteen kulmaan.
     */
    fun merkinTila(p: TraccarApi.Position?): Kartta.MerkinTila? = when (laji) {
        // Course 350 gives 7.78, rounds to 8 × 45 = 360, and % 360 folds it to 0. A missing
        // position points to 0.
        TilaLaji.LIIKKUU -> Kartta.MerkinTila(
            suunta = (((p?.course ?: 0.0) / 45.0).roundToInt() * 45 % 360).toFloat(),
        )
        // A stationary point without a label gets no marker at all.
        TilaLaji.PAIKALLAAN -> lappu?.let { Kartta.MerkinTila(it, 0xFFC2410C.toInt()) }
        TilaLaji.VANHA -> Kartta.MerkinTila(lappu, 0xFF6B7280.toInt(), haalea = true)
        TilaLaji.EI_SIJAINTIA -> null
    }
}
