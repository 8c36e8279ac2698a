package fi.teltano

import androidx.compose.runtime.MutableState

/**
 * Adapts valitseKamera to an (Int) -> Unit callback; the camera number arrives as p1 and is passed
 * last.
 */
private class ValitseKameraAction(
    private val kartta: Kartta,
    private val seurantaSheetDelegate: MutableState<Boolean>,
    private val kameraPaikatDelegate: MutableState<Map<Int, KameraPaikat.Paikka>>,
    private val valittuDelegate: MutableState<Long?>,
    private val valittuKameraDelegate: MutableState<Int?>,
    private val merkitseDelegate: MutableState<Merkitse?>,
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        valitseKamera(kartta, seurantaSheetDelegate, kameraPaikatDelegate, valittuDelegate, valittuKameraDelegate, merkitseDelegate, p1)
    }
}
